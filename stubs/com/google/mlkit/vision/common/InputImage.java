// Stand-in for the ML Kit vision API: an image decoded from a content Uri.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Opens and decodes the Uri through the ContentResolver; IOException when that fails. */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        if (context == null || uri == null) throw new IOException("No context or uri");
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (SecurityException e) {
            throw new IOException("Cannot read " + uri, e);
        }
        if (bitmap == null) throw new IOException("Not a decodable image: " + uri);
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
