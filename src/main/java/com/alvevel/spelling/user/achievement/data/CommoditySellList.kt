package com.alvevel.spelling.user.achievement.data

import android.support.v4.d.f
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip
import com.alvevel.spelling.util.request.ApiRequest
import com.obvalia.image.UserInfo
import org.json.JSONObject

class CommoditySellList : ApiRequest {

    private var commodityId: Long = 0

    private val usersById = f<UserInfo>()

    private val vipInfosById = f<ShellPaperVip>()

    private var limit = 0

    /**
     * Private so every request carries a commodity id.
     */
    private constructor()

    constructor(commodityId: Long) : this() {
        this.commodityId = commodityId
    }

    override fun parse(json: JSONObject?): Any? {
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

    override fun addParams(jsonObject: JSONObject?) {
        super.addParams(jsonObject)

        jsonObject?.put("commodityid", commodityId)
        // A zero or negative value leaves limit out of the request.
        if (this.limit > 0) {
            jsonObject?.put("limit", this.limit)
        }
    }

    fun setLimit(limit: Int) {
        this.limit = limit
    }

    override fun parseData(json: JSONObject?) {
        json?.run {
            val users = optJSONArray("users")
            users?.run {
                // Users with id 0 are dropped before being stored.
                val listUsers = (0 until length()).map { UserInfo().parseJson(users.optJSONObject(it)) }
                        .filter { it.id != 0L }

                for (user in listUsers) {
                    usersById.b(user.id, user)
                }

                // vipinfos is read only when the users array is present.
                val vips = json.optJSONArray("vipinfos")
                vips?.run {
                    val listVips = (0 until length()).map {
                        // Entries with uid 0 are dropped.
                        ShellPaperVip().parse(vips.optJSONObject(it))
                    }.filter { it.uid != 0L }

                    for (vip in listVips) {
                        vipInfosById.b(vip.uid, vip)
                    }
                }
            }
        }
    }

    /**
     * Finds only users stored by parseData; id 0 is never stored.
     */
    fun findUser(userId: Long): UserInfo? {
        return usersById.a(userId)
    }
}
