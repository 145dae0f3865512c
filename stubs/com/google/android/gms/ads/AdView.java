// Stand-in for the AdMob banner view (ad services are not rebuilt): a plain View that never has
// an ad; every load ends in onAdFailedToLoad with ERROR_CODE_NO_FILL, posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private AdListener listener;

	public AdView(Context context)
	{
		super(context);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	/** The view's owner is gone: no later load reports to its listener. */
	public void destroy()
	{
		listener = null;
	}

	public void loadAd(AdRequest request)
	{
		final AdListener adListener = listener;
		if (adListener != null)
			new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad config.")));
	}
}
