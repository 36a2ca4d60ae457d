// Stand-in for the ad SDK's banner size (see AdView): only the size that Run asks for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
