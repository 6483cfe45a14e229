/*
 * Holds one ride order as parsed from JSON by Gson, plus a few flags the driver app sets locally.
 * Only id is a constructor parameter, so it alone drives data-class equality, hashing and copy(),
 * and copy() resets every body field to its default. The helper methods turn the riding or
 * creation time and the numeric state into display text, and toString turns the whole order back
 * into JSON.
 */
package com.calneto.wyc.driver.models

import cn.kt.baselib.utils.GsonUtils
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Calendar

/**
 * 订单
 *
 * */
data class Order(
    @SerializedName("id")
    val id: String? = ""
) : Serializable {
    /**
     * These local flags sit outside the constructor, but Gson still reads and writes them like the
     * other fields because none is marked transient.
     */
    var isSelected: Boolean = false
    var isEndTTS: Boolean = false               //是否播放过结束语音
    var payState: Int = 0                       //支付状态

    val couponMoney: Double? = 0.0              //抵扣券金额
    val cancelMoney: Double? = 0.0              //取消订单费用
    val createTime: String? = ""                //创建时间
    val orderId: String? = ""                   //订单id
    var depAddress: String? = ""               //出发地址
    var depLat: Double? = 0.0                  //出发纬度
    var depLon: Double? = 0.0                   //出发经度
    var destAddress: String? = ""               //目的地址
    var destLat: Double? = 0.0                 //目的纬度
    var destLon: Double? = 0.0                  //目的经度
    val isDepPoint: Int? = 0                    //是否有起点
    val isDestPoint: Int? = 0                   //是否有终点
    val isEvaluate: Int? = 0                    //是否评价
    val linkman: String? = ""                   //联系人
    val linkphone: String? = ""                 //联系人电话
    val endTravelTime: String? = ""             //结束行程时间
    var money: Double? = 0.0                   //结束金额
    val driverId: String? = ""                  //司机id
    var userId: String? = ""                    //乘客id
    var easemobId: String? = ""                 //乘客环信id
    val nickName: String? = ""                  //昵称
    val gender: String? = ""                    //性别
    var secretPhone: String? = ""               //虚拟号码
    val phone: String? = ""                     //电话
    var avatar: String? = ""                    //头像
    var orderNo: String? = ""               //订单编号
    val mark: String? = ""                      //备注
    val payMoney: Double? = 0.0                 //支付金额
    var payType: Int? = 0                       //支付方式
    var ridingNum: String? = ""                 //乘车人数
    var ridingTime: String? = ""                //乘车时间
    var waitTimeDriver: String? = ""               //司机拨打乘客电话的时间
    val ridingTimeLate: String? = ""            //预约迟到补偿金额
    val serviceName: String? = ""               //服务名
    val serviceLineId: String? = ""             //路线id
    val serviceTypeId: String? = ""             //服务id
    val orderCount: String? = ""                //订单数
    val orderKm: Double? = 0.0                  //订单公里数
    val startFee: Double? = 0.0                 //起步金额
    val orderFee: Double? = 0.0                 //订单基础费用
    val orderLongFee: Double? = 0.0             //订单超长费用
    val orderLongKm: Double? = 0.0              //订单超长公里数
    val orderNightKmFee: Double? = 0.0          //订单夜间公里费用
    val orderNightTimeFee: Double? = 0.0        //订单夜间时间费用
    val orderTimeFee: Double? = 0.0             //订单行驶时间费用
    /**
     * The minute counts are strings defaulting to "0", while the matching fees are doubles.
     */
    val orderTimeMin: String? = "0"              //订单行驶分钟数
    val orderWaitFee: Double? = 0.0             //订单等待时间费用
    val orderWaitMin: String? = "0"                //订单等待分钟数
    val reason: String? = ""                    //取消订单原因字符串
    val reasonMark: String? = ""                //取消订单备注
    var state: Int? = 0                         //订单状态
    var isAppointmentOrder: Int? = 0

    var areaNo: String = ""                    //划分区域id
    var depCityName: String = ""              //出发地所在城市name
    var destCityName: String = ""             //目标地点所在城市name
    var fid: String = ""                      //城市Id
    var thisLineId: String = ""               //服务线路id

    /**
     * 时间格式
     */
    fun parseTime(): String {
        // Uses ridingTime when it is set and non-empty. A null or empty ridingTime falls back to
        // createTime, and both are parsed with the same minute-precision pattern.
        val tempTime = if (ridingTime == null || !(ridingTime!!.isNotEmpty())) {
            createTime.parserTime("yyyy-MM-dd HH:mm")
        } else {
            ridingTime.parserTime("yyyy-MM-dd HH:mm")
        }
        val c = Calendar.getInstance()
        val current = c.timeInMillis
        val day = c.get(Calendar.DAY_OF_MONTH)
        // Setting the day to day + 1 relies on Calendar's lenient rollover, so the 31st of a
        // 31-day month becomes the 1st of the next month. The following add moves one more day.
        // All three instants keep the current clock time, which does no harm because only their
        // date part is compared.
        c.set(Calendar.DAY_OF_MONTH, day + 1)
        val next = c.timeInMillis
        c.add(Calendar.DAY_OF_MONTH, 1)
        val afterNext = c.timeInMillis
        val d = tempTime.toTime("yyyy-MM-dd")
        // Days are matched through their yyyy-MM-dd strings, so the hour plays no part. A trip at
        // 23:50 tomorrow gets the tomorrow prefix plus month, day and time. A trip three days out
        // or in the past shows the full date and time.
        return when (d) {
            current.toTime("yyyy-MM-dd") -> "今天 ${tempTime.toTime("MM月dd日 HH:mm")}"
            next.toTime("yyyy-MM-dd") -> "明天 ${tempTime.toTime("MM月dd日 HH:mm")}"
            afterNext.toTime("yyyy-MM-dd") -> "后天 ${tempTime.toTime("MM月dd日 HH:mm")}"
            else -> tempTime.toTime("yyyy-MM-dd HH:mm")
        }
    }

    /**
     * 状态格式
     */
    fun stateStr(): String {
        // Several codes share a label: 0 and 2, 3 and 4, 5 and 6, and 20 to 22. Code 1, a null
        // state and any other value return an empty string.
        return when (state) {
            0 -> "等待应答"
            2 -> "等待应答"
            3 -> "去接乘客"
            4 -> "去接乘客"
            5 -> "等候乘客"
            6 -> "等候乘客"
            7 -> "服务中"
            8 -> "乘客待付款"
            9 -> "已完成"
            20 -> "已取消"
            21 -> "已取消"
            22 -> "已取消"
            else -> ""
        }
    }

    /**
     * 行程状态
     */
    fun tripStateStr(): String {
        // This reads the same state field with its own mapping, so state 3 gives the start-trip
        // label here but the going-to-pick-up label in stateStr. Any state outside 1 to 4 gives an
        // empty string.
        return when (state) {
            1 -> "派单完成"
            2 -> "司机已经出发"
            3 -> "开始行程"
            4 -> "已完成"
            else -> ""
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is Order) {
            // Orders with the same id are equal whatever their other fields hold, and two orders
            // with null ids are also equal.
            id == other.id
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, which stays consistent with equals.
        return id.hashCode()
    }


    override fun toString(): String {
        // The result is the JSON of the full order, including the local flags.
        return GsonUtils.GsonString(this)
    }
}
