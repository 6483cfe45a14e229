/*
 * Collects a driver's personal, license and permit details on one screen, then saves them to the
 * server before moving on to the vehicle step. Click listeners open photo pickers, option dialogs
 * and date dialogs, and each choice is written both to its view and to the shared bean. Operator
 * and city lists are fetched the first time they are needed and kept in the activity. next()
 * copies the typed fields into the bean and validates it, uploads any local images one after
 * another, and only then calls uploadData(); when that succeeds, InfoVehicleActivity is started
 * and this screen finishes.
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
import com.calneto.wyc.driver.models.City
import com.calneto.wyc.driver.models.DriverInfoBean
import com.calneto.wyc.driver.models.DriverTypeBean
import com.calneto.wyc.driver.models.Operator
import com.calneto.wyc.driver.models.SelectDialogGetStr
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.HttpSubscriber
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.ui.user.dialogs.SelectDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectOperatorDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectSexDialog
import com.calneto.wyc.driver.ui.user.dialogs.SelectTimeDialog
import com.calneto.wyc.driver.utils.ToastUtils
import com.google.gson.JsonObject

import io.reactivex.Flowable

import kotlinx.android.synthetic.main.activity_driverinfo.*

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class InfoDriverActivity : TitleActivity() {

    /**
     * Single accumulator for everything sent to the server: dialogs and onActivityResult fill it
     * as the user goes, and next() adds the typed text fields just before validation.
     */
    var bean=DriverInfoBean();

    /**
     * Driver id from the "data" extra, or "-1" when the extra is absent; it is sent with the
     * update and passed on to the vehicle screen.
     */
    val driverId:String by lazy { intent.getStringExtra("data")?:"-1"}
    /**
     * Read from the "isRight" extra, defaulting to 1 when the caller omits it, so the skip button
     * appears unless 0 or another value is passed.
     */
    private val isRight:Int by lazy { intent.getIntExtra("isRight",1)}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driverinfo)
        initView()

    }

    private fun initView(){

        tv_title.text = "司机基本信息"

        // Skipping just finishes the activity, so nothing entered here is saved.
        if(isRight==1){
            tv_right.text="跳过"
            tv_right.setOnClickListener {
                finish()
            }
        }

        // Request codes 0, 1 and 2 identify the avatar, certificate and ID photo; onActivityResult
        // uses the same codes to decide which image and bean field receive the picked path.
        dvinfo_avatar_img.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(0)

        }
        dvinfo_certificateImg.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(1)

        }
        dvinfo_photoId_img.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(2)
        }

        // The current sex (-1 before any choice) is handed to the dialog; a picked index of 0
        // shows one label, any other index shows the other, and the index is stored as text in
        // bean.gender.
        dvinfo_gender.setOnClickListener {
            val ssd = SelectSexDialog()
            ssd.withArguments("sex" to sex)
            ssd.show(supportFragmentManager,"ssd")
            ssd.setDialogListener { i, obj ->
                sex=i
                dvinfo_gender.text=if(sex==0){"男"}else{"女"}
                bean.gender=sex.toString()
            }
        }

        // Operators are loaded from the server only while the cache is empty; after a successful
        // load the dialog opens straight from the cache. If the server returns null, the list
        // stays empty and the next click fetches again.
        dvinfo_companyId.setOnClickListener {
            if(mOperator.isEmpty())
                getOperatorId()
            else
                showOperatorDialog()
        }
        // Each date field passes its own view id, which showTimeDialog matches to pick the bean
        // field that receives the result.
        dvinfo_contractOn.setOnClickListener {
            showTimeDialog(dvinfo_contractOn.id)
        }
        dvinfo_contractOff.setOnClickListener {
            showTimeDialog(dvinfo_contractOff.id)
        }
        dvinfo_getNetworkCarProofDate.setOnClickListener {
            showTimeDialog(dvinfo_getNetworkCarProofDate.id)
        }
        dvinfo_networkCarIssueDate.setOnClickListener {
            showTimeDialog(dvinfo_networkCarIssueDate.id)
        }
        dvinfo_networkCarProofOn.setOnClickListener {
            showTimeDialog(dvinfo_networkCarProofOn.id)
        }
        dvinfo_networkCarProofOff.setOnClickListener {
            showTimeDialog(dvinfo_networkCarProofOff.id)
        }
        dvinfo_getDriverLincenseDate.setOnClickListener {
            showTimeDialog(dvinfo_getDriverLincenseDate.id)
        }
        dvinfo_driverLicenseOn.setOnClickListener {
            showTimeDialog(dvinfo_driverLicenseOn.id)
        }
        dvinfo_driverLicenseOff.setOnClickListener {
            showTimeDialog(dvinfo_driverLicenseOff.id)
        }
        dvinfo_registerDate.setOnClickListener {
            showTimeDialog(dvinfo_registerDate.id)
        }

        // The no-argument overload builds the driver-type options itself.
        dvinfo_driverType.setOnClickListener {
            showSelectDialog()
        }

        dvinfo_serviceModuleIds.setOnClickListener {
            showSelectDialog(dvinfo_serviceModuleIds.id,getServiceModuleIds())
        }

        // Same lazy load and cache pattern as the operator picker, using mOpenCities.
        dvinfo_cityId.setOnClickListener {
            if(mOpenCities.isEmpty())
                getOpenCity()
            else
                showOpenCityDialog()
        }

        tv_next.setOnClickListener {
            next()
        }

    }

    /**
     * Caches filled by getOperatorId and getOpenCity; the operator and city dialogs use positions
     * in these lists to find the chosen item's id.
     */
    val mOperator=ArrayList<Operator>()
    val mOpenCities=ArrayList<City>()

    /**
     * -1 means no sex chosen yet; it is also sent to the vehicle screen as "sex".
     */
    var sex=-1

    /**
     * Only the free-text inputs are read here; the picker-backed fields were already written to
     * the bean when each dialog returned.
     */
    private fun next(){
        bean.driverName = dvinfo_name.getInPutStr()
        bean.idCard = dvinfo_idcard.getInPutStr()
        bean.driverId=driverId
        bean.driverContactAddress=dvinfo_address.getInPutStr()
        bean.licenseId=dvinfo_licenseId.getInPutStr()
        bean.networkCarIssueOrganization=dvinfo_networkCarIssueOrganization.getInPutStr()
        bean.certificateNo=dvinfo_certificateNo.getInPutStr()

        // An empty message means validation passed; otherwise the message is shown and nothing is
        // uploaded.
        val msg=bean.isData()
        if (msg.isNotEmpty()){
            ToastUtils.longShow(msg)
            return
        }

        // Images are sent only when at least one of the three fields still holds a local path.
        // When all three already hold "http" addresses, for example after an earlier try uploaded
        // them all, the data is posted directly.
        if(bean.avatar.startsWith("http")&&bean.certificateImg.startsWith("http")&&bean.photoId.startsWith("http")){
            uploadData()
        }else{
            showDialog("图片上传中...",false)
            // Upload avatar, certificate and photo one after another, storing each returned URL; an
            // image that already holds an "http" address (uploaded by an earlier try) is kept as it is
            Flowable.just("")
                    .ioScheduler()
                    .flatMap {
                        if (bean.avatar.startsWith("http")) return@flatMap Flowable.just(bean.avatar)
                        val file = BitmapUtils.compressImageFile(bean.avatar)
                        Api.uploadFile(this@InfoDriverActivity, file)
                    }.flatMap {
                        bean.avatar = it.toString()
                        if (bean.certificateImg.startsWith("http")) return@flatMap Flowable.just(bean.certificateImg)
                        val file = BitmapUtils.compressImageFile(bean.certificateImg)
                        Api.uploadFile(this@InfoDriverActivity, file)
                    }.flatMap {
                        bean.certificateImg = it.toString()
                        if (bean.photoId.startsWith("http")) return@flatMap Flowable.just(bean.photoId)
                        val file = BitmapUtils.compressImageFile(bean.photoId)
                        Api.uploadFile(this@InfoDriverActivity, file)
                    }
                    .defaultScheduler()
                    .subscribe(object : HttpSubscriber<String>(this) {
                        // The single value reaching here is the ID photo result; after storing it,
                        // all three image fields are set, so the form data can be posted.
                        override fun onNext(t: String?) {
                            super.onNext(t)
                            bean.photoId = t.toString()
                            uploadData()
                        }

                        // A failure in any stage ends the chain here, and fields already replaced
                        // by a URL keep that value for the next try.
                        override fun onError(t: Throwable?) {
                            super.onError(t)
                            toast("文件上传失败")
                        }
                    })
        }

    }

    /**
     * Posts every bean field in one request; the values are sent as held, so unset pickers go out
     * with whatever the bean holds at that point.
     */
    private fun uploadData(){
        showDialog("数据上传中...",false)

            Api.get().post("driver/driverInfoUpdate", mapOf("driverId" to bean.driverId,"driverName" to bean.driverName,
                    "gender" to bean.gender,"idCard" to bean.idCard,"driverContactAddress" to bean.driverContactAddress,
                    "avatar" to bean.avatar,"companyId" to bean.companyId,"contractCompany" to bean.contractCompany,
                    "contractOn" to bean.contractOn,"contractOff" to bean.contractOff,"serviceModuleIds" to bean.serviceModuleIds,
                    "driverType" to bean.driverType,"certificateImg" to bean.certificateImg,"getNetworkCarProofDate" to bean.getNetworkCarProofDate,
                    "networkCarIssueDate" to bean.networkCarIssueDate,"networkCarProofOff" to bean.networkCarProofOff,
                    "networkCarProofOn" to bean.networkCarProofOn,"getDriverLincenseDate" to bean.getDriverLincenseDate,
                    "driverLicenseOff" to bean.driverLicenseOff,"driverLicenseOn" to bean.driverLicenseOn,
                    "licenseId" to bean.licenseId,"photoId" to bean.photoId,"networkCarIssueOrganization" to bean.networkCarIssueOrganization,
                    "certificateNo" to bean.certificateNo,"registerDate" to bean.registerDate, "cityId" to bean.cityId))
                    .defaultScheduler()
                    .subscribe(object : RespSubscriber<JsonObject>(this) {
                        override fun showToast():Boolean {
                            return true
                        }
                        // The driver id and chosen sex are forwarded to the vehicle step. This
                        // activity then finishes, so the result request code 0 goes to an activity
                        // that is no longer waiting.
                        override fun onSuccess(resp: JsonObject?, msg: String?) {
                            startActivityForResult<InfoVehicleActivity>(0,"data" to this@InfoDriverActivity.driverId,"sex" to sex)
                            finish()
                        }


                    })
    }

    /**
     * Service-module choices with codes 2 and 4; the chosen code is sent as text, for example "4".
     */
    private fun getServiceModuleIds():List<SelectDialogGetStr>{
        val data=ArrayList<SelectDialogGetStr>()
        data.add(DriverTypeBean("市内快车",2))
        data.add(DriverTypeBean("城际拼车",4))
        return data
    }
    /**
     * The id argument decides which field the choice updates; only dvinfo_serviceModuleIds is
     * handled, so any other id shows the dialog but stores nothing.
     */
    private fun showSelectDialog(id:Int,data:List<SelectDialogGetStr>){
        val sss = SelectDialog()
        sss.withArguments("data" to data)
        sss.show(supportFragmentManager,"TYPE")
        sss.setDialogListener { index, str ->
            if(str is DriverTypeBean){
                when(id){
                    dvinfo_serviceModuleIds.id->{
                        dvinfo_serviceModuleIds.text=str.name
                        bean.serviceModuleIds=str.code.toString()
                    }
                }

            }
        }
    }
    /**
     * Driver-type options with codes 1 and 2. The label shown after picking comes from toString()
     * on the chosen bean, not from its name field.
     */
    private fun showSelectDialog(){
        val data =  ArrayList<DriverTypeBean>()
        val d1 =  DriverTypeBean()
        val d2= DriverTypeBean()
        d1.code=1
        d2.code=2
        d1.name="特约司机"
        d2.name="社会司机"
        data.add(d1)
        data.add(d2)
        val sss = SelectDialog()
        sss.withArguments("data" to data)
        sss.show(supportFragmentManager,"TYPE")
        sss.setDialogListener { index, str ->
            if(str is DriverTypeBean){
                dvinfo_driverType.text=str.toString()
                bean.driverType=str.code.toString()
            }
        }
    }

    /**
     * Results are ignored unless RESULT_OK comes back with data. The raw file path is kept in the
     * bean, and next() treats any value not starting with "http" as a local file to compress and
     * upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode== Activity.RESULT_OK){

            if (requestCode==0&&data!=null){
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                dvinfo_avatar_img.setImageURI("file://$path")
                bean.avatar=path
            }else if(requestCode==1&&data!=null){
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                dvinfo_certificateImg.setImageURI("file://$path")
                bean.certificateImg=path
            }else if(requestCode==2&&data!=null){
                val path = data.getStringExtra(SelectPhotoDialog.PATH)
                dvinfo_photoId_img.setImageURI("file://$path")
                bean.photoId=path
            }
        }
    }


    // Strips the dashes from a yyyy-MM-dd date
    private fun replace(data:String):String{
        return data.replace("-","")
    }
    /**
     * The dialog receives only the lower bound, parsed from a fixed yyyy-MM-dd string.
     */
    private fun showTimeDialog(id:Int){
        val std = SelectTimeDialog()
        var max:Long=System.currentTimeMillis()
        var min:Long=parserTime("1950-01-01", "yyyy-MM-dd")
        std.withArguments("min" to min)
        std.show(supportFragmentManager,"std")
        // The view shows the dialog's text as is, while the bean gets the same value without
        // dashes, so a yyyy-MM-dd pick becomes eight digits. An id not listed here is ignored.
        std.setDialogListener { i, data ->
            when(id){
                dvinfo_contractOn.id->{
                    dvinfo_contractOn.text=data
                    bean.contractOn=replace(data.toString())
                }
                dvinfo_contractOff.id->{
                    dvinfo_contractOff.text=data
                    bean.contractOff=replace(data.toString())
                }
                dvinfo_getNetworkCarProofDate.id->{
                    dvinfo_getNetworkCarProofDate.text=data
                    bean.getNetworkCarProofDate=replace(data.toString())
                }
                dvinfo_networkCarIssueDate.id->{
                    dvinfo_networkCarIssueDate.text=data
                    bean.networkCarIssueDate=replace(data.toString())
                }
                dvinfo_networkCarProofOn.id->{
                    dvinfo_networkCarProofOn.text=data
                    bean.networkCarProofOn=replace(data.toString())
                }
                dvinfo_networkCarProofOff.id->{
                    dvinfo_networkCarProofOff.text=data
                    bean.networkCarProofOff=replace(data.toString())
                }
                dvinfo_getDriverLincenseDate.id->{
                    dvinfo_getDriverLincenseDate.text=data
                    bean.getDriverLincenseDate=replace(data.toString())
                }
                dvinfo_driverLicenseOn.id->{
                    dvinfo_driverLicenseOn.text=data
                    bean.driverLicenseOn=replace(data.toString())
                }
                dvinfo_driverLicenseOff.id->{
                    dvinfo_driverLicenseOff.text=data
                    bean.driverLicenseOff=replace(data.toString())
                }
                dvinfo_registerDate.id->{
                    dvinfo_registerDate.text=data
                    bean.registerDate=replace(data.toString())
                }
            }
        }
    }

    /**
     * Contents are replaced rather than appended, so repeated loads never duplicate entries.
     */
    private fun getOperatorId(){
        showDialog(canCancel = false)
        Api.get().get("dept/tree")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<Operator>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }
                    override fun onSuccess(data: ArrayList<Operator>?, msg: String?) {
                        mOperator.clear()
                        data?.let{
                            mOperator.addAll(it)
                        }
                        showOperatorDialog()
                    }
                })
    }

    /**
     * Null names become empty strings instead of being dropped, so position i in the dialog still
     * matches mOperator[i] when the choice is resolved.
     */
    fun showOperatorDialog(){
        val data=ArrayList<String>()
        for (i:Operator in mOperator){
            data.add(i.name?:"")
        }
        val ssod= SelectOperatorDialog()
        ssod.withArguments("data" to data)

        ssod.show(supportFragmentManager,"operatorsID")
        // The operator's id goes to companyId (or "" when the id is null), and the shown name goes
        // to contractCompany.
        ssod.setDialogListener { i, str ->
            str?.let{
                bean.companyId=mOperator[i].id?:""
                bean.contractCompany=str
                dvinfo_companyId.text=str
            }
        }
    }

    /**
     * Fetches the city list once, stores it in mOpenCities and then opens the city dialog; null
     * data leaves the cache empty.
     */
    private fun getOpenCity(){
        showDialog(canCancel = false)
        Api.get().get("common/cityList")
                .defaultScheduler()
                .subscribe(object : RespSubscriber<ArrayList<City>>(this) {
                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(data: ArrayList<City>?, msg: String?) {
                        mOpenCities.clear()
                        data?.let{
                            mOpenCities.addAll(it)
                        }
                        showOpenCityDialog()
                    }
                })
    }

    /**
     * Reuses the operator dialog for cities; null city names become empty strings so positions
     * stay aligned with mOpenCities.
     */
    fun showOpenCityDialog(){
        val data=ArrayList<String>()
        for (i:City in mOpenCities){
            data.add(i.city?:"")
        }
        val scd= SelectOperatorDialog()
        scd.withArguments("data" to data)

        scd.show(supportFragmentManager,"scd")
        // Only the city id goes into the bean, or "" when it is null; the name is shown in the
        // view but not stored.
        scd.setDialogListener { i, str ->
            str?.let{
                bean.cityId=mOpenCities[i].id?:""

                dvinfo_cityId.text=str
            }
        }
    }

}
