// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/** The names of the images the camera may recognize. */
public final class AugmentedImageDatabase {
    private final List<String> names = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    public synchronized int addImage(String name, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            throw new IllegalArgumentException("The image has no pixels.");
        }
        names.add(name);
        return names.size() - 1;
    }

    synchronized boolean contains(String name) {
        return names.contains(name);
    }
}
