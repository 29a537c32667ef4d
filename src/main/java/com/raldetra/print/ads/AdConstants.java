/*
 * Holds the ad slot ids, page names and two parallel codings for ad type, and converts between
 * them. The string codes in AD_TYPE_ and the numeric-string codes in TYPE_ pair one to one through
 * getType and getAdTypeByType. getPageTypeParam turns a page name into a numeric page-type string.
 * Each mapping calls equals on the constant, so null or unknown input never throws and falls
 * through to that method's last return.
 */
package com.raldetra.print.ads;

public final class AdConstants {
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String DEFAULT_USER_ID = "1234567890";

    public static final String AD_ID_SPLASH = "YOUR_AD_ID_SPLASH";
    public static final String AD_ID_HOME_DIALOG = "YOUR_AD_ID_HOME_DIALOG";
    public static final String AD_ID_WELFARE_REWARD = "YOUR_AD_ID_WELFARE_REWARD";
    public static final String AD_ID_WELFARE_INTERSTITIAL = "YOUR_AD_ID_WELFARE_INTERSTITIAL";
    public static final String AD_ID_WELFARE_BANNER = "YOUR_AD_ID_WELFARE_BANNER";
    public static final String AD_ID_WELFARE_NATIVE = "YOUR_AD_ID_WELFARE_NATIVE";
    public static final String AD_ID_WITHDRAW_REWARD = "YOUR_AD_ID_WITHDRAW_REWARD";
    public static final String AD_ID_WITHDRAW_INTERSTITIAL = "YOUR_AD_ID_WITHDRAW_INTERSTITIAL";
    public static final String AD_ID_WITHDRAW_BANNER = "YOUR_AD_ID_WITHDRAW_BANNER";
    public static final String AD_ID_WITHDRAW_NATIVE = "YOUR_AD_ID_WITHDRAW_NATIVE";

    /**
     * Each of these codes pairs with exactly one TYPE_ value below.
     */
    public static final String AD_TYPE_REWARD = "adjl";
    public static final String AD_TYPE_KP = "adkp";
    public static final String AD_TYPE_INTERSTITIAL = "adxp";
    public static final String AD_TYPE_BANNER = "adbanner";
    public static final String AD_TYPE_NATIVE = "adys";

    public static final String PAGE_SPLASH = "splash";
    public static final String PAGE_HOME_DIALOG = "home_dialog";
    public static final String PAGE_WELFARE = "welfare";
    public static final String PAGE_WITHDRAW = "withdraw";

    public static final String TYPE_REWARD = "1";
    public static final String TYPE_SPLASH = "2";
    public static final String TYPE_INTERSTITIAL = "3";
    public static final String TYPE_BANNER = "4";
    public static final String TYPE_NATIVE = "5";

    /**
     * getPageTypeParam sends these as decimal strings, for example "3" for PAGE_TYPE_HOME_DIALOG.
     */
    public static final int PAGE_TYPE_NONE = 0;
    public static final int PAGE_TYPE_RED_PACKET = 1;
    public static final int PAGE_TYPE_LOTTERY = 2;
    public static final int PAGE_TYPE_HOME_DIALOG = 3;

    private AdConstants() {
    }

    /**
     * Example: "withdraw" gives "1" and "home_dialog" gives "3". PAGE_WELFARE has no branch of its
     * own, so "welfare", null and any unknown name all give "2".
     */
    public static String getPageTypeParam(String pageName) {
        if (PAGE_SPLASH.equals(pageName)) return String.valueOf(PAGE_TYPE_NONE);
        if (PAGE_WITHDRAW.equals(pageName)) return String.valueOf(PAGE_TYPE_RED_PACKET);
        if (PAGE_HOME_DIALOG.equals(pageName)) return String.valueOf(PAGE_TYPE_HOME_DIALOG);
        return String.valueOf(PAGE_TYPE_LOTTERY);
    }

    /**
     * Unmatched input, including "adbanner" and null, returns TYPE_BANNER "4".
     */
    public static String getType(String adType) {
        if (AD_TYPE_KP.equals(adType)) return TYPE_SPLASH;
        if (AD_TYPE_REWARD.equals(adType)) return TYPE_REWARD;
        if (AD_TYPE_INTERSTITIAL.equals(adType)) return TYPE_INTERSTITIAL;
        if (AD_TYPE_NATIVE.equals(adType)) return TYPE_NATIVE;
        return TYPE_BANNER;
    }

    /**
     * Inverse of getType, so getAdTypeByType(getType(x)) returns x for each of the five codes.
     * Unknown input, including null, becomes "adbanner".
     */
    public static String getAdTypeByType(String type) {
        if (TYPE_REWARD.equals(type)) return AD_TYPE_REWARD;
        if (TYPE_SPLASH.equals(type)) return AD_TYPE_KP;
        if (TYPE_INTERSTITIAL.equals(type)) return AD_TYPE_INTERSTITIAL;
        if (TYPE_NATIVE.equals(type)) return AD_TYPE_NATIVE;
        return AD_TYPE_BANNER;
    }
}
