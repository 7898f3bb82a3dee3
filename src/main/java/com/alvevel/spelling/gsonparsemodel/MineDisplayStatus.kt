/*
 * Holds integer visibility codes for a set of entries, where the comments give 0 as hidden and 1
 * as shown, and derives one Show Boolean per code. Each Show getter reads its code on every
 * access, so a change to a var code shows at once. Codes default to 0 when left out of the
 * constructor, so those entries start hidden.
 */
package com.alvevel.spelling.gsonparsemodel

class MineDisplayStatus(var teacherstatus: Int? = 0,// 教师入口:0：隐藏； 1：显示
                        var distributionstatus: Int? = 0,// 分销入口 0：隐藏； 1：显示
                        var refunddescstatus: Int? = 0, // 退款说明 0：隐藏； 1：显示
                        var refundrecordstatus: Int? = 0, // 退款记录 0：隐藏； 1：显示
                        var studyreminderstatus: Int? = 0, // 作业提醒设置 0：隐藏； 1：显示
                        var helpdescstatus: Int? = 0, // 帮助指引 0：隐藏； 1：显示
                        val addressstatus: Int? = 0, // 地址管理 0：隐藏； 1：显示
                        val giftorderstatus: Int? = 0, //  共读订单 0：隐藏； 1：显示
                        val bindwechatstatus: Int? = 0, // 微信绑定 0：隐藏； 1：显示
                        val couponentrystatus: Int? = 0, // 代金券 0：隐藏； 1：显示
                        ) {
     /**
      * An entry is shown unless its code is exactly 0, so null and values such as 2 both show. The
      * same rule holds for every Show property below, and none of them returns null despite the
      * Boolean? type.
      */
     val teacherstatusShow:Boolean?
     get() {
         return teacherstatus == null || teacherstatus != 0
     }
    val distributionstatusShow:Boolean?
    get() {
        return distributionstatus == null || distributionstatus != 0
    }

    val bindwechatstatusShow:Boolean?
    get() {
        return bindwechatstatus == null || bindwechatstatus != 0
    }

    val refundDescStatusShow:Boolean?
        get() {
            return refunddescstatus == null || refunddescstatus != 0
        }

    val refundrecordstatusShow:Boolean?
        get() {
            return refundrecordstatus == null || refundrecordstatus != 0
        }

    val studyreminderstatusShow:Boolean?
    get() {
        return studyreminderstatus == null || studyreminderstatus != 0
    }

    val helpdescstatusShow:Boolean?
        get() {
            return helpdescstatus == null || helpdescstatus != 0
        }


    val couponentrystatusShow:Boolean?
        get() {
            return couponentrystatus == null || couponentrystatus != 0
        }


    /**
     * addressstatus, giftorderstatus, bindwechatstatus and couponentrystatus are val, so their
     * Show values stay fixed for an instance.
     */
    val addressstatusShow:Boolean?
        get() {
            return addressstatus == null || addressstatus != 0
        }

    val giftorderstatusShow:Boolean?
        get() {
            return giftorderstatus == null || giftorderstatus != 0
        }


}
