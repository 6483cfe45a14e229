package com.calneto.wyc.driver.utils.face

import com.arcsoft.face.FaceInfo

/** One face of a preview frame and the track id FaceHelper gave it. */
class FacePreviewInfo(var faceInfo: FaceInfo, var trackId: Int)
