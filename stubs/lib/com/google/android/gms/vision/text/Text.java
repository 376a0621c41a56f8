package com.google.android.gms.vision.text;

import java.util.List;

/**
 * Stand-in for Play services vision: a piece of recognised text and the smaller pieces in it.
 */
public interface Text {
    String getValue();

    List<? extends Text> getComponents();
}
