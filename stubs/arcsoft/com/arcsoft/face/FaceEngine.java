// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.FaceEngine): a licensed, device-bound recogniser that is never activated here.
package com.arcsoft.face;

import android.content.Context;

import com.arcsoft.face.enums.DetectMode;

import java.util.List;

/**
 * The real engine only works after FaceEngine.active(...) accepted a licence for this device.
 * This stand-in holds no licence and accepts none: active always refuses, so init answers
 * MERR_ASF_NOT_ACTIVATED and every call on the engine answers as an engine that never started
 * (error codes, no faces, no angles).
 */
public class FaceEngine {

    /** Image format of camera preview frames (NV21). */
    public static final int CP_PAF_NV21 = 0x802;

    /** Function mask bits for init (37 = DETECT | RECOGNITION | FACE3DANGLE). */
    public static final int ASF_FACE_DETECT = 1;
    public static final int ASF_FACE_RECOGNITION = 4;
    public static final int ASF_FACE3DANGLE = 32;

    /** Face orientation priorities for init (detectFaceOrientPriority). */
    public static final int ASF_OP_0_ONLY = 0x1;
    public static final int ASF_OP_270_ONLY = 0x3;

    public FaceEngine() {
    }

    /** Licence activation: refused whatever the app id and SDK key (no licence exists here). */
    public static int active(Context context, String appId, String sdkKey) {
        if (context == null || appId == null || sdkKey == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_ASF_ACTIVATION_FAIL;
    }

    public static int getVersion(VersionInfo versionInfo) {
        if (versionInfo == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        versionInfo.set("stand-in (not activated)", "", "");
        return ErrorInfo.MOK;
    }

    /**
     * @param detectFaceOrientPriority orientation priority (as ConfigUtil.getFtOrient gives it)
     * @param detectFaceScaleVal       smallest face as a share of the image's long side (e.g. 16)
     * @param detectFaceMaxNum         most faces to detect
     * @param combinedMask             ASF_* function bits
     * @return MERR_ASF_NOT_ACTIVATED, since the SDK is never activated
     */
    public int init(Context context, DetectMode detectMode, int detectFaceOrientPriority,
                    int detectFaceScaleVal, int detectFaceMaxNum, int combinedMask) {
        if (context == null || detectMode == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
    }

    /** Nothing was initialised, so there is nothing to release. */
    public int unInit() {
        return ErrorInfo.MERR_BAD_STATE;
    }

    /** Adds the head pose of each face of the last processed frame; an engine that never started adds none. */
    public int getFace3DAngle(List<Face3DAngle> face3DAngleList) {
        if (face3DAngleList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_BAD_STATE;
    }

    /** Adds the faces found in the image; an engine that never started finds none. */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (data == null || faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_BAD_STATE;
    }

    /** Runs the extra functions (e.g. ASF_FACE3DANGLE) on the detected faces; nothing without a started engine. */
    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        if (data == null || faceInfoList == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_BAD_STATE;
    }

    /** Fills the face's feature; an engine that never started extracts none. */
    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (data == null || faceInfo == null || feature == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_BAD_STATE;
    }

    /** Sets the similarity of two features (0..1); an engine that never started compares none. */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (feature1 == null || feature2 == null || faceSimilar == null) {
            return ErrorInfo.MERR_INVALID_PARAM;
        }
        return ErrorInfo.MERR_BAD_STATE;
    }
}
