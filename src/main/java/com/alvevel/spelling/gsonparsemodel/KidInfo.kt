/*
 * Holds a child's profile fields, reading birth from the JSON key childbirth or birth, and derives
 * display text for birth date and sex.
 */
package com.alvevel.spelling.gsonparsemodel

import android.graphics.Bitmap

import com.google.gson.annotations.SerializedName
import com.obvalia.utils.TimeUtils

data class KidInfo(
        var name: String? = null,
        var age: String? = null,
        @SerializedName(value = "childbirth", alternate = ["birth"])
        var birth: Long? = null,
        var avatar: String? = null,
        // 0 男  1 女
        var sex : Int? = null
) {

        /**
         * 记录修改的数据字段名称
         */
        var modifyFieldName: String? = null
        var avatarBitmap : Bitmap? = null

        /**
         * The getter ignores the stored field: birth is treated as seconds and multiplied by 1000
         * for milliseconds, and null or 0 gives an empty string.
         */
        var childBirthString:String? = null
        get() {
            return if (birth == null || birth == 0L){
                ""
            }else{
                TimeUtils.formatYmd(birth!!*1000, "-")
            }
        }

        /**
         * The getter ignores the stored field: 0 gives 男生, 1 gives 女生, and null or any other value
         * gives an empty string.
         */
        var sexString:String? = null
        get() {
                 return when(sex){
                         0 ->{
                                 "男生"
                         }
                         1 ->{
                                 "女生"
                         }
                         else -> {
                                 ""
                         }
                 }
        }


}
