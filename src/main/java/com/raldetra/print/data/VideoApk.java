/*
 * Immutable holder for a name, icon URL and download URL; the constructor swaps each null argument
 * for an empty string, which is how every getter keeps its non-null promise.
 */
package com.raldetra.print.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class VideoApk {
    private final String name;
    private final String iconUrl;
    private final String downloadUrl;

    public VideoApk(@Nullable String name, @Nullable String iconUrl, @Nullable String downloadUrl) {
        this.name = name == null ? "" : name;
        this.iconUrl = iconUrl == null ? "" : iconUrl;
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
    }

    @NonNull public String getName() { return name; }
    @NonNull public String getIconUrl() { return iconUrl; }
    @NonNull public String getDownloadUrl() { return downloadUrl; }
}
