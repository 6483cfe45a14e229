// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.FaceSimilar): the similarity of two face features, set by FaceEngine.compareFaceFeature.
package com.arcsoft.face;

public class FaceSimilar {
    private float score;

    public FaceSimilar() {
    }

    public float getScore() {
        return score;
    }
}
