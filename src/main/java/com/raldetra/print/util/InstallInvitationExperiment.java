/*
 * prepareLogin calls the callback at once on the caller's thread with two empty strings; the
 * context is not read.
 */
package com.raldetra.print.util;

import android.content.Context;

import java.util.function.BiConsumer;

public final class InstallInvitationExperiment {
    private InstallInvitationExperiment() {
    }

    public static void prepareLogin(Context context, BiConsumer<String, String> callback) {
        callback.accept("", "");
    }

    public static void markCompleted(Context context) {
    }

    public static void tryBind(Context context) {
    }
}
