// Stand-in for the ad SDK's ad request (see AdView): an empty request, built as Run builds it.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
