/*
 * Cursor over a fixed string for parsing: the position starts at 0, can be set or advanced by any
 * amount, and atEnd holds once it reaches the length.
 */
package com.zalrizo.util.text;

class TextSource {
    private final String text;
    private int position;

    TextSource(String s) {
        text = s;
        position = 0;
    }

    String text() {
        return text;
    }

    int position() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    void addPosition(int value) {
        position += value;
    }

    boolean atEnd() {
        return position >= text.length();
    }
}
