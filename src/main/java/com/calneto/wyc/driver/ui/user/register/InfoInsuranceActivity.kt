/*
 * Collects a driver's insurance details on a registration screen, uploads them, and then moves on
 * to face registration. Click handlers fill one InfoInsuranceBean. The date and type pickers write
 * into it as they close, the chosen photo comes back through onActivityResult, and next copies in
 * the text fields. next checks the bean and uploads the photo first when its value is not already
 * an http address. Only then does it call uploadData, which posts every bean field and, on
 * success, opens FaceRegisterActivity and closes this screen.
 */
package com.calneto.wyc.driver.ui.user.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.BitmapUtils
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.parserTime

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.DriverTypeBean
import com.calneto.wyc.driver.models.InfoInsuranceBean
import com.calneto.wyc.driver.models.SelectDialogGetStr
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.HttpSubscriber
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.FaceRegisterActivity
import com.calneto.wyc.driver.ui.user.dialogs.SelectDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectTimeDialog
import com.calneto.wyc.driver.utils.ToastUtils
import com.google.gson.JsonObject

import io.reactivex.Flowable

import kotlinx.android.synthetic.main.activity_infoinsurance.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class InfoInsuranceActivity : TitleActivity() {
    /**
     * Falls back to "-1" when the launching intent has no "data" extra; the value is sent as
     * driverId and passed on as "data2".
     */
    val driverId: String by lazy { intent.getStringExtra("data") ?: "-1" }
    /**
     * Defaults to 1, which shows the skip action; it closes the screen without saving.
     */
    private val isRight: Int by lazy { intent.getIntExtra("isRight", 1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_infoinsurance)
        initView()
    }

    /**
     * Shared state between the dialog callbacks, the photo result and next; one instance lives for
     * the whole activity.
     */
    var bean = InfoInsuranceBean()

    private fun initView() {
        tv_title.text = "保险信息"
        if (isRight == 1) {
            tv_right.text = "跳过"
            tv_right.setOnClickListener({ finish() })
        }
        insurExp.setOnClickListener({ showTimeDialog(insurExp.id) })
        insurFff.setOnClickListener({ showTimeDialog(insurFff.id) })
        insurType.setOnClickListener({ showSelectDialog(insurType.id, getInsurTypeData()) })
        insuranceImg.setOnClickListener({ startActivityForResult<SelectPhotoDialog>(0) })
        tv_next.setOnClickListener({ next() })
    }

    /**
     * isData returns a message. An empty string means the bean passes; any other text is shown as
     * a toast and nothing is sent.
     */
    private fun next() {
        bean.driverId = driverId
        bean.insurCount = insurCount.inPutStr
        bean.insurName = insurName.inPutStr
        bean.insurNum = insurNum.inPutStr
        val data = bean.isData()
        if (data.isNotEmpty()) {
            ToastUtils.longShow(data)
            return
        }
        // A value not starting with "http" is taken as a local path from the picker. It is
        // compressed and uploaded off the main thread, and the returned string replaces it before
        // the form is posted. An http value counts as already uploaded and goes straight to
        // uploadData.
        if (!bean.insuranceImg.startsWith("http")) {
            showDialog("图片上传中...", false)
            // The emitted empty string only starts the chain; flatMap ignores it.
            Flowable.just("")
                    .ioScheduler()
                    .flatMap {
                        val file = BitmapUtils.compressImageFile(bean.insuranceImg)
                        Api.uploadFile(this, file)
                    }
                    .defaultScheduler()
                    .subscribe(object : HttpSubscriber<String>(this@InfoInsuranceActivity) {
                        override fun onNext(t: String?) {
                            super.onNext(t)
                            // t.toString() turns a null result into the text "null" instead of
                            // failing.
                            bean.insuranceImg = t.toString()
                            uploadData()
                        }

                        override fun onError(t: Throwable?) {
                            // uploadData is not reached on failure, so the screen stays open and
                            // tapping next tries the upload again.
                            super.onError(t)
                            Toast.makeText(this@InfoInsuranceActivity, "文件上传失败", Toast.LENGTH_SHORT).show()
                        }
                    })
        } else {
            uploadData()
        }
    }

    /**
     * All eight fields go in one map, each holding whatever the bean holds at this moment.
     */
    private fun uploadData() {
        showDialog("数据上传中...", false)
        Api.get().post("driver/driverInsuranceInfoUpdate", mapOf(
                Pair("driverId", bean.driverId),
                Pair("insurCount", bean.insurCount),
                Pair("insurExp", bean.insurExp),
                Pair("insurFff", bean.insurFff),
                Pair("insurName", bean.insurName),
                Pair("insurNum", bean.insurNum),
                Pair("insurType", bean.insurType),
                Pair("insuranceImg", bean.insuranceImg)
        ))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this@InfoInsuranceActivity) {

                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // finish runs straight after this launch, so this screen is not kept on
                        // the back stack to receive that activity's result.
                        startActivityForResult<FaceRegisterActivity>(0,
                                Pair("data2", driverId), Pair("code", 1)
                        )
                        finish()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 matches the photo picker launched from insuranceImg.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            if (data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)

                insuranceImg.setImageURI("file://$path")
                // Keeps the raw local path; next sees that it does not start with "http" and
                // uploads it before posting.
                bean.insuranceImg = path
            }
        }
    }

    /**
     * Strips every dash, so a yyyy-MM-dd picker value is stored in the bean as yyyyMMdd while the
     * view keeps the dashed text.
     */
    private fun replace(data: String): String {
        return data.replace("-", "")
    }

    private fun showTimeDialog(id: Int) {
        val dialog = SelectTimeDialog()
        val max = System.currentTimeMillis()
        // The lower bound is passed to the dialog as epoch milliseconds parsed from this fixed
        // date.
        val min: Long = "1950-01-01".parserTime("yyyy-MM-dd")
        dialog.withArguments("min" to min)
        dialog.show(supportFragmentManager, "std")
        // One dialog serves both date fields; the id captured at click time decides which view and
        // which bean field get the value.
        dialog.setDialogListener { _, data ->
            if (id == insurExp.id) {
                insurExp.text = data
                bean.insurExp = replace(data.toString())
            } else if (id == insurFff.id) {
                insurFff.text = data
                bean.insurFff = replace(data.toString())
            }
        }
    }

    private fun showSelectDialog(id: Int, list: List<SelectDialogGetStr>) {
        val dialog = SelectDialog()
        dialog.withArguments("data" to list)
        dialog.show(supportFragmentManager, "TYPE")
        // Only a DriverTypeBean result is applied, and only for insurType; the bean stores its
        // name text, not its number.
        dialog.setDialogListener { _, data ->
            if (data is DriverTypeBean) {
                if (id == insurType.id) {
                    insurType.text = data.name
                    bean.insurType = data.name.toString()
                }
            }
        }
    }

    /**
     * Rebuilt on every click: two fixed types, numbered 0 and 1.
     */
    private fun getInsurTypeData(): ArrayList<DriverTypeBean> {
        val list = ArrayList<DriverTypeBean>()
        list.add(DriverTypeBean("交强险", 0))
        list.add(DriverTypeBean("商业险", 1))
        return list
    }
}
