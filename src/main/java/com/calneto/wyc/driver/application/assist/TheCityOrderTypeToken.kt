/*
 * Keeps PushOrder as a generic type for Gson when the listener parses code 123 orders.
 */
package com.calneto.wyc.driver.application.assist

import com.calneto.wyc.driver.models.PushOrder
import com.google.gson.reflect.TypeToken

class TheCityOrderTypeToken : TypeToken<PushOrder>()
