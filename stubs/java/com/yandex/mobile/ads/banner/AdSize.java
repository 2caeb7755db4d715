/*
 * Stand-in for the Yandex Mobile Ads SDK, which no registry serves: the called members only.
 * Initialisation completes, a load reports back to its listener, nothing is ever shown.
 */
package com.yandex.mobile.ads.banner;

public final class AdSize {
    public static final AdSize BANNER_320x100 = new AdSize(320, 100);

    public final int width;
    public final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
