// Stand-in for AdMob's ad request (ad services are not rebuilt): carries nothing.
package com.google.android.gms.ads;

public class AdRequest
{
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
