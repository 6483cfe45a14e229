/*
 * Captures the PayInfo type so Gson can deserialize pay-info responses into it.
 */
package com.calneto.wyc.driver.ui.thecity_car.fragment

import com.calneto.wyc.driver.models.PayInfo
import com.google.gson.reflect.TypeToken

class WechatPayInfoTypeToken : TypeToken<PayInfo>()
