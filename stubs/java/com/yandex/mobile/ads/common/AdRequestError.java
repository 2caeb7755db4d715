/*
 * Stand-in for the Yandex Mobile Ads SDK, which no registry serves: the called members only.
 * Initialisation completes, a load reports back to its listener, nothing is ever shown.
 */
package com.yandex.mobile.ads.common;

public final class AdRequestError {
}
