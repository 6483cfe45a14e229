package com.calneto.wyc.driver.utils.face

import com.arcsoft.face.FaceFeature

/** Results of FaceHelper's feature requests. */
interface FaceListener {
    /** A detection or extraction failed. */
    fun onFail(e: Exception?)

    /** The feature of the requested face (null when extraction failed) and the request's track id. */
    fun onFaceFeatureInfoGet(faceFeature: FaceFeature?, requestId: Int?)
}
