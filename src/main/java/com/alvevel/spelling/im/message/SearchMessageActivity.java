/*
 * Searches the user's conversations by filtering a snapshot of the chat list. isAvailable copies
 * the matching chats from the ChatManager once, so chats added or changed afterwards are not
 * searched until the screen is reopened. initData hands that list to a ShareInfoAdapter and
 * filters it on every keystroke, and after each filter the empty-state text and the list swap
 * visibility based on the remaining count.
 */
package com.alvevel.spelling.im.message;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.SearchBar;
import com.alvevel.spelling.util.ActivityUtil;
import com.obvalia.route.Router;

import java.util.ArrayList;

public class SearchMessageActivity extends BaseActivity {
    private SearchBar searchBar;
    private TextView emptyView;
    private ListView memberList;
    private ShareInfoAdapter memberAdapter;

    private ArrayList<ChatMessage> sessions;

    public static void start(Context context) {
        // Does nothing when the context cannot be resolved to an Activity; otherwise the screen is
        // opened through its route path rather than an Intent.
        Activity activity = ActivityUtil.getActivity(context);
        if (activity != null) {
            Router.getInstance().open(activity, "/im/messages/search");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_at_member_list;
    }

    @Override
    protected boolean isAvailable() {
        ChatManager chatManager = AppServices.getChatManager();

        // only single and group chats can be searched
        sessions = new ArrayList<>();
        for (int i = 0; i < chatManager.getCount(); i++) {
            ChatMessage message = chatManager.getChat(i);
            if (message.getChatType() == ChatType.kSingleChat || message.getChatType() == ChatType.kGroupChat) {
                sessions.add(message);
            }
        }
        return true;
    }

    @Override
    protected void initViews() {
        // searchBar stays null unless the nav bar is a SearchBar, and initData uses it without a
        // check, so the layout must supply one.
        if (navBar instanceof SearchBar) {
            searchBar = (SearchBar) navBar;
        }
        memberList = (ListView) findViewById(R.id.qvMemberInfo);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
    }

    @Override
    protected void initData() {
        memberAdapter = new ShareInfoAdapter(this, sessions);
        memberList.setAdapter(memberAdapter);

        searchBar.setHint(getString(R.string.search_message_list));
        searchBar.setSearchMode(true);
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A null sequence is filtered as the empty string; the close icon shows only while
                // there is text, and resource 0 removes it.
                memberAdapter.filter(s == null ? "" : s.toString());
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.drawable.icon_close_white_thin);
                } else {
                    searchBar.setRightImageResource(0);
                }

                // The count is read after filtering, so visibility reflects the current query;
                // with no matches, the list is hidden and the empty text shown.
                if(memberAdapter.getCount() > 0) {
                    emptyView.setVisibility(View.GONE);
                    memberList.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    memberList.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchBar.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);

                // Tapping anywhere on the search bar clears the query.
                searchBar.clearText();
            }
        });
    }

    @Override
    protected void initListeners() {

    }
}
