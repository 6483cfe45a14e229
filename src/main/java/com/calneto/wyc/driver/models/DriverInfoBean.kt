/*
 * Holds a driver's registration profile as Serializable string fields, all defaulting to empty.
 * isData checks the required fields in a fixed order and returns the prompt for the first missing
 * one. It returns an empty string only when every checked field is filled.
 */
package com.calneto.wyc.driver.models

import java.io.Serializable

class DriverInfoBean : Serializable {



    /**? 司机id*/
    var driverId: String = ""

    /**? 司机名字*/
    var driverName: String = ""

    /** 性别*/
    var gender: String = ""

    /**身份证号*/
    var idCard: String = ""

    /**联系地址*/
    var driverContactAddress: String = ""

    /**头像*/
    var avatar: String = ""

    /**? 公司*/
    var companyId: String = ""

    /**? 城市*/
    var cityId: String = ""

    /**? 合同公司*/
    var contractCompany: String = ""

    /**? 合同开始*/
    var contractOn: String = ""

    /**? 合同结束*/
    var contractOff: String = ""

    /**? 司机服务类型*/
    var serviceModuleIds: String = ""

    /**? 司机类型*/
    var driverType: String = ""

    /**资格证图片*/
    var certificateImg: String = ""

    /**? 网约车资格证初次领取日期*/
    var getNetworkCarProofDate: String = ""

    /**? 网约车资格证发证日期*/
    var networkCarIssueDate: String = ""

    /**? 网约车资格证有效期至*/
    var networkCarProofOff: String = ""

    /**? 网约车资格证有效期起始*/
    var networkCarProofOn: String = ""

    /**? 驾驶证初领时间*/
    var getDriverLincenseDate: String = ""

    /**? 驾驶证有效期至*/
    var driverLicenseOff: String = ""

    /**? 驾驶证有效期起始*/
    var driverLicenseOn: String = ""

    /**驾驶证号*/
    var licenseId: String = ""


    /**
     * Checked in isData after licenseId; empty means no driver photo has been uploaded.
     */
    var photoId: String = ""


    /**
     * Issuing organisation of the ride-hailing driver certificate; isData requires it.
     */
    var networkCarIssueOrganization: String = ""

    /**? 网络预约出租汽车驾驶员证号*/
    var certificateNo: String = ""

    /**? 报备日期*/
    var registerDate: String = ""

    /**
     * Callers test the result for emptiness: non-empty means a prompt to show. For example, a bean
     * whose only empty field is avatar returns the upload-avatar prompt.
     */
    fun isData(): String {
        // A driverId of "-1" counts as unregistered, the same as an empty one.
        if ("-1" == driverId || driverId.isEmpty()) {
            return "未注册司机账号"
        }

        // Only emptiness is tested, so a value of spaces passes this and every later check.
        if (driverName.isEmpty()) {
            return "请输入司机姓名"
        }

        if (gender.isEmpty()) {
            return "请输入性别"
        }

        if (idCard.isEmpty()) {
            return "请输入身份证号"
        }

        if (driverContactAddress.isEmpty()) {
            return "请输入驾驶员通讯地址"
        }

        if (avatar.isEmpty()) {
            return "请上传头像"
        }

        if (companyId.isEmpty()) {
            return "请选择公司"
        }

        if (contractOn.isEmpty()) {
            return "请选择合同有效期起"
        }

        if (contractOff.isEmpty()) {
            return "请选择合同有效期止"
        }

        if (serviceModuleIds.isEmpty()) {
            return "请输入司机服务类型IDS"
        }

        if (driverType.isEmpty()) {
            return "请选择司机类型"
        }

        if (certificateImg.isEmpty()) {
            return "请上传资格证图片"
        }

        if (getNetworkCarProofDate.isEmpty()) {
            return "请选择初次领取资格证日期"
        }

        if (networkCarIssueDate.isEmpty()) {
            return "请选择资格证发证日期"
        }

        if (networkCarProofOff.isEmpty()) {
            return "请选择资格证有效截止日期"
        }

        if (networkCarProofOn.isEmpty()) {
            return "请选择资格证有效起始日期"
        }

        if (getDriverLincenseDate.isEmpty()) {
            return "请选择初次领取驾驶证日期"
        }

        if (driverLicenseOff.isEmpty()) {
            return "请选择驾驶证有效期限至"
        }

        if (driverLicenseOn.isEmpty()) {
            return "请选择驾驶证有效期限起"
        }

        if (licenseId.isEmpty()) {
            return "请输入驾驶证id"
        }

        if (photoId.isEmpty()) {
            return "请上传驾驶员照片"
        }

        if (networkCarIssueOrganization.isEmpty()) {
            return "请输入网络预约出租汽车驾驶员证发证机构"
        }

        if (certificateNo.isEmpty()) {
            return "请输入网络预约出租汽车驾驶员资格证号"
        }

        if (registerDate.isEmpty()) {
            return "请选择报备日期"
        }

        // cityId is checked last, so a missing city is reported only once every other required
        // field is set.
        if (cityId.isEmpty()) {
            return "请选择城市"
        }
        // contractCompany is not among the checks, so it may stay empty.
        return ""
    }
}
