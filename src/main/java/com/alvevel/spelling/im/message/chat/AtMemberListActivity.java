/*
 * Lets the user choose whom to mention in a group chat: it loads the group's members, removes the
 * current user, shows a search field that filters the list, and returns the tapped member as the
 * activity result. isAvailable builds the member list, initViews finds the list and search bar,
 * initData wires the adapter and search watcher to them, and initListeners registers the row click
 * and a group-change listener that onDestroy removes again. initData relies on the views from
 * initViews and the members from isAvailable already being set.
 */
package com.alvevel.spelling.im.message.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.group.GroupInfo;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.SearchBar;
import com.obvalia.account.AccountManager;
import com.obvalia.image.UserInfo;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a group member to mention in a group chat.
 */
public class AtMemberListActivity extends BaseActivity implements GroupManager.GroupChangeListener {
    private SearchBar searchBar;
    private ListView memberList;
    private AtMemberAdapter adapter;
    private ArrayList<UserInfo> members;
    private GroupInfo group;

    /**
     * Opens the screen by route path with the group id in the path and the request code in the
     * parameter map, e.g. id 12 gives "/im/chat/group/at_list/12".
     */
    public static void start(Activity activity, long id, int requestCode) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("request_code", requestCode);
        Router.getInstance().open(activity, String.format("/im/chat/group/at_list/%d", id), paramMap);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_at_member_list;
    }

    @Override
    protected boolean isAvailable() {
        // A missing group_id extra reads as 0.
        long id = getIntent().getLongExtra("group_id", 0);
        group = AppServices.getGroupManager().getGroup(id);
        // A group whose dialog id is 0 makes the screen unavailable.
        if (0 == group.getDialogId()) {
            return false;
        }

        // With no members loaded yet, members stays null, the adapter shows zero rows, and
        // onGroupChanged fills the list later.
        if (group.getMembers().size() > 0) {
            members = new ArrayList<>(group.getMembers());
            final AccountManager admin = AppServices.getAccountManager();
            // The current user is removed so they cannot mention themselves; the break ends the
            // loop right after the removal, so the for-each iterator is never advanced over the
            // modified list.
            for (UserInfo member : members) {
                if (member.getId() == admin.getUserId()) {
                    members.remove(member);
                    break;
                }
            }

            Collections.reverse(members);

            // When group.isSelf() holds, a pseudo-member with id 0 named by the at_all string is
            // put first; the adapter keys its divider choice on that id 0.
            if (group.isSelf()) {
                UserInfo allUser = new UserInfo(0, getString(R.string.at_all),
                        group.getAvatar(), group.getAvatar(), 0);
                members.add(0, allUser);
            }
        }

        return true;
    }

    @Override
    protected void initViews() {
        // searchBar is only set when the base class's navBar is a SearchBar.
        if (null != navBar && navBar instanceof SearchBar) {
            searchBar = (SearchBar) navBar;
        }

        memberList = findViewById(R.id.qvMemberInfo);
    }

    @Override
    protected void initData() {

        adapter = new AtMemberAdapter(this, members);
        memberList.setAdapter(adapter);

        searchBar.setHint(getString(R.string.search));
        searchBar.setSearchMode(true);

        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Every text change refilters; a null sequence is passed as empty text, which
                // restores all members. The right icon shows a close image only while text is
                // present, and 0 clears it.
                adapter.filter(null == s ? "" : s.toString());
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.drawable.close);
                } else {
                    searchBar.setRightImageResource(0);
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

                ClickTracker.trackViewClick(v);

                // Tapping the bar clears the typed text.
                searchBar.clearText();
            }
        });
    }

    @Override
    protected void initListeners() {
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @AutoClick
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ClickTracker.trackItemClick(parent, view, position);

                Intent intent = new Intent();
                // Returns the row at this position in the adapter's current, possibly filtered
                // list, under "selected_member_info", the key ChatActivity reads in
                // onActivityResult.
                intent.putExtra("selected_member_info", (UserInfo)adapter.getItem(position));
                setResult(Activity.RESULT_OK, intent);

                finish();
            }
        });

        // Paired with removeListener in onDestroy so group updates stop reaching a finished
        // screen.
        AppServices.getGroupManager().addListener(this);
    }


    @Override
    public void onGroupChanged() {
        // Only fills an empty list, so once members exist later group changes are ignored; this
        // path removes the current user and reverses the order like isAvailable but adds no id-0
        // "all" entry.
        if (null == members || members.size() <= 0) {
            members = new ArrayList<>(AppServices.getGroupManager()
                    .getGroup(group.getDialogId()).getMembers());
            final AccountManager admin = AppServices.getAccountManager();
            for (UserInfo member : members) {
                if (member.getId() == admin.getUserId()) {
                    members.remove(member);
                    break;
                }
            }

            Collections.reverse(members);
            adapter.setMembers(members);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppServices.getGroupManager().removeListener(this);
    }
}
