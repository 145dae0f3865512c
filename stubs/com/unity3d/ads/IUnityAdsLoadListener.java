// Stand-in for Unity Ads' load listener (ad services are not rebuilt).
package com.unity3d.ads;

public interface IUnityAdsLoadListener
{
	void onUnityAdsAdLoaded(String placementId);

	void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
