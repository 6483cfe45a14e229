// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.FaceInfo): one detected face.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    private Rect rect;
    private int orient;
    private int faceId;

    public FaceInfo() {
        this(new Rect(), 0, -1);
    }

    public FaceInfo(Rect rect, int orient, int faceId) {
        this.rect = rect;
        this.orient = orient;
        this.faceId = faceId;
    }

    /** The face's box in the image's pixels. */
    public Rect getRect() {
        return rect;
    }

    public int getOrient() {
        return orient;
    }

    /** The tracking id in video mode (-1 when none). */
    public int getFaceId() {
        return faceId;
    }
}
