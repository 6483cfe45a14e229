// Stand-in for the ArcSoft ArcFace face engine (com.arcsoft.face.enums.DetectMode): video (tracking) or image detection.
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_VIDEO,
    ASF_DETECT_MODE_IMAGE
}
