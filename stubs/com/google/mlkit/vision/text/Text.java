// Stand-in for the ML Kit text API: the recognised text of one image.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
