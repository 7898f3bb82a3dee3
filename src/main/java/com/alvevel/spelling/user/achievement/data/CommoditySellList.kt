/*
 * Requests the sales records of one commodity. fillRequestParams adds the commodity id and an
 * optional limit to the base parameters, and each returned item is parsed into its own
 * BoughtRecord. parseExtra indexes the response's users and VIP infos by user id, and findUser
 * answers from that index, so it returns users only after parseExtra has run.
 */
package com.alvevel.spelling.user.achievement.data

import android.support.v4.util.LongSparseArray
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip
import com.alvevel.spelling.util.request.ApiRequest
import com.obvalia.image.UserInfo
import org.json.JSONObject

class CommoditySellList : ApiRequest<BoughtRecord> {

    private var commodityId: Long = 0

    private val usersById = LongSparseArray<UserInfo>()

    private val vipInfosById = LongSparseArray<ShellPaperVip>()

    private var limit = 0

    /**
     * Private, so every instance is built with a commodity id.
     */
    private constructor()

    constructor(commodityId: Long) : this() {
        this.commodityId = commodityId
    }

    override fun parseItem(json: JSONObject?): BoughtRecord {
        return parseResult(json)
    }

    protected fun parseResult(json: JSONObject?): BoughtRecord {
        val record = BoughtRecord()
        record.parse(json)
        return record
    }

    override fun getApiPath(): String {
        return "/wechat/wechatcourse/honor/commodity/sell/list"
    }

    override fun fillRequestParams(jsonObject: JSONObject?) {
        // Base parameters are filled first, then these keys are added to the same object.
        super.fillRequestParams(jsonObject)

        jsonObject?.put("commodityid", commodityId)
        // A limit of 0 or below leaves the key out, and 0 is also the value when setLimit is never
        // called.
        if (this.limit > 0) {
            jsonObject?.put("limit", this.limit)
        }
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    override fun parseExtra(json: JSONObject?) {
        json?.run {
            val users = optJSONArray("users")
            users?.run {
                // Users whose parsed id is 0 are dropped, and a repeated id replaces the earlier
                // entry in usersById.
                val listUsers = (0 until length()).map { UserInfo().parseJson(users.optJSONObject(it)) }
                        .filter { it.id != 0L }

                for (user in listUsers) {
                    usersById.put(user.id, user)
                }

                // VIP infos are read only inside the users branch, so they are parsed only when a
                // users array is present; json is named so the lookup runs on the response object
                // rather than the users array.
                val vips = json.optJSONArray("vipinfos")
                vips?.run {
                    val listVips = (0 until length()).map {
                        // Entries with uid 0 are skipped, and a later entry with the same uid
                        // overwrites the earlier one.
                        ShellPaperVip().parse(vips.optJSONObject(it))
                    }.filter { it.uid != 0L }

                    for (vip in listVips) {
                        vipInfosById.put(vip.uid, vip)
                    }
                }
            }
        }
    }

    /**
     * Returns null for any id that parseExtra has not stored, including dropped id-0 entries.
     */
    fun findUser(userId: Long): UserInfo? {
        return usersById.get(userId)
    }
}
