/*
 * Drives the profile page: a header view, a list of entry rows, an error view and pull-to-refresh,
 * all fed by UserViewModel. initViews shows a waiting dialog, wires the clicks, and subscribes to
 * the view model's list, header, loading and toast LiveData before it calls loadData, so the first
 * results are not missed. The list observer dismisses the dialog and rebuilds the rows. The
 * loading observer shows the error view only when loading has ended and no rows exist. Tapping the
 * error view or pulling down calls ensureDialog, which runs the same load again.
 */
package com.alvevel.spelling.me.view

import android.arch.lifecycle.Observer
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ImageView
import com.alvevel.spelling.R
import com.alvevel.spelling.app.AppServices
import com.alvevel.spelling.base.BaseFragment
import com.alvevel.spelling.gsonparsemodel.MineHeadModel
import com.alvevel.spelling.me.MineNavigation
import com.alvevel.spelling.me.entry.MineEntry
import com.alvevel.spelling.me.viewmodel.UserViewModel
import com.alvevel.spelling.setting.view.SettingsActivity
import com.alvevel.spelling.ui.widget.ErrView
import com.alvevel.spelling.ui.widget.recyclerview.MfwRecyclerView
import com.alvevel.spelling.ui.widget.recyclerview.MultiTypeAdapter
import com.alvevel.spelling.ui.widget.recyclerview.OnItemClickListener
import com.alvevel.spelling.util.tracking.ClickTracker
import com.obvalia.statistics.UmengReporter
import com.obvalia.utils.toast.ToastUtils
import org.koin.android.viewmodel.ext.android.viewModel
import com.alvevel.spelling.ui.widget.recyclerview.RecyclerItem

class MineFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }

    private lateinit var fastRecyclerViewAdapter: MultiTypeAdapter
    /**
     * Resolved through Koin's viewModel delegate, so the instance lives in the ViewModel store and
     * not in the fragment.
     */
    private val userViewModel by viewModel<UserViewModel>()


    override fun getLayoutId(): Int {
        return R.layout.phonice_user_fragment
    }

    override fun getTagName(): String? {
        return "Sundries_Page"
    }

    override fun initViews(view: View) {
        showWaitingDialog()
        // Each tap opens the settings screen and then records a tag click for this page.
        view!!.findViewById<ImageView>(R.id.goToSetting).setOnClickListener {
            SettingsActivity.openSettingsRoute(activity)
            ClickTracker.trackTagClick(this, "进入设置页")
        }

        val recyclerView = view!!.findViewById<MfwRecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Tapping the error view hides it before reloading. The loading observer shows it again if
        // the retry also ends with no rows.
        view!!.findViewById<ErrView>(R.id.errView).setOnClickListener {
            view!!.findViewById<ErrView>(R.id.errView).visibility = View.GONE
            ensureDialog()
        }

        fastRecyclerViewAdapter = MultiTypeAdapter(this.context!!)
        recyclerView.setMfwAdapter(fastRecyclerViewAdapter, false)
        // The list observer changes this list in place, so each change must be followed by
        // notifyDataSetChanged.
        val items = fastRecyclerViewAdapter.itemList
        fastRecyclerViewAdapter.setClickListener(object : OnItemClickListener<Any> {
            override fun onItemClick(view: View, item: Any?) {
                MineNavigation.open(activity!!, item)
                // Items that are not MineEntry are still opened, but they are tracked with a null
                // extra.
                ClickTracker.trackTagClick(this@MineFragment, (item as? MineEntry)?.extra)
            }
        })

        userViewModel.listLiveData.observe(this, Observer {
            // On failure the view model also sets this list to null, so this observer dismisses
            // the dialog on both success and failure.
            dismissDialog()
            view!!.findViewById<MfwRecyclerView>(R.id.recyclerView).hideHead()
            // A null list leaves the old rows in place, so a failed reload does not empty a list
            // that already has content.
            it?.let {
                items.clear()
                it.forEach { item -> items.add(RecyclerItem.create(item, MineEnterItemView::class.java)) }
                fastRecyclerViewAdapter.notifyDataSetChanged()
            }
        })

        userViewModel.headLiveData.observe(this, Observer {
            showHead(it)
        })

        userViewModel.loadingLiveData.observe(this, Observer {
            val loading = it?.isEnabled
            view!!.findViewById<ErrView>(R.id.errView).visibility = View.GONE
            // loading is false only for a non-null Options with isEnabled false. Options(true) at
            // the start of a load hides the view, and Options(false) with 0 rows shows it.
            if (loading == false && fastRecyclerViewAdapter.itemList.size == 0) {
                view!!.findViewById<ErrView>(R.id.errView).visibility = View.VISIBLE
            }
        })
        recyclerView.setLoadMoreAble(false)
        recyclerView.setOnMfwRecyclerViewPullListener(object : MfwRecyclerView.PullListener {
            override fun onRefresh() {
                ensureDialog()
            }

            override fun onLoadMore() {
            }

        })
        userViewModel.toastLiveData.observe(this, Observer { ToastUtils.showShort(it) })
        userViewModel.loadData()

    }

    /**
     * A null model hides the header only if the header never received data, so an older header
     * stays visible after a later failure.
     */
    private fun showHead(mineHeadModel: MineHeadModel?) {
        if (mineHeadModel == null) {
            if (view!!.findViewById<MineHeadView>(R.id.head).mineHeadModel == null) {
                view!!.findViewById<MineHeadView>(R.id.head).visibility = View.GONE
            }
        } else {
            val head = view!!.findViewById<MineHeadView>(R.id.head)
            head.visibility = View.VISIBLE
            head.setData(mineHeadModel)
            // The listener is set again each time new data arrives. It reports a different event
            // for guest accounts than for signed-in ones.
            head.shellCountTV.setOnClickListener {
                val account = AppServices.getAccountManager()
                if (account.isGuest) {
                    UmengReporter.report(context, "Visitor_Version", "主页点击贝壳")
                } else {
                    UmengReporter.report(context, "Main_Page", "点击贝壳")
                }
            }
        }

    }

    /**
     * Used by the error-view tap and by pull-to-refresh. It only reruns loadData, and the
     * observers handle the rest.
     */
    fun ensureDialog() {
        userViewModel.loadData()

    }


}
