/*
 * Average score plus Evaluate list; equality and copy use only avgScore.
 */
package com.calneto.wyc.driver.models

data class EvaluateResp(val avgScore:Double? = 0.0){
    val list: ArrayList<Evaluate>? = ArrayList()
}
