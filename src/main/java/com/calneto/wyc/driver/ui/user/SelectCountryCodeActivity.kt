/*
 * Shows an indexed, searchable list of international dialing codes and returns the one the user
 * taps as the activity result. onCreate sets up the list with two header adapters: four fixed
 * default regions, then a search box. getData then loads the full list from a JSON asset. Typed
 * text, debounced by 300 ms, reaches searchCountry. It filters the master lists by name into the
 * lists the adapters show, then rebuilds the headers. Any tap on a default or list row ends in
 * selectCountry.
 */
package com.calneto.wyc.driver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.log

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.CountryCode
import com.calneto.wyc.driver.ui.user.adapter.SelectCountyCodeAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding3.widget.textChanges

import io.reactivex.Flowable

import java.nio.charset.Charset
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import me.yokeyword.indexablerv.IndexableHeaderAdapter
import me.yokeyword.indexablerv.IndexableLayout

/**
 * 选择国家
 *
 */

class SelectCountryCodeActivity: TitleActivity() {

    /**
     * Content adapter for the main indexed list; it is given allCodes in onCreate.
     */
    private val countyCodeAdapter by lazy { SelectCountyCodeAdapter(this) }

    /**
     * The m-prefixed lists keep the unfiltered data. Their unprefixed partners are cleared and
     * refilled in place on every search, so the adapters holding them keep the same list objects.
     */
    private val mAllCodes = ArrayList<CountryCode>()     //全部数据
    private val allCodes = ArrayList<CountryCode>()      //全部数据（根据关键字）
    private val mDefaultCodes = ArrayList<CountryCode>()  //默认国家
    private val defaultCodes = ArrayList<CountryCode>() //默认国家（根据关键字）

    internal var keyWord: String = "" //搜索关键字

    /**
     * Makes searchCountry drop its first call without filtering; that call only clears this flag.
     */
    private var isInit = true

    private var headerAdapter: DefaultCountryAdapter? = null

    private val indexableLayout: IndexableLayout
        get() = findViewById(R.id.indexableLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_country_code)
        setTitle("国际区号")

        indexableLayout.layoutManager = LinearLayoutManager(this)

        indexableLayout.setOverlayStyle_MaterialDesign(ContextCompat.getColor(this, R.color.colorPrimary))
        indexableLayout.setStickyEnable(false)

        // The adapter gets allCodes while it is still empty; getData fills it later and calls
        // notifyDataSetChanged.
        countyCodeAdapter.setDatas(allCodes)
        indexableLayout.adapter = countyCodeAdapter

        // Defaults must be filled before the header adapter is built over defaultCodes.
        addDefaultCode()


        headerAdapter = DefaultCountryAdapter(defaultCodes)
        indexableLayout.addHeaderAdapter(headerAdapter)

        // Added after the defaults header; searchCountry re-adds both headers in this same order.
        indexableLayout.addHeaderAdapter(searchAdapter) //搜索

        headerAdapter?.setOnItemHeaderClickListener { _, _, entity -> selectCountry(entity) }

        countyCodeAdapter.setOnItemContentClickListener { _, _, _, entity -> selectCountry(entity) }

