// Stand-in for the WindMill ad SDK: an error reported by one ad source's adapter.
package com.windmill.sdk.base;

import com.windmill.sdk.WindMillError;

public class WMAdapterError extends WindMillError {
    private final String externalErrorCode;

    public WMAdapterError(int errorCode, String externalErrorCode, String message) {
        super(errorCode, message);
        this.externalErrorCode = externalErrorCode == null ? "" : externalErrorCode;
    }

    public String getExternalErrorCode() {
        return externalErrorCode;
    }
}
