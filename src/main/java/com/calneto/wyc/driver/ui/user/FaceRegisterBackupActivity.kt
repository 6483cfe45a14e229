/*
 * Captures a driver's face from the front camera, saves it as a face image and uploads it, then
 * either registers a new driver or updates an existing driver's face record. Once camera and
 * phone-state permissions are granted, the face engine is activated, the local face library is
 * cleared, and the engine and then the camera are set up. Each preview frame is throttled and
 * checked for a centered, frontal face. A frame that passes is registered on a worker thread, and
 * the saved image path goes to updateHead. registerStatus blocks overlapping registrations, and
 * isUploadFace stops frame handling while the upload and server calls run.
 */
package com.calneto.wyc.driver.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.hardware.Camera
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.TextureView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.Face3DAngle
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.VersionInfo
import com.arcsoft.face.enums.DetectMode
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.faceserver.CompareResult
import com.calneto.wyc.driver.faceserver.FaceServer
import com.calneto.wyc.driver.models.RegisterBody
import com.calneto.wyc.driver.net.Api
import com.calneto.wyc.driver.net.RespSubscriber
import com.calneto.wyc.driver.utils.ConfigUtil
import com.calneto.wyc.driver.utils.DrawHelper
import com.calneto.wyc.driver.utils.camera.CameraHelper
import com.calneto.wyc.driver.utils.camera.CameraListener
import com.calneto.wyc.driver.utils.face.FaceHelper
import com.calneto.wyc.driver.utils.face.FaceListener
import com.calneto.wyc.driver.views.FaceRectView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV

import com.google.gson.JsonObject

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/**
 * The extras choose the mode: a non-null data2 driver id updates that driver's face, and otherwise
 * the RegisterBody passed as data is registered.
 */
open class FaceRegisterBackupActivity : TitleActivity() {

    /**
     * Lazy, so in the driver-id mode this property is never read and the cast only runs when a new
     * driver is being registered.
     */
    private val registerBody by lazy { intent.getSerializableExtra("data") as RegisterBody }

    /** The other mode (FaceRegisterActivity from InfoInsurance and UserInfo): the face of an existing driver. */
    private val driverId by lazy { intent.getStringExtra("data2") }
    /**
     * Defaults to -1 when the extra is absent and is only handed on to FinishRegisterActivity in
     * the driver-id mode.
     */
    private val code by lazy { intent.getIntExtra("code", -1) }

    private var REGISTER_STATUS_READY = 0

    private var cameraHelper: CameraHelper? = null

    private var drawHelper: DrawHelper? = null

    private var faceEngine: FaceEngine? = null

    private var faceHelper: FaceHelper? = null

    private var previewSize: Camera.Size? = null

    /**
     * Used both as the engine's maximum face count in initEngine and as the recognition thread
     * count given to FaceHelper.
     */
    private val MAX_DETECT_NUM = 10

    private val WAIT_LIVENESS_INTERVAL = 50

    /**
     * Keyed by the FaceHelper request id; a null id is a valid key because the map's key type is
     * nullable.
     */
    private val requestFeatureStatusMap = ConcurrentHashMap<Int?, Int>()

    /**
     * Holds the result of FaceEngine.init; unInitEngine calls unInit only while it equals MOK.
     */
    private var afCode = -1

    private val SIMILAR_THRESHOLD = 0.8f

    private val REGISTER_STATUS_PROCESSING = 1

    private val REGISTER_STATUS_DONE = 2

    /**
     * Starts as DONE so the first qualifying frame may begin a registration; onPreview sets
     * PROCESSING and the registration subscriber resets it.
     */
    private var registerStatus = REGISTER_STATUS_DONE

    private var compareResultList: List<CompareResult>? = ArrayList()

