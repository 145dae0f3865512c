// Stand-in for AdMob's full-screen ad callback (ad services are not rebuilt); no ad ever shows.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
	public void onAdDismissedFullScreenContent()
	{
	}

	public void onAdFailedToShowFullScreenContent(AdError error)
	{
	}
}
