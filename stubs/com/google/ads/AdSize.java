package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdSize, which is not rebuilt here: only the banner size.
 */
public class AdSize {

	/**
	 * Has no dimensions here, unlike the SDK's 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();

}
