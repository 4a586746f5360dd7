// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** One camera frame: the camera and the trackables that changed in it. */
public final class Frame {
    private final Camera camera;
    private final long timestamp;
    private final List<Trackable> updated;

    Frame(Camera camera, long timestamp, List<Trackable> updated) {
        this.camera = camera;
        this.timestamp = timestamp;
        this.updated = updated;
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Trackable trackable : updated) if (type.isInstance(trackable)) result.add(type.cast(trackable));
        return result;
    }

    /** Maps view coordinates (-1..1, y up) to camera texture coordinates (0..1, v down). */
    public void transformCoordinates2d(Coordinates2d inputType, FloatBuffer input,
                                       Coordinates2d outputType, FloatBuffer output) {
        for (int i = 0; i + 1 < input.limit(); i += 2) {
            output.put(i, (input.get(i) + 1f) / 2f);
            output.put(i + 1, (1f - input.get(i + 1)) / 2f);
        }
    }
}
