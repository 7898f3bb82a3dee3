/*
 * Shows the notice manager's messages in a pull-to-refresh list and reloads that list whenever the
 * manager calls back through onResult. The activity registers as a listener in onCreate and
 * removes itself in onDestroy. When started with a chat_info extra, it also enters that chat.
 * initData needs messageManager from isAvailable and commentList from initViews to be set before
 * it runs. Pulling down fetches nothing: it closes the refresh indicator and offers to mark all
 * messages read.
 */
package com.alvevel.spelling.im.comment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.LongCallback;
import cn.weldalor.notice.NoticeManager;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.util.ActivityUtil;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

public class PodcastCommentActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, LongCallback {
    private NoticeManager messageManager;
    private QueryListView commentList;
    private PodcastCommentAdapter adapter;

    @Override
    protected void initData() {
        navBar.setLeftText(getString(R.string.podcast_comment_name));
        adapter = new PodcastCommentAdapter(this, messageManager);
        ((ListView)(commentList.getRefreshableView())).setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppServices.getNoticeManager().addListener(this);

        // This is the key that openMessageNotice puts the message under.
        if (getIntent().hasExtra("chat_info")) {
            ChatMessage message = (ChatMessage) getIntent().getSerializableExtra("chat_info");
            AppServices.getChatManager().enterChat(message);
        }
    }

    /**
     * Does nothing when the context cannot be resolved to an activity.
     */
    public static void openMessageNotice(Context context, ChatMessage message) {
        final Activity activity = ActivityUtil.getActivity(context);
        if (activity != null) {
            final ParamMap params = new ParamMap();
            params.put("chat_info", message);
            Router.getInstance().open(activity, "/im/messages/notice", params);
        }
    }

    @Override
    public void onResult(long l) {
        // Rebuilds the adapter's copy of the messages; the long value is not used.
        adapter.reload();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_podcast_comment;
    }

    @Override
    protected boolean isAvailable() {
        // Sets the manager here so it is ready for initData, and always reports the activity as
        // available.
        messageManager = AppServices.getNoticeManager();
        return true;
    }

    @Override
    protected void initViews() {
        commentList = (QueryListView)findViewById(R.id.qvServicerCourse);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppServices.getNoticeManager().removeListener(this);
    }

    @Override
    protected void initListeners() {
        commentList.setOnRefreshListener(this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ends the refresh animation on a later pass of the UI thread, since no data is loaded on
        // pull.
        commentList.post(new Runnable() {
            @Override
            public void run() {
                commentList.onRefreshComplete();
            }
        });

        final SDAlertDlg dlg = SDAlertDlg.show(
                getString(R.string.message_refresh_unread_count),
                PodcastCommentActivity.this, new SDAlertDlg.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(boolean left) {
                        // Only the left button marks all messages read; the other button leaves
                        // them as they are.
                        if (left) {
                            messageManager.markAllRead();
                        }
                    }
                });
        dlg.setConfirmText(getString(R.string.ok));
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

    }
}
