// Stand-in for the ML Kit text API: recognizers that hand the image to Debian's tesseract command
// (chi_sim+eng for the Chinese client, eng for the Latin one) and answer the text it prints.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TesseractRecognizer("eng");
    }

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TesseractRecognizer("chi_sim+eng");
    }

    private static final class TesseractRecognizer implements TextRecognizer {
        private final String language;
        private volatile boolean closed;

        TesseractRecognizer(String language) {
            this.language = language;
        }

        /** The image is written to a temporary PNG here; tesseract runs on a background thread. */
        @Override
        public Task<Text> process(InputImage image) {
            if (closed) return Tasks.forException(new IllegalStateException("Recognizer is closed"));
            if (image == null) return Tasks.forException(new IllegalArgumentException("No image"));
            File png;
            try {
                png = File.createTempFile("ocr", ".png");
                try (OutputStream out = new FileOutputStream(png)) {
                    if (!image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        throw new IOException("Cannot encode the image");
                    }
                }
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            TaskCompletionSource<Text> source = new TaskCompletionSource<>();
            new Thread(() -> {
                try {
                    source.setResult(new Text(tesseract(png)));
                } catch (Exception e) {
                    source.setException(e);
                } finally {
                    png.delete();
                }
            }, "tesseract").start();
            return source.getTask();
        }

        private String tesseract(File png) throws IOException, InterruptedException {
            // This needs a tesseract program on the PATH with the chosen language data; if the
            // program is absent, start throws IOException and the task fails, whereas ML Kit runs
            // its own on-device model.
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String text;
            try (InputStream in = process.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int exit = process.waitFor();
            if (exit != 0) throw new IOException("tesseract exited with " + exit);
            return text;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
