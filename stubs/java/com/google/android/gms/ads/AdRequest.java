// Stand-in for Play services ads (not served by any registry here): a request for an ad.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
