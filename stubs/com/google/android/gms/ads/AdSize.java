// Stand-in for the ad service's banner sizes: only the one size that the app reads.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();
}
