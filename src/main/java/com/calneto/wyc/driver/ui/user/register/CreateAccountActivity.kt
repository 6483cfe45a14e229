package com.calneto.wyc.driver.ui.user.register
class CreateAccountActivity : cn.kt.baselib.activity.BaseActivity()
