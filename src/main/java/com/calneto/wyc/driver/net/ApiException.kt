/*
 * Carries the server's result code with the message, as Api.uploadFile throws it.
 */
package com.calneto.wyc.driver.net

class ApiException(val code: Int, message: String) : Exception(message)
