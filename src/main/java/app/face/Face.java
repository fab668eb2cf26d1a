/*
 * Holds one face's bounding rectangle, as FaceTracker builds it, and returns that same Rect
 * object.
 */
package app.face;

import android.graphics.Rect;

/**
 * One detected face. The bounds are in camera frame pixels, not view pixels.
 */
public class Face {
    private final Rect bounds;

    public Face(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }
}