    private var cameraID = Camera.CameraInfo.CAMERA_FACING_FRONT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_regitster)
        setTitle("照片认证")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // If the permission is denied, the screen shows a toast and finishes, so the engine and
        // camera are never created.
        RxPermissions(this)
            .request(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE
            )
            .subscribe { aBoolean ->
                if (aBoolean!!) {
                    // Activation runs on an io thread and its result is only logged. The engine and
                    // camera are set up once it has answered, whether it failed or not.
                    activeFace {
                        FaceServer.getInstance().init(this)
                        // The face library is emptied before the engine starts, so later searches
                        // and registrations only see faces added in this session.
                        FaceServer.getInstance().clearAllFaces(this)
                        initEngine();
                        initCamera();
                    }


                } else {
                    Toast.makeText(this@FaceRegisterBackupActivity, "请先开启运行必须的权限", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }.bind(this)
    }

    /** `then` runs on the main thread once the activation has answered, unless the screen is gone by then. */
    private fun activeFace(then: () -> Unit) {
        // The empty string only seeds the chain so that the blocking active call can run inside
        // flatMap on the io scheduler.
        val activeFlow = Flowable.just("")
        activeFlow.ioScheduler()
            .flatMap { _ ->
                val activeCode = FaceEngine.active(
                    this, "YOUR_APP_ID", "YOUR_SDK_KEY"
                )
                Flowable.just(activeCode)
            }
            .defaultScheduler()
            .subscribe { activeCode ->
                when {
                    activeCode == ErrorInfo.MOK -> log(this, "激活成功")
                    activeCode == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED -> log(this, "已经激活")
                    else -> log(this, "激活失败" + activeCode)
                }
                then()
            }.bind(this)
    }

    /**
     * The preview TextureView is created here and is placed in fl_previewView only after the
     * camera helper has been built and initialised.
     */
    private fun initCamera() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)


        val faceListener = object : FaceListener {
            override fun onFail(e: Exception?) {
                e?.printStackTrace()
            }

            // A null feature marks the request DONE at once, and a non-null one goes to
            // searchFace, which sets the final status after its lookup.
            override fun onFaceFeatureInfoGet(faceFeature: FaceFeature?, requestId: Int?) {
                if (faceFeature != null) {
                    searchFace(faceFeature, requestId)
                } else {
                    requestFeatureStatusMap[requestId] = REGISTER_STATUS_DONE
                }
            }
        }

        val previewView = TextureView(this)
        previewView.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)


        val cameraListener = object : CameraListener {
            override fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean) {
                // faceHelper is created only in this callback, so until the camera opens,
                // onPreview's fallback yields an empty list and nothing is registered.
                previewSize = camera.parameters.previewSize
                drawHelper = DrawHelper(
                    previewSize?.width ?: 0, previewSize?.height ?: 0, previewView.width, previewView.height,
                    displayOrientation
                    , cameraId, isMirror
                )
                faceHelper = FaceHelper.Builder()
                    .faceEngine(faceEngine)
                    .frThreadNum(MAX_DETECT_NUM)
                    .previewSize(previewSize)
                    .faceListener(faceListener)
                    .currentTrackId(ConfigUtil.getTrackId(application))
                    .build()

            }

            override fun onCameraClosed() {

            }

            override fun onCameraError(e: Exception) {

            }

            // Only the drawing helper is told about the new orientation; faceHelper keeps the
            // preview size it was built with.
            override fun onCameraConfigurationChanged(cameraID: Int, displayOrientation: Int) {
                if (drawHelper != null) {
                    drawHelper?.setCameraDisplayOrientation(displayOrientation)
                }

            }

            override fun onPreview(nv21: ByteArray, camera: Camera) {


                // The face overlay is cleared on every frame, including the frames skipped below,
                // so no stale box stays drawn.
                if (null != findViewById<FaceRectView>(R.id.face_rect_view)) {
                    findViewById<FaceRectView>(R.id.face_rect_view).clearFaceInfo()
                }
                // While an upload or server call is running, frames are dropped so that no second
                // registration can start.
                if (isUploadFace) {
                    return
                }
                // Throttle frame processing to at most one frame every 300 ms
                val cTime = System.currentTimeMillis()
                // Example: with lastTime 0 the first frame passes and sets lastTime to its time,
                // say 1000; a frame at 1200 is dropped because 200 < 300, and one at 1300 passes.
                if (cTime - lastTime >= 300 || lastTime == 0L) {
                    lastTime = cTime
                } else {
                    return
                }
                // onPreviewFrame runs detection on the NV21 bytes, so the 3D angles read next come
                // from this same frame.
                val facePreviewInfoList = faceHelper?.onPreviewFrame(nv21) ?: ArrayList()
                val face3DAngleList = ArrayList<Face3DAngle>()

                // Needs the 3D-angle feature enabled in initEngine; the code treats element 0 of
                // both lists as the same face.
                faceEngine?.getFace3DAngle(face3DAngleList)
                if(face3DAngleList.isNotEmpty() && facePreviewInfoList.isNotEmpty()){

                    // Only register a face that is roughly centered and looking straight at the camera
                    if(Math.abs( facePreviewInfoList[ 0 ].faceInfo.rect.left) < 450 && Math.abs(facePreviewInfoList[ 0
                        ].faceInfo
                            .rect.top) <= 200){

                        // Example: pitch 4 and yaw 9 pass, but yaw -12 fails because its absolute
                        // value 12 exceeds 10. The position check above it uses a strict bound on
                        // left and an inclusive bound on top.
                        if(Math.abs(face3DAngleList[ 0 ].pitch) <=5 && Math.abs(face3DAngleList[0].yaw) <=10
                            && registerStatus != REGISTER_STATUS_PROCESSING) {

                            // Registration runs on a computation thread while the camera keeps
                            // delivering frames, so the frame bytes are cloned to give the worker
                            // its own snapshot of this frame. Until it answers, registerStatus keeps
                            // later frames from starting another one.
                            registerStatus = REGISTER_STATUS_PROCESSING
                            // The face is saved under the name "driver_" plus the current track
                            // id; a missing preview size is passed as 0 by 0.
                            Flowable.just("").flatMap {
                                val facePath =
                                    FaceServer.getInstance().register(this@FaceRegisterBackupActivity, nv21.clone(), previewSize?.width ?: 0,
                                              previewSize?.height ?: 0, "driver_" + faceHelper?.currentTrackId)
                                log(this, facePath)
                                Flowable.just(facePath)

                            }.subscribeOn(Schedulers.computation())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(object : DisposableSubscriber<String?>() {
                                    // A null or empty path counts as no face found: the status is
                                    // reset so that a later frame can try again, and updateHead is
                                    // not called.
                                    override fun onNext(t: String?) {
                                        registerStatus = REGISTER_STATUS_DONE
                                        if(t.isNullOrEmpty()) //未检测到用户
                                            Toast.makeText(this@FaceRegisterBackupActivity, "未检测到人脸", Toast.LENGTH_SHORT).show()
                                        else{
                                            log(this, t)
                                            updateHead(t)
                                        }
                                    }

                                    // Resetting the status here matters, because without it
                                    // registerStatus would stay PROCESSING and every later frame
                                    // would be skipped.
                                    override fun onError(t: Throwable) {
                                        Toast.makeText(this@FaceRegisterBackupActivity, "register failed!", Toast.LENGTH_SHORT).show()
                                        registerStatus = REGISTER_STATUS_DONE
                                    }

                                    override fun onComplete() {
                                    }
                                })
                        }

                    }
                }
            }

        }
        cameraHelper = CameraHelper.Builder()
            .previewViewSize(Point(previewView.measuredWidth, previewView.measuredHeight))
            .rotation(windowManager.defaultDisplay.rotation)
            .specificCameraId(cameraID)
            .isMirror(false)
            .previewOn(previewView)
            .cameraListener(cameraListener)
            .build()
        cameraHelper?.init()
        findViewById<FrameLayout>(R.id.fl_previewView).removeAllViews()
        findViewById<FrameLayout>(R.id.fl_previewView).addView(previewView)
    }

    /**
     * This must run before initCamera's onCameraOpened callback, because FaceHelper is built with
     * the engine reference held at that moment.
     */
    private fun initEngine() {
        faceEngine = FaceEngine()


        // The engine runs in video mode with scale 16 and at most MAX_DETECT_NUM faces, and it
        // enables detection, recognition and 3D angle; if init returns null, afCode becomes -1.
        afCode = faceEngine?.init(
            this, DetectMode.ASF_DETECT_MODE_VIDEO, ConfigUtil.getFtOrient(this),
            16, MAX_DETECT_NUM,
            FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION or FaceEngine.ASF_FACE3DANGLE
        ) ?: -1

        val versionInfo = VersionInfo()
        FaceEngine.getVersion(versionInfo)


        // On failure the code only shows a toast; the camera still starts, and unInitEngine will
        // skip unInit because afCode is not MOK.
        if (afCode != ErrorInfo.MOK) {
            Toast.makeText(this, "初始化失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Holds the time of the last frame that passed the 300 ms throttle in onPreview; 0 means no
     * frame has been handled yet.
     */
    private var lastTime: Long = 0

    fun searchFace(frFace: FaceFeature, requestId: Int?) {
        Flowable.just("")
            .flatMap {
                // Runs on a computation thread; a null top match becomes an error, so onError
                // handles it instead of onNext.
                val compareResult = FaceServer.getInstance().getTopOfFaceLib(frFace)

                if (compareResult == null) {
                    Flowable.error<CompareResult>(Exception(""))
                } else {
                    Flowable.just(compareResult)
                }

            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableSubscriber<CompareResult>() {

                override fun onComplete() {

                }

                override fun onNext(t: CompareResult?) {
                    // Without a matched user name, the request is marked DONE and the face is
                    // labelled "VISITOR " plus its request id; the id is force-unwrapped, so a
                    // null id throws here.
                    if(t == null || t.userName == null){
                        requestFeatureStatusMap[ requestId ] = REGISTER_STATUS_DONE
                        if (faceHelper != null) {
                            faceHelper?.addName(requestId!!, "VISITOR " + requestId!!);
                        }
                        return
                    }

                    // The comparison is strict: 0.85 gets the stored user name, but exactly 0.8
                    // falls through to the visitor label.
                    if (t.similar > SIMILAR_THRESHOLD) {
                        if (compareResultList == null) {
                            requestFeatureStatusMap[ requestId ] = REGISTER_STATUS_DONE
                            if (faceHelper != null) {
                                faceHelper?.addName(requestId!!, "VISITOR " + requestId!!);
                            }
                            return
                        }
                        // A recognised face is left as PROCESSING rather than DONE, unlike every
                        // other branch.
                        requestFeatureStatusMap[ requestId ] = REGISTER_STATUS_PROCESSING
                        if (faceHelper != null) {
                            faceHelper?.addName(requestId!!, t.userName);
                        }


                    } else {
                        requestFeatureStatusMap[ requestId ] = REGISTER_STATUS_DONE
                        if (faceHelper != null) {
                            faceHelper?.addName(requestId!!, "VISITOR " + requestId!!);
                        }
                    }
                }

                // Covers the null match raised in flatMap as well as lookup failures; the request
                // is marked DONE so it is not left pending.
                override fun onError(t: Throwable?) {
                    requestFeatureStatusMap[ requestId ] = REGISTER_STATUS_DONE

                    Toast.makeText(this@FaceRegisterBackupActivity, "失败", Toast.LENGTH_SHORT).show()
                }

            })


    }


    private fun unInitEngine() {


        // Guarded so that a failed init is never uninitialised; afCode takes the unInit result, or
        // -1 when there is no engine.
        if (afCode == ErrorInfo.MOK) {
            afCode = faceEngine?.unInit() ?: -1

        }
    }

    /**
     * Set by updateHead and cleared again in onRequestFinish; onPreview drops frames while it is
     * true.
     */
    var isUploadFace = false

    /**
     * The dialog cannot be cancelled, so the user stays on this screen while the chained requests
     * run.
     */
    fun updateHead(path: String) {
        isUploadFace = true
        showDialog(canCancel = false)

        // The steps run in order: upload the face image, store the returned URL in registerBody,
        // then post the registration with that URL included. driverType "1" selects toMap(); every
        // other value, null included, selects toMapWithVehicle().
        Flowable.just(path).ioScheduler().flatMap { Api.uploadFile(this@FaceRegisterBackupActivity, File(it)) }.flatMap {
            // In the driver-id mode only the driver id and the uploaded URL are posted, and
            // registerBody is never touched.
            if (driverId != null) return@flatMap Api.get().post("driver/driverFaceInfoUpdate",
                mapOf("driverId" to driverId!!, "faceRecognitionUrl" to it)).ioScheduler()
            registerBody.faceRecognitionUrl = it
            log(this@FaceRegisterBackupActivity, it)
            Api.get().post(
                "driver/register",
                if (registerBody.driverType == "1") registerBody.toMap() else registerBody.toMapWithVehicle()
            ).ioScheduler()
        }.defaultScheduler().subscribe(object : RespSubscriber<JsonObject>(this@FaceRegisterBackupActivity) {
            // A successful response sets the faceisstorage flag in the default MMKV store before
            // either mode moves on to FinishRegisterActivity.
            override fun onSuccess(resp: JsonObject?, msg: String?) {
                resp as JsonObject
                MMKV.defaultMMKV().encode("faceisstorage", true)
                if (driverId != null) {
                    this@FaceRegisterBackupActivity.startActivity<FinishRegisterActivity>("code" to code)
                    finish()
                    return
                }
                // Request code 2 is not checked in onActivityResult; any child result of RESULT_OK
                // closes this screen.
                this@FaceRegisterBackupActivity.startActivityForResult<FinishRegisterActivity>(2)
            }

            override fun showToast(): Boolean {
                return true
            }


        })
    }

    /**
     * An OK result from the finish screen is passed back to this screen's caller before it closes;
     * other results leave the screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }


    /**
     * The camera is released first, so no more preview frames reach the face helper while the
     * engine is being shut down.
     */
    override fun onDestroy() {
        if (cameraHelper != null) {
            cameraHelper?.release()
            cameraHelper = null
        }
        if (faceHelper != null) {
            unInitEngine()
            // The last track id is saved, so a later FaceHelper built from ConfigUtil.getTrackId
            // continues the numbering instead of restarting it.
            ConfigUtil.setTrackId(this, faceHelper?.currentTrackId ?: 0)
            faceHelper?.release()
        } else {
            unInitEngine()

        }
        // Runs whether or not the engine or the face helper was ever created.
        FaceServer.getInstance().unInit()

        super.onDestroy()
    }

    /**
     * The flag is cleared after the base class handles the request end, which lets preview frames
     * be processed again.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        isUploadFace = false
    }

}
