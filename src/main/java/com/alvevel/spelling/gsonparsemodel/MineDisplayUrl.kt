/*
 * Holds a set of nullable URL strings, each defaulting to null so any may be absent; the last two
 * cannot be reassigned.
 */
package com.alvevel.spelling.gsonparsemodel

class MineDisplayUrl(
    var distributionurl: String? = null,
    var teacherurl: String? = null,
    var refunddescurl: String? = null,
    var addressurl: String? = null,
    var giftorderurl: String? = null,
    var helpurl: String? = null,
    var refundrecordurl: String? = null,
    var studyreminderurl: String? = null,
    val bindwechaturl: String? = null,
    // 我的优惠券
    val couponentryurl: String? = null,
)
