/*
 * Passes the view and balance string unchanged to CoinTextAnimator.setBalance.
 */
package com.raldetra.print.util;

import android.widget.TextView;

/**
 * 余额文本动画工具类。
 */
public final class BalanceTextAnimator {

    private BalanceTextAnimator() {
    }

    /**
     * 设置余额文本，交由 CoinTextAnimator 处理。
     */
    public static void setBalance(TextView view, String value) {
        CoinTextAnimator.setBalance(view, value);
    }
}
