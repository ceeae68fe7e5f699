// Stand-in for Play services ads (not served by any registry here).
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
}
