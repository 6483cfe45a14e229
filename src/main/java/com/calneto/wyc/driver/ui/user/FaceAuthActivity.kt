/*
 * Logs a driver in by face, with a button that switches to password login instead. Once camera and
 * phone-state permissions are granted, it activates the face SDK, initializes the face library and
 * a video-mode engine, and then opens the front camera into a new TextureView. Each preview frame
 * goes through FaceHelper for tracking, and feature extraction is requested for any track that has
 * no status yet or whose status is 2. The extracted feature is then searched against the face
 * library on a computation thread. requestFeatureStatusMap, keyed by track id, holds 0 while a
 * request is pending, 1 after a match and 2 to allow a retry; a match above the threshold records
 * the login time, opens MainActivity and finishes.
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
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.VersionInfo
import com.arcsoft.face.enums.DetectMode
import com.calneto.wyc.driver.R
import com.calneto.wyc.driver.faceserver.CompareResult
import com.calneto.wyc.driver.faceserver.FaceServer
import com.calneto.wyc.driver.models.DrawInfo
import com.calneto.wyc.driver.ui.MainActivity
import com.calneto.wyc.driver.utils.ConfigUtil
import com.calneto.wyc.driver.utils.DrawHelper
import com.calneto.wyc.driver.utils.camera.CameraHelper
import com.calneto.wyc.driver.utils.camera.CameraListener
import com.calneto.wyc.driver.utils.face.FaceHelper
import com.calneto.wyc.driver.utils.face.FaceListener
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

import java.util.concurrent.ConcurrentHashMap

import kotlinx.android.synthetic.main.activity_face_auth.*

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class FaceAuthActivity: TitleActivity(){

    /**
     * Created in initEngine; it stays null until activation succeeds.
     */
    private var faceEngine: FaceEngine? = null
    /**
     * 最大检测数量
     */
    private val MAX_DETECT_NUM = 1
    private val WAIT_LIVENESS_INTERVAL = 50

    /**
     * 请求特征提取的人脸集合
     */
    private val requestFeatureStatusMap = ConcurrentHashMap<Int?, Int>()
    /**
     * afCode:识别引擎返回码
     */
    private var afCode = -1

    /**
     * Set when the camera opens; while it is null, onPreview requests no features.
     */
    private var previewSize: Camera.Size? = null
    private var drawHelper: DrawHelper? = null
    private var cameraHelper: CameraHelper? = null
    private var faceHelper: FaceHelper? = null

    /**
     * A match must be strictly above this value, so a similarity of exactly 0.85 counts as a miss
     * and sets the track's status to 2.
     */
    private val SIMILAR_THRESHOLD = 0.85f

    private var REGISTER_STATUS_READY = 0
    private val REGISTER_STATUS_PROCESSING = 1
    private val REGISTER_STATUS_DONE = 2

    private var registerStatus = REGISTER_STATUS_DONE

    private var compareResultList = ArrayList<CompareResult>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_auth)
        setTitle("认证登录")
        tv_left.invisible()
        tv_right.text="密码登录"
        // Opens LoginActivity with request code 2 and the extra type=1, then finishes this screen
        // straight away.
        tv_right.setOnClickListener { startActivityForResult<LoginActivity>(2, "type" to 1);finish(); }
        // Keeps the display on while the user holds still in front of the camera.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //request permission
        RxPermissions(this)
            .request(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE
            )
            .subscribe {
                // RxPermissions emits true only when every requested permission is granted; a
                // single denial closes the screen.
                if (it) {
                    activeFace()
                } else {
                    Toast.makeText(this, "请先开启运行必须的权限", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }.bind(this)

        // This is the only retry path: tapping the error text after an activation or engine-init
        // failure hides it and starts over from activation.
        tv_error_msg.setOnClickListener {
            tv_error_msg.gone()
            activeFace()
        }
        tv_error_msg.gone()
    }

    private fun activeFace() {
        Flowable.just("")
            .ioScheduler()
            .flatMap {
                //可根据企业申请的id和sdkkey激活
                val active = FaceEngine.active(this, "YOUR_APP_ID", "YOUR_SDK_KEY")
                Flowable.just(active)
            }
            .defaultScheduler()
            .subscribe {
                // A fresh activation and an earlier activation take the same path, library init
                // and then engine init; any other code shows a tap-to-retry message.
                if (it == ErrorInfo.MOK){
                    log("激活成功")
                    FaceServer.getInstance().init(this)
                    initEngine()
                } else if (it==ErrorInfo.MERR_ASF_ALREADY_ACTIVATED){
                    log("已经激活")
                    FaceServer.getInstance().init(this)
                    initEngine()
                } else {
                    log("激活失败$it")
                    tv_error_msg.visible()
                    tv_error_msg.text = "人脸识别激活失败，点击重试"
                }
            }.bind(this)
    }

    /**
     * Builds the preview view and both listeners, then hands the view to CameraHelper; the
     * listeners fill in previewSize, drawHelper and faceHelper once the camera opens.
     */
    private fun initCamera() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        //相机预览显示的控件，可为SurfaceView或TextureView
        val previewView = TextureView(this)
        previewView.layoutParams = FrameLayout.LayoutParams(matchParent, matchParent)
        val faceListener: FaceListener = object : FaceListener {
            override fun onFail(e: Exception?) {
                e?.printStackTrace()
            }
            // A null feature sets the track's status to 2, so the next frame that contains that
            // track requests extraction again.
            override fun onFaceFeatureInfoGet(faceFeature: FaceFeature?, requestId: Int?) {
                //FR成功
                if (faceFeature != null) {
                    searchFace(faceFeature, requestId)
                } else {
                    requestFeatureStatusMap[requestId] = 2
                }
            }
        }
        val cameraListener: CameraListener = object : CameraListener {
            override fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean) {
                previewSize = camera.parameters.previewSize
                drawHelper = DrawHelper(
                    previewSize?.width ?: 0,
                    previewSize?.height ?: 0,
                    previewView.width,
                    previewView.height,
                    displayOrientation,
                    cameraId,
                    isMirror
                )

                // FaceHelper exists only after the camera opens. Until then, onPreview falls back
                // to an empty list and does nothing, and the starting track id is restored from
                // ConfigUtil.
                faceHelper = FaceHelper.Builder()
                    .faceEngine(faceEngine)
                    .frThreadNum(MAX_DETECT_NUM)
                    .previewSize(previewSize)
                    .faceListener(faceListener)
                    .currentTrackId(ConfigUtil.getTrackId(application))
                    .build()
            }
            override fun onPreview(nv21: ByteArray, camera: Camera) {
                if (face_rect_view != null) {
                    face_rect_view.clearFaceInfo()
                }
                val facePreviewInfoList = faceHelper?.onPreviewFrame(nv21) ?: ArrayList()
                if (facePreviewInfoList != null && face_rect_view != null && drawHelper != null) {
                    val drawInfoList: MutableList<DrawInfo> = ArrayList()
                    for (i in facePreviewInfoList.indices) {
                        // The label is the name FaceHelper holds for the track, or the track id as
                        // text when it has none.
                        val name = faceHelper?.getName(facePreviewInfoList[i].trackId);

                        drawInfoList.add(
                            DrawInfo(
                                facePreviewInfoList[i].faceInfo.rect,
                                -1,
                                0,
                                -1,
                                name ?: facePreviewInfoList[i].trackId.toString()
                            )
                        )
                    }
                }

                if (facePreviewInfoList != null && facePreviewInfoList.size > 0 && previewSize != null) {
                    for (i in facePreviewInfoList.indices) {
                        // A new track (null status) or a failed one (2) is set to 0 before the
                        // request, so later frames skip it while extraction is pending; a track at
                        // 1 is never requested again. Example: track 5 appears, null becomes 0,
                        // there is no match, it becomes 2, and the next frame requests again.
                        if (requestFeatureStatusMap[facePreviewInfoList[i].trackId] == null || requestFeatureStatusMap[facePreviewInfoList[i].trackId] == 2) {
                            requestFeatureStatusMap[facePreviewInfoList[i].trackId] = 0
                            faceHelper?.requestFaceFeature(
                                nv21,
                                facePreviewInfoList[i].faceInfo,
                                previewSize?.width ?: 0,
                                previewSize?.height ?: 0,
                                FaceEngine.CP_PAF_NV21,
                                facePreviewInfoList[i].trackId
                            )
                        }
                    }
                }
            }
            override fun onCameraClosed() {}
            override fun onCameraError(e: Exception) {
                e.printStackTrace()
            }

            // Forwards a display rotation change to DrawHelper so face rectangles follow the new
            // orientation.
            override fun onCameraConfigurationChanged(cameraID: Int, displayOrientation: Int) {
                if (drawHelper != null) {
                    drawHelper?.setCameraDisplayOrientation(displayOrientation)
                };
            }
        }

        // Uses the front camera (cameraID) without mirroring, with the current display rotation.
        cameraHelper = CameraHelper.Builder()
            .previewViewSize(Point(previewView.measuredWidth, previewView.measuredHeight))
            .rotation(windowManager.defaultDisplay.rotation)
            .specificCameraId(cameraID)
            .isMirror(false)
            .previewOn(previewView)
            .cameraListener(cameraListener)
            .build()
        cameraHelper?.init()

        // Clears any earlier preview, so a retry that reaches initCamera again does not stack a
        // second TextureView.
        fl_previewView.removeAllViews()
        fl_previewView.addView(previewView)
    }

    private fun initEngine() {
        faceEngine = FaceEngine()
        // If faceEngine is somehow null, afCode becomes -1 and is treated as a failure below.
        afCode = faceEngine?.init(this, DetectMode.ASF_DETECT_MODE_VIDEO, ConfigUtil.getFtOrient(this),
                16, MAX_DETECT_NUM, 37)?:-1
        val versionInfo = VersionInfo()
        FaceEngine.getVersion(versionInfo)

        // On failure the camera is never opened; afCode stays non-MOK, so unInitEngine will not
        // call unInit.
        if (afCode != ErrorInfo.MOK) {
            Toast.makeText(this,"初始化失败",Toast.LENGTH_SHORT).show()
            tv_error_msg.visible()
            tv_error_msg.text = "人脸识别初始化失败，点击重试"
            return
        }
        initCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful result for request code 2, which is the password-login request, also closes
        // this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            finish()
        }
    }

    /**
     * 人脸识别
     */
    private fun searchFace(frFace: FaceFeature, requestId: Int?) {
        // The library lookup runs on a computation thread and its result comes back on the main
        // thread. A null best match is turned into an error, so onError sets the track to 2 for a
        // retry.
        Flowable.just("")
            .flatMap {
                val topOfFaceLib = FaceServer.getInstance().getTopOfFaceLib(frFace)
                if (topOfFaceLib==null){
                    Flowable.error<CompareResult>(Exception(""))
                } else {
                    Flowable.just(topOfFaceLib)
                }
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableSubscriber<CompareResult?>() {
                override fun onNext(compareResult: CompareResult?) = onCompareResult(compareResult, requestId)
                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    requestFeatureStatusMap[requestId] = 2
                }
                override fun onComplete() {}
            })
    }

    /**
     * The compare result of one tracked face: a named match above SIMILAR_THRESHOLD logs in.
     */
    fun onCompareResult(compareResult: CompareResult?, requestId: Int?) {
        // Having no result, or a result without a user name, counts as a miss, and the track is
        // re-requested on a later frame.
        if (compareResult == null || compareResult.userName == null) {
            requestFeatureStatusMap[requestId] = 2
            return
        }
        if (compareResult.similar>SIMILAR_THRESHOLD){
            if (compareResultList==null){
                requestFeatureStatusMap[requestId] = 2
                return
            } else {
                requestFeatureStatusMap[requestId] = 1
                // isFaceAuth makes sure that only the first matching track logs in; another track
                // matching before finish() takes effect does not launch MainActivity twice. The
                // login time is stored in MMKV as epoch milliseconds under login_Date.
                if (!isFaceAuth){
                    //人脸登录
                    isFaceAuth = true
                    MMKV.defaultMMKV().encode("login_Date",System.currentTimeMillis())
                    this@FaceAuthActivity.startActivity<MainActivity>()
                    finish()
                }
            }
        } else {
            // A similarity at or below the threshold marks the track for another attempt rather
            // than stopping it.
            requestFeatureStatusMap[requestId] = 2
            return
        }
    }

    /**
     * Calls unInit only if init succeeded; afCode then takes unInit's return code, or -1 when
     * there is no engine.
     */
    private fun unInitEngine() {
        if (afCode == ErrorInfo.MOK) {
            afCode = faceEngine?.unInit() ?: -1
        }
    }

    private var cameraID = Camera.CameraInfo.CAMERA_FACING_FRONT
    /**
     * Set once, by the first accepted match in onCompareResult.
     */
    private var isFaceAuth = false

    override fun onDestroy() {
        // The camera is released before the engine is torn down, and the field is cleared
        // afterwards.
        if (cameraHelper != null) {
            cameraHelper?.release()
            cameraHelper = null
        }
        if (faceHelper != null) {
            unInitEngine()
            // Saves FaceHelper's current track id, which the next FaceHelper reads back through
            // ConfigUtil.getTrackId, so track ids carry on from where this session ended.
            ConfigUtil.setTrackId(this, faceHelper?.currentTrackId ?: 0)
            faceHelper?.release()
        } else {
            unInitEngine()
        }
        // The face library is un-initialized on every destroy, including when activation never
        // succeeded.
        FaceServer.getInstance().unInit()
        super.onDestroy()
    }
}
