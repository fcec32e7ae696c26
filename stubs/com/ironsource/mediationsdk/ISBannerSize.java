// Stand-in for the IronSource ad SDK: the banner size that the app asks for.
package com.ironsource.mediationsdk;

public final class ISBannerSize {
    public static final ISBannerSize SMART = new ISBannerSize();
}
