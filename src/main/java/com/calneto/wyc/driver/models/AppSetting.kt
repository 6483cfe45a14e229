/*
 * One key/value pair of the list MApplication keeps as appSetting.
 */
package com.calneto.wyc.driver.models

class AppSetting(val keyStr: String?, val valueStr: String?)
