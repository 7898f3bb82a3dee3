/*
 * Shows a refreshable list of the people who bought one commodity, which is identified by a
 * non-zero id passed as an Intent extra. isAvailable reads that id from the launching Intent.
 * initData relies on it to build a CommoditySellList and wrap it in a CommodityBuyAdapter. It then
 * binds both to the QueryListView found in initViews and starts an initial refresh. The companion
 * has two entry points: launch goes through Router with the id in a path, and start builds an
 * explicit Intent that carries the id under the same extra key.
 */
package com.alvevel.spelling.user.achievement.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import cn.cydevex.ui.widget.queryview.QueryListView
import com.alvevel.spelling.R
import com.alvevel.spelling.activity.BaseActivity
import com.alvevel.spelling.user.achievement.data.CommoditySellList
import com.alvevel.spelling.util.ActivityUtil
import com.obvalia.route.Router
import com.obvalia.statistics.UmengReporter

class CommodityBuyListActivity : BaseActivity() {

    private var commodityId = 0L
    private lateinit var buyListView: QueryListView
    private lateinit var commodityBuyList: CommoditySellList
    private lateinit var commodityBuyAdapter: CommodityBuyAdapter

    override fun getLayoutResId(): Int {
        return R.layout.activity_commodity_buy_list
    }

    override fun isAvailable(): Boolean {
        // Zero is the default when the extra is absent, so a missing id and an explicit 0 are both
        // rejected.
        commodityId = intent.getLongExtra(commodityIdKey, 0L)
        return commodityId != 0L
    }

    override fun initViews() {
        buyListView = findViewById(R.id.qvBuyList)
    }

    override fun initData() {
        commodityBuyList = CommoditySellList(commodityId)
        commodityBuyAdapter = CommodityBuyAdapter(
            this,
            commodityBuyList
        )
        commodityBuyAdapter.setTitles("My_Collection", "查看兑换的人点击")
        buyListView.bindData(commodityBuyList, commodityBuyAdapter)
        buyListView.scrollToTopAndRefresh()
    }

    override fun initListeners() {

    }

    companion object launcher {

        private val commodityIdKey = "commodity_id"

        fun launch(context: Context, commodityId: Long) {
            // launch does nothing if no Activity can be resolved from the context; %d puts the id
            // into the path, e.g. 42 gives /commodity/bought/list/42.
            ActivityUtil.getActivity(context)?.let {
                Router.getInstance().open(it, String.format("/commodity/bought/list/%d", commodityId))
            }
        }

        fun start(context: Context, commodityId: Long) {
            val intent = Intent(
                context,
                CommodityBuyListActivity::class.java
            )
            intent.putExtra(commodityIdKey, commodityId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UmengReporter.report(this, "My_Collection", "查看兑换人列表进入")
    }

}
