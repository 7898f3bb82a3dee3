/*
 * Status holder where unlockAllTV reads true only when unlockstatus is 1, so the default 0 gives
 * false.
 */
package com.alvevel.spelling.gsonparsemodel

data class UnlockStatus(var unlockstatus: Int = 0) {
    // 是否解锁成功
    var unlockAllTV: Boolean = false
        get() = unlockstatus == 1
        set(value) {
            field = value
        }
}
