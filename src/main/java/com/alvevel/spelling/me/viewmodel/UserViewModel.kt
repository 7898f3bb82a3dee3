/*
 * Merges two repositories into the state for the profile page. loadData first requests a course
 * id. On success it gives that id to both repositories and starts their loads. The header state is
 * the head repository's own LiveData. The entry list is rebuilt in the init block each time the
 * course repository's display pair changes. On failure the list and header are set to null,
 * loading is set to Options(false), and the message goes to toastLiveData, which the fragment
 * shows as a toast.
 */
package com.alvevel.spelling.me.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.text.TextUtils
import com.alvevel.spelling.R
import com.alvevel.spelling.gsonparsemodel.MineHeadModel
import com.alvevel.spelling.me.entry.MineEntry
import com.alvevel.spelling.me.viewmodel2.MineCourseViewModel
import com.alvevel.spelling.me.viewmodel2.MineHeadViewModel
import com.alvevel.spelling.network.request.JsonCallback
import com.alvevel.spelling.network.request.NetworkApi
import com.alvevel.spelling.options.Options
import org.json.JSONObject

class UserViewModel(val mineHeadRepository: MineHeadViewModel, val enterBtnsRepository: MineCourseViewModel) : ViewModel() {

    /**
     * This is the repository's headState object, not a copy, so setting it to null in onFailure
     * also clears the repository's state.
     */
    val headLiveData: MutableLiveData<MineHeadModel> = mineHeadRepository.headState
    val listLiveData = MutableLiveData<List<MineEntry>>()
    val loadingLiveData = MutableLiveData<Options>()
    val toastLiveData = MutableLiveData<String>()

    init {
        // Registered once at construction with observeForever, so it runs for every display pair
        // without a lifecycle owner. A null pair sends a null list, which the fragment treats as
        // "keep the current rows".
        enterBtnsRepository.displayState.observeForever { pair ->
            if (pair == null) {
                listLiveData.value = null
            } else {
                val (displayStatus, displayUrl) = pair
                // Entries are checked in a fixed order, and rows appear in that order. Hidden
                // entries are skipped without leaving a gap.
                val list = mutableListOf<MineEntry>()
                addItemIfVisible(list, MineEntry(
                    "推荐好友",
                    displayStatus?.distributionstatusShow,
                    displayUrl?.distributionurl,
                    R.drawable.icon_mine_recommend,
                    "推荐好友"))
                addItemIfVisible(list, MineEntry(
                    "绑定微信",
                    displayStatus?.bindwechatstatusShow,
                    displayUrl?.bindwechaturl,
                    R.drawable.icon_mine_bindwechat,
                    "绑定微信"))
                addItemIfVisible(list, MineEntry(
                    "助教老师",
                    displayStatus?.teacherstatusShow,
                    displayUrl?.teacherurl,
                    R.drawable.icon_mine_teacher,
                    "助教老师"))
                addItemIfVisible(list, MineEntry(
                    "寄送地址",
                    displayStatus?.addressstatusShow,
                    displayUrl?.addressurl,
                    R.drawable.icon_mine_address,
                    "寄送地址"))
                addItemIfVisible(list, MineEntry(
                    "订单物流",
                    displayStatus?.giftorderstatusShow,
                    displayUrl?.giftorderurl,
                    R.drawable.icon_mine_wuliu,
                    "订单物流"))
                addItemIfVisible(list, MineEntry(
                    "返学费说明",
                    displayStatus?.refundDescStatusShow,
                    displayUrl?.refunddescurl,
                    R.drawable.icon_mine_xuefeishuoming,
                    "返学费说明"))
                addItemIfVisible(list, MineEntry(
                    "返学费登记与进度查询",
                    displayStatus?.refundrecordstatusShow,
                    displayUrl?.refundrecordurl,
                    R.drawable.icon_mine_xuefeidengji,
                    "返学费登记与进度查询"))
                addItemIfVisible(list, MineEntry(
                    "学习提醒",
                    displayStatus?.studyreminderstatusShow,
                    displayUrl?.studyreminderurl,
                    R.drawable.icon_mine_learnhint,
                    "学习提醒"))
                addItemIfVisible(list, MineEntry(
                    "使用帮助",
                    displayStatus?.helpdescstatusShow,
                    displayUrl?.helpurl,
                    R.drawable.icon_mine_help,
                    "使用帮助"))
                addItemIfVisible(list, MineEntry(
                    "兑换课程",
                    displayStatus?.couponentrystatusShow,
                    displayUrl?.couponentryurl,
                    R.drawable.icon_mine_exchange_course,
                    "兑换课程"
                ))
                listLiveData.value = list
            }
        }
    }

    /**
     * Keeps an entry only when highlight is exactly true and subTitle is non-empty. A null
     * highlight, or a subTitle of null or "", drops the entry. The return value reports whether
     * the entry was added.
     */
    fun addItemIfVisible(list: MutableList<MineEntry>, item: MineEntry): Boolean {
        return if (item.highlight == true && !TextUtils.isEmpty(item.subTitle)) {
            list.add(item)
            true
        } else {
            false
        }
    }

    fun loadData() {
        // Set before the request so the fragment hides its error view while the load is running.
        loadingLiveData.value = Options(true)
        val callback = object : JsonCallback {
            override fun onSuccess(json: JSONObject?, otherJson: JSONObject?) {
                json?.let {
                    // optLong gives 0 when "courseid" is missing, so the repositories then load
                    // with course id 0.
                    val courseId = it.optLong("courseid")
                    // Each repository gets courseId before its load call. If json is null, no
                    // repository is started and no LiveData changes.
                    mineHeadRepository.courseId = courseId
                    mineHeadRepository.loadHeadInfo()
                    enterBtnsRepository.courseId = courseId
                    enterBtnsRepository.loadDisplayStatus()
                }
            }

            override fun onFailure(message: String?) {
                // Loading is marked as ended before the list and header are set to null, so the
                // fragment's error-view check sees Options(false) together with whatever rows are
                // already shown.
                loadingLiveData.value = Options(false)
                listLiveData.value = null
                headLiveData.value = null
                toastLiveData.value = message
            }
        }
        NetworkApi.request("/wechat/wechatcourse/defult/courseid/get", 0, null, callback)
    }

}
