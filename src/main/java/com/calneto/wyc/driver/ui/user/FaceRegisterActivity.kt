package com.calneto.wyc.driver.ui.user

/**
 * The face registration screen under the name its callers start: "data" (RegisterBody, sign-up)
 * or "data2" (driver id) with "code" (the face of an existing driver).
 */
class FaceRegisterActivity : FaceRegisterBackupActivity()
