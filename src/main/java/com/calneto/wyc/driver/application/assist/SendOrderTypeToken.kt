package com.calneto.wyc.driver.application.assist

import com.calneto.wyc.driver.models.PushOrder
import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps PushOrder as the generic type Gson can read at runtime.
 */
class SendOrderTypeToken : TypeToken<PushOrder>()
