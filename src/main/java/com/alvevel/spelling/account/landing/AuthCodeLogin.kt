/*
 * Exchanges an auth code for an account by posting it to the auth-code login endpoint and
 * reporting the outcome through LoginListener. login() builds the JSON body and sends it. The
 * callback reports success only when the response succeeded and its payload carries a positive
 * mid. In that case it writes the payload into the shared UserAccount singleton with saveAccount,
 * calls that singleton's saveAccount through onLoginSuccess, and then records login type 1.
 */
package com.alvevel.spelling.account.landing

import com.alvevel.spelling.api.ServerApi
import com.obvalia.account.UserAccount
import com.obvalia.network.HttpTask

import org.json.JSONException
import org.json.JSONObject

class AuthCodeLogin(
    private val authCode: String?,
    val listener: LoginListener
) {

    interface LoginListener {
        /**
         * On success errCode is 0 and errMsg null. On failure errCode and errMsg come from the
         * server response, and the bind-phone values are false and 0.
         */
        fun onLoginResult(isSuccess: Boolean, errCode: Int, errMsg: String?, needBindPhone: Boolean, forceBindPhone: Int)
    }

    fun login() {
        val js = JSONObject()
        // A failed put is only logged, so the request is still sent with the fields added before
        // it.
        try {
            js.put("h_lc", "zh-Hans-CN")
            js.put("h_src", 5)
            js.put("cate", 1)
            // With org.json a null value removes the key, so a null authCode sends a body without
            // authcode.
            js.put("authcode", authCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        ServerApi.post(
            "/base/account/authcode/login",
            js,
            object : HttpTask.TaskCallback {
                override fun onTaskFinished(task: HttpTask) {
                    if (task.response.success) {
                        val result = task.response.data
                        // Both flags default to false and 0 when the payload is null, and
                        // optBoolean and optInt give the same defaults for missing keys.
                        var needBindPhone = false
                        var forceBindPhone = 0
                        if (result != null) {
                            needBindPhone = result.optBoolean("isneedbindphone")
                            forceBindPhone = result.optInt("forcebindphone")
                        }

                        // A successful response without a positive mid is still reported as a
                        // failure, with the response's error code and message.
                        if (result != null && isValidAccount(result)) {
                            saveAccount(result)
                            onLoginSuccess()

                            UserAccount.getInstance().saveLastLoginType(1)

                            listener.onLoginResult(
                                true, 0, null,
                                needBindPhone, forceBindPhone
                            )
                        } else {
                            listener.onLoginResult(
                                false, task.response.errorCode,
                                task.response.errorMessage(), false, 0
                            )
                        }
                    } else {
                        listener.onLoginResult(
                            false, task.response.errorCode,
                            task.response.errorMessage(), false, 0
                        )
                    }
                }
            })
    }

    fun isValidAccount(response: JSONObject): Boolean {
        // A mid that is absent, non-numeric or 0 gives 0 here, so only a positive id passes.
        return response.optLong("mid") > 0
    }


    fun saveAccount(response: JSONObject) {
        val mid = response.optLong("mid")
        val password = response.optString("pw")
        val token = response.optString("token")

        val account = UserAccount.getInstance()
        account.updateAccount(false, mid, password, token)
        // The whole payload is handed on after the id, password and token are set.
        account.updateFromJson(response)
    }

    fun onLoginSuccess() {
        val account = UserAccount.getInstance()
        account.saveAccount()
    }
}
