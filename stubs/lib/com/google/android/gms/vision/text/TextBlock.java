package com.google.android.gms.vision.text;

import java.util.List;

/**
 * Stand-in for Play services vision: one recognised piece of text, a paragraph, line or word.
 */
public class TextBlock implements Text {
    private final String value;
    private final List<TextBlock> components;

    TextBlock(String value, List<TextBlock> components) {
        this.value = value;
        this.components = components;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public List<? extends Text> getComponents() {
        return components;
    }
}
