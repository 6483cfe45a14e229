// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.FaceFeature): a face's feature data.
package com.arcsoft.face;

public class FaceFeature {
    private byte[] featureData;

    public FaceFeature() {
    }

    public FaceFeature(byte[] featureData) {
        this.featureData = featureData;
    }

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
