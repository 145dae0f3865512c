// Stand-in for AdMob's load error (ad services are not rebuilt).
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
	public LoadAdError(int code, String message)
	{
		super(code, message);
	}
}
