/*
 * Holds a status code, defaulting to -1, with index and reason lists.
 */
package com.calneto.wyc.driver.models

import java.util.ArrayList

class DriverInfoStateBean {


    var status: Int = -1


    var index: List<Int> = ArrayList()

    var reason: ArrayList<Any> = ArrayList()


}
