package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdRequest, which is not rebuilt here: an empty request.
 */
public class AdRequest {
}
