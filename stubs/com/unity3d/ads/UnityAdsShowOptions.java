// Stand-in for Unity Ads' show options (ad services are not rebuilt): carries nothing.
package com.unity3d.ads;

public class UnityAdsShowOptions
{
}
