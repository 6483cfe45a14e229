/*
 * Reads and writes two integers in the private "face_config" preferences, opening that file by
 * name on every call. Writes use apply, so they are saved asynchronously.
 */
package com.calneto.wyc.driver.utils

import android.content.Context
import com.arcsoft.face.FaceEngine

/** Face-engine settings kept between sessions: the last track id and the face orientation priority. */
object ConfigUtil {
    private const val APP_NAME = "face_config"
    private const val TRACK_ID = "trackID"
    private const val FT_ORIENT = "ftOrient"

    @JvmStatic
    fun setTrackId(context: Context, trackId: Int) {
        context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit().putInt(TRACK_ID, trackId).apply()
    }

    /**
     * Returns 0 when no track id is stored.
     */
    @JvmStatic
    fun getTrackId(context: Context): Int =
        context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(TRACK_ID, 0)

    /**
     * Falls back to ASF_OP_270_ONLY when no orientation is stored.
     */
    @JvmStatic
    fun getFtOrient(context: Context): Int =
        context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(FT_ORIENT, FaceEngine.ASF_OP_270_ONLY)
}
