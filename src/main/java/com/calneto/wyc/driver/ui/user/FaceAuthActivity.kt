package com.calneto.wyc.driver.ui.user
class FaceAuthActivity : cn.kt.baselib.activity.BaseActivity()
