/*
 * Holds an order id, state and message as empty-default strings.
 */
package com.calneto.wyc.driver.models

class TheCityOrderPayBean {
    var orderId = ""
    var state = ""
    var message = ""
}
