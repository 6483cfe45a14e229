/*
 * Collects a driver's vehicle details through text fields, date pickers, option dialogs, a model
 * picker and two photo pickers, and gathers every choice in one VehicleInfoBean. Date and option
 * dialogs are keyed by the tapped view's id and write both that view's text and the matching bean
 * field. onActivityResult fills in the model and the two photo paths. next copies the typed fields
 * into the bean and stops with a toast if isData reports a message. Otherwise it uploads any photo
 * that is not yet an http address, then uploadData posts all fields; on success it opens
 * InfoInsuranceActivity with driverId and sex and finishes.
 */
package com.calneto.wyc.driver.ui.user.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.BitmapUtils
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.parserTime
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.DriverTypeBean
import com.calneto.wyc.driver.models.SelectDialogGetStr
import com.calneto.wyc.driver.models.VehicleInfoBean
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.HttpSubscriber
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.VehicleTypeActivity
import com.calneto.wyc.driver.ui.user.dialogs.SelectDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectTimeDialog
import com.calneto.wyc.driver.utils.ToastUtils
import com.google.gson.JsonObject
import io.reactivex.Flowable
import kotlinx.android.synthetic.main.activity_vehicle.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class InfoVehicleActivity : TitleActivity() {
    /**
     * Taken from the "data" extra, or "-1" when the caller sent none; it is posted as driverId and
     * forwarded to the next screen.
     */
    private val driverId by lazy {
        intent.getStringExtra("data") ?: "-1"
    }

    /**
     * Read only so it can be passed on to InfoInsuranceActivity after a successful post.
     */
    private val sex by lazy {
        intent.getIntExtra("sex", 0)
    }

    /**
     * Defaults to 1, so the skip action is shown unless the caller passes a different value.
     */
    private val isRight by lazy {
        intent.getIntExtra("isRight",1)
    }
    /**
     * Shared state for the dialogs, onActivityResult, next and uploadData. Photo fields hold local
     * file paths until they are uploaded and replaced with the returned strings.
     */
    var bean = VehicleInfoBean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle)
        initView()
    }

    private fun initView() {
        tv_title.text = "车辆信息"
        // Skipping only finishes the screen; nothing in bean is posted.
        if (isRight == 1) {
            tv_right.text = "跳过"
            tv_right.setOnClickListener {
                finish()
            }
        }
        // Each date view passes its own id so the single listener in showTimeDialog knows which
        // field to fill.
        certifyDateA.setOnClickListener { showTimeDialog(certifyDateA.id) }
        certifyDateB.setOnClickListener { showTimeDialog(certifyDateB.id) }
        registerDate.setOnClickListener { showTimeDialog(registerDate.id) }
        transDateStart.setOnClickListener { showTimeDialog(transDateStart.id) }
        transDateStop.setOnClickListener { showTimeDialog(transDateStop.id) }
        checkDate.setOnClickListener { showTimeDialog(checkDate.id) }
        checkState.setOnClickListener { showSelectDialog(checkState.id, getCheckState()) }
        fixState.setOnClickListener { showSelectDialog(fixState.id, getfixState()) }
        fuelType.setOnClickListener { showSelectDialog(fuelType.id, getfuelType()) }
        plateColor.setOnClickListener { showSelectDialog(plateColor.id, getplateColor()) }
        seats.setOnClickListener { showSelectDialog(seats.id, getseats()) }
        commercialType.setOnClickListener { showSelectDialog(commercialType.id, getcommercialType()) }
        // Request codes 5, 0 and 1 must match the branches in onActivityResult, or the result is
        // ignored.
        brand.setOnClickListener { startActivityForResult<VehicleTypeActivity>(5) }
        photoId.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(0)
        }
        carImg.setOnClickListener { startActivityForResult<SelectPhotoDialog>(1) }
        vehicle_next.setOnClickListener { next() }
    }

    private fun showTimeDialog(id: Int) {
        val dialog = SelectTimeDialog()
        val min = System.currentTimeMillis()
        // The parsed 1950-01-01 value is handed to the dialog under the "min" key.
        parserTime("1950-01-01", "yyyy-MM-dd").let {
            dialog.withArguments("min" to it)
        }

        dialog.show(supportFragmentManager, "std")
        // The picked text is shown unchanged, but the bean copy has its dashes stripped, so a
        // value in the form yyyy-MM-dd is stored as yyyyMMdd.
        dialog.setDialogListener { i, t ->
            when (id) {
                certifyDateA.id -> {
                    certifyDateA.text = t
                    bean.certifyDateA = t.toString().replace()
                }
                certifyDateB.id -> {
                    certifyDateB.text = t
                    bean.certifyDateB = t.toString().replace()
                }
                registerDate.id -> {
                    registerDate.text = t
                    bean.registerDate = t.toString().replace()
                }
                checkDate.id -> {
                    checkDate.text = t
                    bean.checkDate = t.toString().replace()
                }
                transDateStart.id -> {
                    transDateStart.text = t
                    bean.transDateStart = t.toString().replace()
                }
                transDateStop.id -> {
                    transDateStop.text = t
                    bean.transDateStop = t.toString().replace()
                }
            }
        }
    }

    private fun next() {
        bean.run {
            // The this@InfoVehicleActivity qualifier is required: inside bean.run, bare names
            // resolve to bean fields that share their names with the views.
            driverId = this@InfoVehicleActivity.driverId
            vehicleType = this@InfoVehicleActivity.vehicleType.inPutStr
            vehicleNo = this@InfoVehicleActivity.vehicleNo.inPutStr
            engineId = this@InfoVehicleActivity.engineId.inPutStr
            engineDisplace = this@InfoVehicleActivity.engineDisplace.inPutStr
            ownerName = this@InfoVehicleActivity.ownerName.inPutStr
            transAgency = this@InfoVehicleActivity.transAgency.inPutStr
            transArea = this@InfoVehicleActivity.transArea.inPutStr
            vin = this@InfoVehicleActivity.vin.inPutStr
            // isData is checked only after all text fields are copied. A non-empty result is shown
            // as a long toast and returns from next before any upload starts.
            isData().let {
                if (it.isNotEmpty()) {
                    ToastUtils.longShow(it)
                    return
                }
            }

            // Inside bean.run these names are the bean's fields, not the views, so this checks the
            // stored values. If both start with "http", they are sent unchanged. Otherwise the images
            // that are still local files are compressed and uploaded in turn.
            if (photoId.startsWith("http") && carImg.startsWith("http")) {
                uploadData()
            } else {
                // Non-cancelable progress dialog while the images upload.
                showDialog("图片上传中...", false)
                // Seeding the chain with a dummy item lets both compress-and-upload steps run on
                // the io scheduler, one after the other.
                Flowable.just("")
                        .ioScheduler()
                        .flatMap {
                            // An image that already starts with http passes through unchanged; a
                            // local path is compressed first and then uploaded.
                            if (photoId.startsWith("http")) return@flatMap Flowable.just(photoId)
                            val file = BitmapUtils.compressImageFile(photoId)
                            Api.uploadFile(this@InfoVehicleActivity, file)
                        }.flatMap {
                            // The first stage's result is stored before the car image is handled.
                            // If the second upload fails, photoId keeps the returned value, and a
                            // later next skips it when that value starts with http.
                            photoId = it.toString()
                            if (carImg.startsWith("http")) return@flatMap Flowable.just(carImg)
                            val file = BitmapUtils.compressImageFile(carImg)
                            Api.uploadFile(this@InfoVehicleActivity, file)
                        }
                        .defaultScheduler()
                        .subscribe(object : HttpSubscriber<String>(this@InfoVehicleActivity) {

                            // Receives the car image result, the last stage, so both photo fields
                            // are set before uploadData reads them.
                            override fun onNext(t: String?) {
                                super.onNext(t)
                                carImg = t.toString()
                                uploadData()

                            }

                            override fun onError(t: Throwable?) {
                                super.onError(t)
                                this@InfoVehicleActivity.toast("文件上传失败")
                            }
                        })
            }


        }

    }

    /**
     * Posts every bean field as one map. Fields the user never set are sent with whatever value
     * the bean already holds.
     */
    private fun uploadData() {
        showDialog("数据上传中...", false)
        Api.get().post("driver/driverCarInfoUpdate", mapOf("driverId" to bean.driverId,
                "brand" to bean.brand,
                "modelId" to bean.modelId,
                "vehicleType" to bean.vehicleType,
                "vehicleNo" to bean.vehicleNo,
                "certifyDateA" to bean.certifyDateA,
                "certifyDateB" to bean.certifyDateB,
                "checkDate" to bean.checkDate,
                "checkState" to bean.checkState,
                "fixState" to bean.fixState,
                "engineId" to bean.engineId,
                "engineDisplace" to bean.engineDisplace,
                "fuelType" to bean.fuelType,
                "vin" to bean.vin,
                "ownerName" to bean.ownerName,
                "plateColor" to bean.plateColor,
                "seats" to bean.seats,
                "transAgency" to bean.transAgency,
                "transArea" to bean.transArea,
                "transDateStart" to bean.transDateStart,
                "transDateStop" to bean.transDateStop,
                "commercialType" to bean.commercialType,
                "photoId" to bean.photoId,
                "carImg" to bean.carImg,
                "registerDate" to bean.registerDate))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this@InfoVehicleActivity) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // Opens the insurance step with request code 0, forwarding driverId and
                        // sex. finish then removes this screen, so going back does not return to
                        // it.
                        startActivityForResult<InfoInsuranceActivity>(0, "data" to driverId, "sex" to sex)
                        finish()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }
                })
    }

    /**
     * The option list goes to the dialog under "data". Only DriverTypeBean selections are handled;
     * any other type of selection is ignored.
     */
    private fun showSelectDialog(id: Int, list: List<SelectDialogGetStr>) {
        SelectDialog().apply {
            withArguments("data" to list)
        }.let {
            it.show(supportFragmentManager, "TYPE")
            it.setDialogListener { position, msg ->
                if (msg is DriverTypeBean) {
                    // The view shows the option's name while the bean gets its numeric code as a
                    // string.
                    when (id) {
                        checkState.id -> {
                            checkState.text = msg.name
                            bean.checkState = msg.code.toString()
                        }
                        fixState.id -> {
                            fixState.text = msg.name
                            bean.fixState = msg.code.toString()
                        }
                        fuelType.id -> {
                            fuelType.text = msg.name
                            bean.fuelType = msg.code.toString()
                        }
                        plateColor.id -> {
                            plateColor.text = msg.name
                            bean.plateColor = msg.code.toString()
                        }
                        seats.id -> {
                            // Seats display the code, not the name. For example, picking the entry
                            // "3 座" shows and stores "3".
                            seats.text = msg.code.toString()
                            bean.seats = msg.code.toString()
                        }
                        commercialType.id -> {
                            commercialType.text = msg.name
                            bean.commercialType = msg.code.toString()
                        }
                    }
                }
            }
        }
    }

    /**
     * 格式化时间
     */
    private fun String.replace(): String {
        // This zero-argument extension calls the standard two-argument replace, removing every
        // dash. Inside this class, t.toString().replace() resolves to it.
        return replace("-", "")
    }

    /**
     * 车型和图片回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data leave bean and views unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 5 && data != null) {
                // The model picker returns the display name under "name" and the model id under
                // "id2". Brand and its label both take the name.
                val name = data.getStringExtra("name")
                bean.modelId = data.getStringExtra("id2")
                bean.brand = name
                brand.text = name
            } else if (requestCode == 0 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                photoId.setImageURI("file://${path}")
                bean.photoId = path

            } else if (requestCode == 1 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                carImg.setImageURI("file://${path}")
                bean.carImg = path
            }

        }
    }

    private fun getCheckState(): MutableList<DriverTypeBean> {
        // Codes equal the list index, so they run 0 to 2.
        return MutableList(3) {
            when (it) {
                0 -> DriverTypeBean("未年审", it)
                1 -> DriverTypeBean("年审合格", it)
                else -> DriverTypeBean("年审不合格", it)
            }
        }
    }

    private fun getfixState(): MutableList<DriverTypeBean> {
        // Codes equal the list index, 0 to 2, the same scheme as getCheckState.
        return MutableList(3) {
            when (it) {
                0 -> DriverTypeBean("未检修", it)
                1 -> DriverTypeBean("已检修", it)
                else -> DriverTypeBean("未知", it)
            }
        }
    }

    private fun getfuelType(): MutableList<DriverTypeBean> {
        // Codes are shifted by one from the index: index 0 gives code 1 and the last entry, index
        // 5, gives code 6.
        return MutableList(6) {
            when (it) {
                0 -> DriverTypeBean("汽油", it + 1)
                1 -> DriverTypeBean("柴油", it + 1)
                2 -> DriverTypeBean("天然气", it + 1)
                3 -> DriverTypeBean("液化气", it + 1)
                4 -> DriverTypeBean("电动", it+1)
                else -> DriverTypeBean("其他", it+1)
            }

        }
    }
    private fun getplateColor(): MutableList<DriverTypeBean> {
        // Indexes 0 to 4 map to codes 1 to 5, but the last entry uses code 9 rather than 6.
        return MutableList(6) {
            when (it) {
                0 -> DriverTypeBean("蓝色", it + 1)
                1 -> DriverTypeBean("黄色", it + 1)
                2 -> DriverTypeBean("黑色", it + 1)
                3 -> DriverTypeBean("白色", it + 1)
                4 -> DriverTypeBean("绿色", it+1)
                else -> DriverTypeBean("其他", 9)
            }

        }
    }

    private fun getseats(): MutableList<DriverTypeBean> {
        // Eleven entries, labelled and coded 1 to 11, e.g. index 4 becomes "5 座" with code 5.
        return MutableList(11) {
            DriverTypeBean("${it + 1} 座", it + 1)

        }
    }

    private fun getcommercialType(): MutableList<DriverTypeBean> {
        // Three entries coded 1 to 3, index plus one.
        return MutableList(3) {
            when (it) {
                0 -> DriverTypeBean("网絡预约出租汽车", it + 1)
                1 -> DriverTypeBean("巡游出租汽车", it + 1)
                else -> DriverTypeBean("私人小客车合乘", it + 1)
            }

        }
    }
}
