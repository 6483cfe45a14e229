package com.calneto.wyc.driver.ui.user.register
class InfoVehicleActivity : cn.kt.baselib.activity.BaseActivity()
