/*
 * Hosts the chat list: it fetches the shared ChatManager, wraps it in a MessageAdapter that
 * observes it, and puts a search header above the rows. The header starts scrolled just out of
 * view, and tapping it opens the message search. Main-thread events pin an upgraded group's chat
 * and log successful pins, and onDestroy detaches the adapter from the manager.
 */
package com.alvevel.spelling.im.message;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.weldalor.chat.ChatEvent;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.group.GroupInfo;
import cn.weldalor.group.GroupInfo.GroupEvent;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.util.BoldTextHelper;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;

/**
 * Chat list screen. Pulling down closes the refresh at once, then asks before applying removals;
 * pulling up does nothing.
 */
public class MessageListActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private QueryListView messageList;
    private MessageAdapter adapter;

    private ChatManager messageManager;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MessageListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message;
    }

    @Override
    protected boolean isAvailable() {
        // The manager is stored here and later used by initData to build the adapter and by the
        // pull-down dialog to apply removals.
        messageManager = AppServices.getChatManager();
        return true;
    }

    @Override
    protected void initViews() {
        messageList = (QueryListView) findViewById(R.id.qvMessages);
    }

    @Override
    protected void initData() {
        BoldTextHelper.applyBold(navBar);

        adapter = new MessageAdapter(this, messageManager);
        // Analytics labels for the adapter; the first is the Msg_List key that this screen's other
        // reports also use.
        adapter.setTitles("Msg_List", "点击【播客评论】");
        ((ListView) messageList.getRefreshableView()).setAdapter(adapter);
        final View headerView = LayoutInflater.from(this).inflate(R.layout.view_message_search_header, null);
        // The header is added hidden and only shown after the list has laid out, so that its real
        // height can be read.
        headerView.setVisibility(View.GONE);
        headerView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);

                UmengReporter.report(MessageListActivity.this, "Msg_List", "点击搜索");
                SearchMessageActivity.start(MessageListActivity.this);
            }
        });
        ((ListView) messageList.getRefreshableView()).addHeaderView(headerView);
        messageList.post(new Runnable() {
            @Override
            public void run() {
                headerView.setVisibility(View.VISIBLE);
                // The second post gives the list a layout pass after the visibility change, so
                // getHeight returns the measured header height; scrolling by exactly that height
                // over 100 ms leaves the first chat row at the top with the header just above it.
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        int headerHeight = headerView.getHeight();
                        ((ListView) messageList.getRefreshableView()).smoothScrollBy(headerHeight, 100);
                    }
                });
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.notifyObservers();
        }
    }

    @Override
    protected void initListeners() {
        messageList.setOnRefreshListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Posted so the refresh indicator is closed after this callback returns rather than from
        // inside it; the list content is not reloaded.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageList.onRefreshComplete();
            }
        });

        SDAlertDlg.show(getString(R.string.message_refresh_unread_count), MessageListActivity.this, new SDAlertDlg.OnButtonClickListener() {
            @Override
            public void onButtonClick(boolean ok) {
                if (ok) {
                    messageManager.applyRemovals();
                }
            }
        }).setConfirmText(getString(R.string.ok));
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

    }

    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.trackClick(view);
    }

    @Override
    public void onEventMainThread(EnumHolder eventHolder) {
        super.onEventMainThread(eventHolder);
        if (eventHolder.getType() == GroupEvent.Upgrade) {
            GroupInfo group = (GroupInfo) eventHolder.getValue();
            // getOrCreateGroupChat makes sure the upgraded group has a chat entry to pin; the
            // adapter is then told to redraw.
            AppServices.getChatManager().setTop(AppServices.getChatManager().getOrCreateGroupChat(group));
            adapter.notifyDataSetChanged();
        } else if (eventHolder.getType() == ChatEvent.kSetTop) {
            UmengReporter.report(AppController.instance().getApplication(), "Msg_List", "置顶成功");
        }
    }
}
