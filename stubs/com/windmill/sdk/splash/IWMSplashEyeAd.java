// Stand-in for the WindMill ad SDK: the follow-up "splash eye" ad handed over on close (never offered here).
package com.windmill.sdk.splash;

public interface IWMSplashEyeAd {
}
