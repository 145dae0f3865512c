// Stand-in for the Unity Ads SDK (ad services are not rebuilt): initialising succeeds, then every
// load fails with NO_FILL and every show fails with NOT_READY. Callbacks are posted to the main
// looper, never run inside the call.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds
{
	public enum UnityAdsInitializationError { INTERNAL_ERROR }

	public enum UnityAdsLoadError { NO_FILL }

	public enum UnityAdsShowError { NOT_READY }

	public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void initialize(Context context, String gameId, boolean testMode, final IUnityAdsInitializationListener listener)
	{
		if (listener != null)
			post(listener::onInitializationComplete);
	}

	public static void load(final String placementId, final IUnityAdsLoadListener listener)
	{
		if (listener != null)
			post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for " + placementId));
	}

	public static void show(Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener)
	{
		if (listener != null)
			post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, placementId + " is not ready"));
	}
}
