package com.calneto.wyc.driver.ui
class MainActivity : cn.kt.baselib.activity.BaseActivity()
