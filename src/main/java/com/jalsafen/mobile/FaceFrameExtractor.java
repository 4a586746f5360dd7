/*
 * Locates one face in a bitmap or in a video's opening frame. extractFrame decodes a frame and
 * hands it to detectFace, which draws a reduced RGB_565 copy, runs FaceDetector for up to four
 * faces, keeps the widest-eyed one and maps it back to source pixels. Both return null when no
 * face is found, and extractFrame also does so when the video yields no frame or cannot be opened.
 */
package com.jalsafen.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/** Finds the largest face with Android's FaceDetector, in a bitmap or a video's first frame. */
abstract class FaceFrameExtractor {

    static float[] detectFace(Bitmap original) {
        // FaceDetector needs an even-width RGB_565 bitmap.
        final float scale = Math.min(1f, 640f / Math.max(original.getWidth(), original.getHeight()));
        // Clearing the low bit rounds the width down to even, with 2 as a floor; a 333x200 image
        // keeps scale 1 and becomes 332x200.
        final int width = Math.max(2, Math.round(original.getWidth() * scale) & ~1);
        final int height = Math.max(1, Math.round(original.getHeight() * scale));
        final Bitmap rgb565 = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        new Canvas(rgb565).drawBitmap(original, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        final FaceDetector.Face[] found = new FaceDetector.Face[4];
        int count = new FaceDetector(width, height, found.length).findFaces(rgb565, found);
        // The copy is only needed by findFaces, so it is freed at once.
        rgb565.recycle();

        FaceDetector.Face strongest = null;
        for (int i = 0; i < count; i++) {
            if (strongest == null || found[i].eyesDistance() > strongest.eyesDistance()) {
                strongest = found[i];
            }
        }
        // No faces, or a zero eye distance, gives null.
        if (strongest == null || strongest.eyesDistance() <= 0f) return null;

        final PointF middle = new PointF();
        strongest.getMidPoint(middle);
        // Face center and eye distance in source pixels, followed by the source size.
        final float scaleX = (float) original.getWidth() / width;
        final float scaleY = (float) original.getHeight() / height;
        return new float[] {middle.x * scaleX, middle.y * scaleY,
                strongest.eyesDistance() * scaleX, original.getWidth(), original.getHeight()};
    }

    static float[] extractFrame(Context context, Uri videoUri) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            // Takes the sync frame nearest time zero rather than seeking to an exact frame.
            final Bitmap frame = retriever.getFrameAtTime(0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;
            try {
                return detectFace(frame);
            } finally {
                frame.recycle();
            }
        } catch (RuntimeException openFailure) {
            return null;
        } finally {
            // Any exception from release is swallowed, so it cannot replace the value already
            // being returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
