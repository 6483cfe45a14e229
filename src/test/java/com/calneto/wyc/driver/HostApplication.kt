package com.calneto.wyc.driver

import com.calneto.wyc.driver.application.MApplication
import java.io.File

/**
 * MApplication as Robolectric hosts it. An installed app always has a native library folder, which
 * Fresco's SoLoader reads at start; Robolectric's package manager leaves it unset.
 */
class HostApplication : MApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = File(filesDir.parentFile, "lib").path
        super.onCreate()
    }
}