        showDialog()
        getData()
    }

    private fun addDefaultCode(){
        defaultCodes.add(CountryCode("86","中国"))
        defaultCodes.add(CountryCode("852","中国香港"))
        defaultCodes.add(CountryCode("853","中国澳门"))
        defaultCodes.add(CountryCode("886","中国台湾"))
        mDefaultCodes.addAll(defaultCodes)
    }

    /**
     * The asset is read on the io scheduler and parsed in the subscriber. An empty read leaves
     * allCodes empty, but the adapter is still refreshed and the dialog dismissed.
     */
    private fun getData() {
        Flowable.just("")
                .ioScheduler()
                .flatMap {
                    val dataJson = getFromAssets("country_code.txt")
                    log(dataJson)
                    Flowable.just(dataJson)
                }
                .defaultScheduler()
                .subscribe {
                    dismissDialog()
                    allCodes.clear()
                    if (it.isNotEmpty()) {
                        val list: ArrayList<CountryCode>? = Gson().fromJson(it, object : TypeToken<ArrayList<CountryCode>>() {}.type)
                        if (list != null) {
                            allCodes.addAll(list)
                            mAllCodes.addAll(list)
                        }
                    }
                    log(allCodes)
                    countyCodeAdapter.notifyDataSetChanged()
                }
                .bind(this)
    }

    /**
     * 获得assets下的json文件
     **/
    private fun getFromAssets(fileName: String): String {
        // Any exception while reading is printed and yields "". The stream is closed either way.
        var result = ""
        try {
            resources.assets.open(fileName).use { input ->
                val length = input.available()
                val buffer = ByteArray(length)
                input.read(buffer)
                result = String(buffer, Charset.forName("utf-8"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 跟随关键字变化同步本地数据
     **/
    private val searchAdapter by lazy {
        // The data list holds one empty string, so this header shows exactly one search row.
        object : IndexableHeaderAdapter<String>("\u26b2" , null, arrayListOf("")) {

            /**
             * 7 and 8 give the search header and the defaults header different view types from
             * each other.
             */
            override fun getItemViewType(): Int {
                return 7
            }

            override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(this@SelectCountryCodeActivity).inflate(R.layout.item_header_search_country_code, parent, false)
                val tvView = view.findViewById<TextView>(R.id.et_search_move)

                // skipInitialValue drops the value emitted on subscribe. Each view holder created
                // here starts its own subscription.
                tvView.textChanges()
                        .skipInitialValue()
                        .debounce(300, TimeUnit.MILLISECONDS)
                        .defaultScheduler()
                        .subscribe { searchCountry(it.toString()) }
                        .bind(this@SelectCountryCodeActivity)

                return ViewHolder(view)
            }

            override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: String?) {

                val h = holder as ViewHolder
                h.itemView.requestFocus()
                val etContentView = h.bind<EditText>(R.id.et_search_move)
                // setText also fires textChanges with keyWord. searchCountry then hits its key ==
                // keyWord check and returns, so rebinding does not loop.
                etContentView.setText(keyWord)

                // Refocuses the box and puts the cursor at the end, so typing can continue after
                // the headers are rebuilt.
                if (keyWord.isNotEmpty()) {
                    etContentView.requestFocus()
                    etContentView.setSelection(keyWord.length)
                }
            }
        }
    }

    internal fun searchCountry(key: String) {
        log("-----" + keyWord)
        if (isInit){
            isInit = false
            return
        }
        // Repeats of the current keyword, including those echoed by onBindContentViewHolder,
        // change nothing.
        if (key == keyWord) return

        // Both headers are removed and then re-added so the new defaults header goes back in front
        // of the search box.
        indexableLayout.removeHeaderAdapter(headerAdapter)
        indexableLayout.removeHeaderAdapter(searchAdapter)

        keyWord = key
        // Filtering uses a case-sensitive substring match, and entries with a null name never
        // match. An empty key matches every named entry. For example, with "香港" only 852 stays
        // among the defaults.
        val c = mAllCodes.filter { it.name?.contains(keyWord) == true}
        allCodes.clear()
        allCodes.addAll(c)
        countyCodeAdapter.notifyDataSetChanged()

        val d = mDefaultCodes.filter { it.name?.contains(keyWord) == true }
        defaultCodes.clear()
        defaultCodes.addAll(d)

        // A new header adapter is built over the refilled defaultCodes, so the click listener has
        // to be set on it again.
        headerAdapter = DefaultCountryAdapter(defaultCodes)
        headerAdapter?.setOnItemHeaderClickListener { _, _, entity -> selectCountry(entity) }
        indexableLayout.addHeaderAdapter(headerAdapter)

        indexableLayout.addHeaderAdapter(searchAdapter) //搜索
    }

    /**
     * Puts the code string under "code", or "" when the entry or its code is null. Tapping "中国香港
     * +852" returns "852".
     */
    private fun selectCountry(code: CountryCode?) {
        val data = Intent()
        data.putExtra("code", code?.code ?: "")
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    inner class DefaultCountryAdapter(data: ArrayList<CountryCode>) : IndexableHeaderAdapter<CountryCode>("\u26b2", null, data) {

        override fun getItemViewType(): Int {
            return 8
        }

        override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@SelectCountryCodeActivity).inflate(R.layout.item_list_country_code, parent, false)
            return ViewHolder(view)
        }

        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CountryCode?) {
            val h = holder as ViewHolder
            // Shows the row as name, space, plus sign, code, for example "中国 +86".
            h.setText(R.id.tv_content, "${entity?.name} +${entity?.code}")
        }
    }
}
