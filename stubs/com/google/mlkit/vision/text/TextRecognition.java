// Stand-in for the ML Kit text API: recognizers that find no text, as no OCR engine is bundled.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new EmptyRecognizer();
    }

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new EmptyRecognizer();
    }

    private static final class EmptyRecognizer implements TextRecognizer {
        private volatile boolean closed;

        @Override
        public Task<Text> process(InputImage image) {
            if (closed) return Tasks.forException(new IllegalStateException("Recognizer is closed"));
            if (image == null) return Tasks.forException(new IllegalArgumentException("No image"));
            return Tasks.forResult(new Text(""));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
