// Stand-in for the MSA device identifier SDK: always reports that identifiers are not supported.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public final class MdidSdkHelper {
    /** Result code meaning "started; the answer is delivered through the listener". */
    public static final int RESULT_OK = 0;

    private static final IdSupplier UNSUPPORTED = new IdSupplier() {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public String getOAID() {
            return "";
        }
    };

    private MdidSdkHelper() {
    }

    /** Calls the listener with "not supported" and empty ids before returning RESULT_OK. */
    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        if (listener != null) listener.OnSupport(false, UNSUPPORTED);
        return RESULT_OK;
    }
}
