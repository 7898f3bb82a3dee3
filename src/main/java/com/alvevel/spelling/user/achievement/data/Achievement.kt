/*
 * Holds an achievement's receive status as one of two coded enum values.
 */
package com.alvevel.spelling.user.achievement.data

class Achievement {
    /**
     * Reading this lateinit property before this class assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var status: ReceiveStatus
        private set

    /**
     * 领取状态
     * 1：已领取，0：未领取
     */
    enum class ReceiveStatus(private var code: Int) {
        Unreceived(0), Received(1);

        companion object
    }

    companion object
}
