package com.calneto.wyc.driver.models

import me.yokeyword.indexablerv.IndexableEntity

/**
 * One dialling code of the asset country_code.txt ({"code":"852","name":"中国香港"}); the list is
 * indexed by name.
 */
class CountryCode(val code: String?, var name: String?) : IndexableEntity {

    override fun getFieldIndexBy(): String = name ?: ""

    override fun setFieldIndexBy(indexField: String?) {
        name = indexField
    }

    override fun setFieldPinyinIndexBy(pinyin: String?) {
    }
}
