/*
 * Collects a driver's personal and vehicle registration details into the RegisterBody passed in by
 * the launching intent, and then hands it on to FaceRegisterActivity. Dialog listeners, picked
 * photos and text fields all write into that one shared body as the user fills the form. next()
 * checks the body in a fixed order and uploads any local image paths one after another, replacing
 * each with the returned URL. The city and operator lists are fetched from the server on the first
 * tap and kept for later taps.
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
import cn.kt.baselib.utils.isValidPlateNum
import cn.kt.baselib.utils.parserTime

import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.models.City
import com.calneto.wyc.driver.models.Operator
import com.calneto.wyc.driver.models.RegisterBody
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.HttpSubscriber
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.FaceRegisterActivity
import com.calneto.wyc.driver.ui.user.VehicleTypeActivity
import com.calneto.wyc.driver.ui.user.dialogs.SelectCarColorDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectCarNumPreDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectOperatorDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectSexDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectTimeDialog
import com.calneto.wyc.driver.utils.UpperCaseTransform

import io.reactivex.Flowable

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_register_social_info.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class RegisterSocialInfoActivity : TitleActivity() {
    /**
     * The launching intent must carry a RegisterBody under "data", because the cast fails
     * otherwise; every listener below mutates this same object, and it is later passed on
     * unchanged in identity.
     */
    private val registerBody by lazy {
        intent.getSerializableExtra("data") as RegisterBody
    }
    /**
     * -1 means no gender picked yet; it is passed to the sex dialog as the initial selection, and
     * position 0 maps to one gender string while any other position maps to the other.
     */
    private var sex = -1
    /**
     * Filled only by getOpenCity(); showOpenCityDialog() maps a picked position back into this
     * list by index.
     */
    private val mOpenCities = arrayListOf<City>()
    /**
     * Filled only by getOperatorId(), indexed the same way by showOperatorDialog().
     */
    private val mOperator = arrayListOf<Operator>()
    /**
     * Shown in the prefix view and prepended to the typed plate in next(); the prefix dialog can
     * replace it.
     */
    private var carNoPrefix = "冀B"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_social_info)

        setTitle("填写资料")

        tv_car_number_prefix.text = carNoPrefix
        // The first tap fetches the list, and its success callback opens the dialog itself; later
        // taps open it directly. If the server returned no cities, the list stays empty and the
        // next tap fetches again.
        tv_select_city.setOnClickListener {
            if (mOpenCities.isEmpty()) {
                getOpenCity()
            } else {
                showOpenCityDialog()
            }
        }
        tv_select_operatorId.setOnClickListener {
            if (mOperator.isEmpty()) {
                getOperatorId()
            } else {
                showOperatorDialog()
            }
        }

        // 选择 性别
        tv_select_sex.setOnClickListener {
            val selectSexDialog = SelectSexDialog()
            selectSexDialog.withArguments("sex" to sex)
            selectSexDialog.show(supportFragmentManager, "ssd")
            selectSexDialog.setDialogListener { position, select ->
                sex = position
                tv_select_sex.text = select
                registerBody.gender = if (sex == 0) "男" else "女"
            }
        }

        // 选择 领证时间
        tv_select_driver_age.setOnClickListener {
            val selectTimeDialog = SelectTimeDialog()
            // The licence date can range from 1950-01-01 up to the current moment.
            selectTimeDialog.withArguments(
                    "max" to System.currentTimeMillis(),
                    "min" to "1950-01-01".parserTime("yyyy-MM-dd"))
            selectTimeDialog.show(supportFragmentManager, "std")
            selectTimeDialog.setDialogListener { _, select ->
                tv_select_driver_age.text = select
                // A null selection is stored as an empty string, so next() still reports the date
                // as not chosen.
                registerBody.licenseDate = select ?: ""
            }
        }


        // Request codes 0 to 4 each name one image slot in onActivityResult, and 5 is the vehicle
        // type picker.
        iv_driver_license.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(0)
        }
        iv_qualification_certificate.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(1)


        }
        // 选择 车型
        tv_car_type1.setOnClickListener {
            startActivityForResult<VehicleTypeActivity>(5)

        }

        // 选择 车辆颜色
        tv_car_color1.setOnClickListener {
            val seSelectCarColorDialog = SelectCarColorDialog()
            // The chosen colour text is stored as is; next() only checks that it is non-empty.
            seSelectCarColorDialog.setDialogListener { _, v ->
                tv_car_color1.text = v
                registerBody.vehicleColor = v.toString()
            }
            seSelectCarColorDialog.show(supportFragmentManager, "sccd")
        }

        // 选择 车牌前缀
        tv_car_number_prefix.setOnClickListener {
            val selectCarNumPreDialog = SelectCarNumPreDialog()
            selectCarNumPreDialog.setDialogListener { _, s ->
                tv_car_number_prefix.text = s
                // Only kept in this field, because the full plate is built when next() runs.
                carNoPrefix = s.toString()
            }
            selectCarNumPreDialog.show(supportFragmentManager, "scnpd")
        }


        // 选择 车辆年审时间
        tv_annual_verification_date.setOnClickListener {
            val selectTimeDialog = SelectTimeDialog()
            // The annual check date range ends now and starts the same day seven years earlier:
            // for a current year Y, the earliest date allowed falls in year Y-7.
            val cMax = Calendar.getInstance()
            val max = cMax.timeInMillis
            cMax.set(Calendar.YEAR, cMax.get(Calendar.YEAR) - 7)
            val min = cMax.timeInMillis
            selectTimeDialog.withArguments(
                    "min" to min,
                    "max" to max)
            selectTimeDialog.setDialogListener { _, s ->
                tv_annual_verification_date.text = s
                registerBody.checkDate = s.toString()
            }
            selectTimeDialog.show(supportFragmentManager, "std")
        }

        // 选择 行驶证
        iv_drive_license.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(2)
        }
        iv_insurance.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(3)
        }
        iv_car_people.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(4)
        }
        tv_next.setOnClickListener { next() }
        // A transformation method only changes what is displayed, so next() still upper-cases the
        // raw text itself.
        et_car_number.transformationMethod = UpperCaseTransform()

    }

    /**
     * Results are ignored unless they are RESULT_OK with data. Photo results store the local file
     * path in the body for preview, and next() later swaps that path for an uploaded URL.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                iv_driver_license.setImageURI("file://$path")
                registerBody.licenseImg = path
            } else if (requestCode == 1 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                iv_qualification_certificate.setImageURI("file://$path")
                registerBody.certificateImg = path
            } else if (requestCode == 2 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                iv_drive_license.setImageURI("file://$path")
                registerBody.drivingCertificateImg = path
            } else if (requestCode == 3 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                iv_insurance.setImageURI("file://$path")
                registerBody.insuranceImg = path
            } else if (requestCode == 4 && data != null) {
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                iv_car_people.setImageURI("file://$path")
                registerBody.carImg = path
            } else if (requestCode == 5 && data != null) {
                // The vehicle type screen returns the id under "id2" and the display name under
                // "name"; only the id goes into the body.
                val id = data.getStringExtra("id2")
                registerBody.modelId = id
                val model = data.getStringExtra("name")
                tv_car_type1.text = model
            }
        }
    }

    /**
     * 获取所有运营商
     */
    private fun getOperatorId() {
        showDialog(canCancel = false)
        Api.get().get("dept/tree")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Operator>>(this@RegisterSocialInfoActivity) {
                    override fun onSuccess(operators: ArrayList<Operator>?, msg: String?) {
                        // Clearing first keeps a repeated fetch from duplicating entries; a null
                        // response leaves the list empty, so the dialog opens empty and the next
                        // tap fetches again.
                        mOperator.clear()
                        if (operators != null) mOperator.addAll(operators)
                        showOperatorDialog()
                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * 显示 运营商选项
     */

    fun showOperatorDialog() {
        // The dialog only receives names, in the same order as mOperator, so the position it
        // reports indexes straight back into mOperator.
        val operators = arrayListOf<String>()
        mOperator.forEach { operators.add(it.name ?: "") }
        val mSelectOperatorDialog = SelectOperatorDialog()
        mSelectOperatorDialog.withArguments("data" to operators)
        mSelectOperatorDialog.show(supportFragmentManager, "operatorsID")
        mSelectOperatorDialog.setDialogListener { position, operatorName ->
            if (operatorName != null) {
                registerBody.operatorId = mOperator[position].id.toString()
                tv_select_operatorId.text = operatorName
            }
        }
    }

    /**
     * 显示 开放城市列表
     */
    fun showOpenCityDialog() {
        val cities = arrayListOf<String>()
        mOpenCities.forEach { cities.add(it.city ?: "") }
        // The operator dialog is reused as a plain list picker for city names.
        val selectCityDialog = SelectOperatorDialog()
        selectCityDialog.withArguments("data" to cities)
        selectCityDialog.show(supportFragmentManager, "scd")
        selectCityDialog.setDialogListener { position, cityName ->
            if (cityName != null) {
                // A city with a null id is stored as an empty id, which makes next() still ask for
                // a city.
                registerBody.cityId = mOpenCities[position].id ?: ""
                tv_select_city.text = cityName
            }

        }
    }

    /**
     * 获取城市列表
     */

    private fun getOpenCity() {
        showDialog(canCancel = false)
        Api.get().get("common/cityList")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<City>>(this@RegisterSocialInfoActivity) {
                    override fun onSuccess(cities: ArrayList<City>?, msg: String?) {
                        mOpenCities.clear()
                        if (cities != null) mOpenCities.addAll(cities)
                        showOpenCityDialog()

                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * 下一步
     */
    private fun next() {
        // 城市
        if (registerBody.cityId.isEmpty()) {
            // Checks run in form order and stop at the first failure with a toast, so the user
            // sees one problem at a time; text fields are copied into the body only once they
            // pass.
            toast("请选择城市")
            return
        }

        // 姓名
        val name = et_name.text.toString().trim()
        if (name.isEmpty()) {
            toast("姓名不能为空")
            return
        }
        registerBody.driverName = name

        // 性别
        if (registerBody.gender.isEmpty()) {
            toast("请选择性别")
            return
        }

        // 身份证号
        val idCard = et_id_card.text.toString().trim()
        if (idCard.isEmpty()) {
            toast("请输入身份证号")
            return
        } else if (idCard.length != 15 && idCard.length != 18) {
            toast("请输入正确的身份证号")
            return
        }
        registerBody.idCard = idCard

        if (registerBody.licenseDate.isEmpty()) {
            toast("请选择领证日期")
            return
        }

        if (registerBody.licenseImg.isEmpty()) {
            toast("请上传驾驶证图片")
            return
        }
        if (registerBody.certificateImg.isEmpty()) {
            toast("请上传从业资格证")
            return
        }
        if (registerBody.modelId.isEmpty()) {
            toast("请选择车型")
            return
        }
        if (registerBody.vehicleColor.isEmpty()) {
            toast("请选择车辆颜色")
            return
        }
        // The plate is the prefix plus the typed text, upper-cased: typing "ab123" gives the
        // prefix followed by "AB123", and that combined string must pass isValidPlateNum before it
        // is stored.
        val carNumber = et_car_number.text.toString().trim().toUpperCase()
        if (carNumber.isEmpty()) {
            toast("请输入车牌号")
            return
        } else if (!"$carNoPrefix$carNumber".isValidPlateNum()) {
            toast("请输入正确的车牌号")
            return
        }
        registerBody.vehicleNo = "$carNoPrefix$carNumber"

        if (registerBody.checkDate.isEmpty()) {
            toast("请选择车辆年审时间")
            return
        }

        if (registerBody.drivingCertificateImg.isEmpty()) {
            toast("请上传行驶证")
            return
        }

        if (registerBody.insuranceImg.isEmpty()) {
            toast("请上传保险")
            return
        }

        if (registerBody.carImg.isEmpty()) {
            toast("请上传人车合影")
            return
        }

        // Upload is skipped only when all five images already hold http URLs. If even one is a
        // local path, all five go through the upload chain, which keeps the http URLs as they are.
        if (registerBody.licenseImg.startsWith("http") &&
                registerBody.certificateImg.startsWith("http") &&
                registerBody.drivingCertificateImg.startsWith("http") &&
                registerBody.insuranceImg.startsWith("http") &&
                registerBody.carImg.startsWith("http")
        ) {//修改不用重传图片
            // Every image is already a remote URL, so the body goes straight to the face step.
            startActivityForResult<FaceRegisterActivity>(2, "data" to registerBody)
        } else {
            showDialog("图片上传中...", false)
            // The empty seed string is ignored; the chain only sets the order, so the images are
            // handled strictly one after another. Each flatMap stores the URL from the step before
            // in its field and then handles the next image.
            Flowable.just("")
                    .ioScheduler()
                    .flatMap {
                        // An image that already starts with "http" passes its URL through
                        // unchanged, and no upload is made for it.
                        if (registerBody.licenseImg.startsWith("http")) return@flatMap Flowable.just(registerBody.licenseImg)
                        // The local file is compressed first, and the compressed file is what gets
                        // uploaded; the string the upload emits becomes the stored URL.
                        val compressImageFile = BitmapUtils.compressImageFile(registerBody.licenseImg)
                        Api.uploadFile(this@RegisterSocialInfoActivity, compressImageFile)
                    }.flatMap {
                        // The body is changed here on the worker side of the chain, before any
                        // result reaches the UI callbacks.
                        registerBody.licenseImg = it
                        if (registerBody.certificateImg.startsWith("http")) return@flatMap Flowable.just(registerBody.certificateImg)
                        val compressImageFile = BitmapUtils.compressImageFile(registerBody.certificateImg)
                        Api.uploadFile(this@RegisterSocialInfoActivity, compressImageFile)
                    }.flatMap {
                        registerBody.certificateImg = it
                        if (registerBody.drivingCertificateImg.startsWith("http")) return@flatMap Flowable.just(registerBody.drivingCertificateImg)
                        val compressImageFile = BitmapUtils.compressImageFile(registerBody.drivingCertificateImg)
                        Api.uploadFile(this@RegisterSocialInfoActivity, compressImageFile)
                    }.flatMap {
                        registerBody.drivingCertificateImg = it
                        if (registerBody.insuranceImg.startsWith("http")) return@flatMap Flowable.just(registerBody.insuranceImg)
                        val compressImageFile = BitmapUtils.compressImageFile(registerBody.insuranceImg)
                        Api.uploadFile(this@RegisterSocialInfoActivity, compressImageFile)
                    }.flatMap {
                        registerBody.insuranceImg = it

                        if (registerBody.carImg.startsWith("http")) return@flatMap Flowable.just(registerBody.carImg)
                        val compressImageFile = BitmapUtils.compressImageFile(registerBody.carImg)
                        Api.uploadFile(this@RegisterSocialInfoActivity, compressImageFile)
                    }
                    .defaultScheduler()
                    .subscribe(object : HttpSubscriber<String?>(this@RegisterSocialInfoActivity) {
                        // The last emitted string is the car photo's URL; once it is stored, all
                        // five image fields hold what the chain produced and the face step starts.
                        override fun onNext(t: String?) {
                            super.onNext(t)
                            registerBody.carImg = t.toString()
                            startActivityForResult<FaceRegisterActivity>(2, "data" to registerBody)
                        }

                        // A failure at any step ends the chain, but the fields replaced before it
                        // keep their new URLs, so pressing next again skips those images through
                        // the "http" checks.
                        override fun onError(t: Throwable?) {
                            super.onError(t)
                            toast("文件上传失败")
                        }
                    })

        }
    }


}
