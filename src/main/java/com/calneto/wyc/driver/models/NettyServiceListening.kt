/*
 * Callback interface that receives a single boolean link state via isNettyLink.
 */
package com.calneto.wyc.driver.models

interface NettyServiceListening {
    fun isNettyLink(isLink: Boolean)
}
