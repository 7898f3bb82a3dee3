/*
 * Hosts a single chat: static helpers turn a ChatState into a launch, and the activity shows one
 * ChatFragment in a pager and relays app events to it. redirectToCustomerService checks the state,
 * then buildIntent resolves it to a ChatMessage and either hands a matching chat to the
 * customer-service SDK or records router history and packs the extras. On launch isAvailable reads
 * chat_info and the group, initViews builds the fragment from the extras, and initData sets up the
 * navigation bar and pager. The upgraded flag, taken from the group type or set by an Upgrade
 * event, decides the bar title.
 */
package com.alvevel.spelling.im.message.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.weldalor.chat.ChatEvent;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;
import cn.weldalor.group.GroupInfo;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.thirdpart.share.ShareInfo2;
import com.alvevel.spelling.ui.picture.PictureSource;
import com.alvevel.spelling.ui.widget.AudioPermissionAlert;
import com.alvevel.spelling.ui.widget.NavigationBar;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.obvalia.account.AccountManager;
import com.obvalia.image.UserInfo;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatActivity extends BaseActivity {
    private ViewPagerFixed viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private GroupInfo group;
    /**
     * Chat being shown, read from the chat_info extra; isAvailable rejects the launch without it.
     */
    private ChatMessage chatInfo;

    private ChatFragment chatFragment;

    /**
     * Only one title and one fragment slot exist, so the pager has a single page whether upgraded
     * or not.
     */
    private final String[] titles = new String[1];
    private final Fragment[] fragments = new Fragment[titles.length];
    /**
     * Page to select; saved in onSaveInstanceState and restored in onCreate.
     */
    private int initialPage = 0;
    /**
     * True for a group-type group or after an Upgrade event; switches the bar title to the group
     * name.
     */
    private boolean upgraded = false;

    public static void redirectToCustomerService(Context context, ChatState chatState) {
        // A null state, or one without data, launches nothing.
        if (null == chatState || null == chatState.getData()) {
            return;
        }

        // A guest may only reach system users; for any other user the call returns silently.
        if (chatState.getData() instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) chatState.getData();
            if (null != userInfo && !userInfo.isSystemUser() && AppServices.getAccountManager().isGuest()) {
                return;
            }
        }

        // buildIntent returns null when the data resolves to no chat or when the customer-service
        // SDK has taken over.
        Intent intent = buildIntent(context, chatState);
        if (null != intent) {
            context.startActivity(intent);
        }
    }

    private static Intent buildIntent(Context context, ChatState chatState) {
        ChatMessage chatInfo = null;

        // A UserInfo is resolved to its chat through the chat manager and a ChatMessage is used
        // directly; any other data type yields no chat and so no intent.
        if (chatState.getData() instanceof UserInfo) {
            chatInfo = AppServices.getChatManager().getChatInfo((UserInfo) chatState.getData());
        } else if (chatState.getData() instanceof ChatMessage) {
            chatInfo = (ChatMessage)chatState.getData();
        }

        if (null == chatInfo) {
            return null;
        }

        // Runs before history and extras are set, so a handed-off chat gets no ChatActivity
        // intent.
        if (startMeiQiaChat(context, chatInfo)) {
            return null;
        }

        // Records the route for this chat, e.g. single chat 42 becomes "/im/chat/single/42"; every
        // other chat type uses the group path.
        if (chatInfo.getChatType() == ChatType.kSingleChat) {
            Router.getInstance().addHistory(new Pair<String, String>(ChatActivity.class.getName(),
                    String.format("/im/chat/single/%d", chatInfo.getChatId())));
        } else {
            Router.getInstance().addHistory(new Pair<String, String>(ChatActivity.class.getName(),
                    String.format("/im/chat/group/%d", chatInfo.getChatId())));
        }
        Intent intent = new Intent(context, ChatActivity.class);
        UmengReporter.report(context, "Msg_Chat", "页面进入");
        if (chatInfo.getChatId() == 4) {
            UmengReporter.report(AppController.instance().getApplication(), "podcast_recommend", "点击精选播客（点击精选播客这条消息）");
        }

        // For group-type chats, the first page is passed as the initial page. isAvailable calls
        // enterChat only when it is 0.
        if (AppServices.getGroupManager().getGroup(chatInfo.getChatId()).isGroupType()) {
            UmengReporter.report(context, "Class_Event", "页面进入");
            intent.putExtra("first_fragment", 0);
        }

        // Extras read by isAvailable and initViews: the chat itself, whether history shows,
        // whether to auto-confirm, and optional share content.
        intent.putExtra("chat_info", chatInfo);
        intent.putExtra("show_history", chatState.isEnabled());
        intent.putExtra("confirm", chatState.isSelected());
        if (null != chatState.getShareInfo()) {
            intent.putExtra("content", chatState.getShareInfo());
        }
        // NEW_TASK allows the start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    private static boolean startMeiQiaChat(Context context, ChatMessage chatInfo) {
        // Hands off only when the "mei_qia_started" preference is set and the chat id equals the
        // configured customer-service id; in every other case the normal chat screen is used.
        if (AppServices.getSharedPreferences().getBoolean("mei_qia_started", false)
                && null != chatInfo
                && AppController.instance().meiQiaCustomerServiceId() == chatInfo.getChatId()) {
            AccountManager coreApp = AppServices.getAccountManager();
            // Client info for the SDK: the user's nickname, avatar, the service id and a profile
            // link built from the user id.
            HashMap<String, String> clientInfo = new HashMap<>();
            clientInfo.put("name", coreApp.getNickname()); // 设置客户名称
            clientInfo.put("avatar", coreApp.getAvatar());
            clientInfo.put("server_id", Long.toString(AppController.instance().meiQiaCustomerServiceId()));// 客服服务器id
            clientInfo.put("个人主页", "https://www.admin.example:30000/opview/r.html#/user/" + AppServices.getAccountManager().getUserId());

            Intent intent = new MQIntentBuilder(context)
                    .setCustomizedId(Long.toString(coreApp.getUserId()))
                    .setClientInfo(clientInfo)
                    .build();
            context.startActivity(intent);

            Router.getInstance().addHistory(new Pair<String, String>(ChatActivity.class.getName(),
                    String.format("/im/chat/single/%d", chatInfo.getChatId())));

            return true;
        }

        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With saved state, the stored page replaces initialPage and the pager jumps to it.
        if (!isActivityDestroyed() && null != savedInstanceState) {
            initialPage = savedInstanceState.getInt("first_fragment", initialPage);
            viewPager.setCurrentItem(initialPage, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("first_fragment", initialPage);
    }

    @Override
    protected boolean isAvailable() {
        Serializable info = getIntent().getSerializableExtra("chat_info");
        if (!(info instanceof ChatMessage)) {
            return false;
        }

        chatInfo = (ChatMessage) info;

        initialPage = getIntent().getIntExtra("first_fragment", 0);

        // The group is looked up by chat id for every chat type, and a refresh of its info is
        // requested by dialog id.
        group = AppServices.getGroupManager().getGroup(chatInfo.getChatId());
        AppServices.getGroupManager().requestGroupInfo(group.getDialogId());
        upgraded = group.isGroupType();
        titles[0] = getString(R.string.class_group_chat);
        if (initialPage == 0) {
            AppServices.getChatManager().enterChat(chatInfo);
        }

        return true;
    }

    @Override
    protected void initViews() {
        viewPager = findViewById(R.id.id_stickynavlayout_viewpager);
        ShareInfo2 shareInfo = (ShareInfo2)getIntent().getSerializableExtra("content");
        boolean autoConfirm = getIntent().getBooleanExtra("confirm", false);
        boolean enableHistory = getIntent().getBooleanExtra("show_history", true);
        // When the extras are absent, show_history defaults to true and confirm to false.
        chatFragment = ChatFragment.newInstance(chatInfo, shareInfo, autoConfirm, enableHistory);
        fragments[0] = chatFragment;
    }

    @Override
    protected void initData() {
        // For group chats whose cached group already matches this chat, the group-info icon
        // appears only for members; otherwise the group profile is requested by chat id.
        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            if (group.getDialogId() == chatInfo.getChatId()) {
                if (group.isMember()) {
                    navBar.setRightImageResource(R.drawable.icon_group_info);
                }
            } else {
                AppServices.getGroupManager().requestGroupProfile(chatInfo.getChatId(), true);
            }
        }

        if (upgraded) {
            navBar.setLeftText(group.getGroupName());
        } else {
            navBar.setLeftText(chatInfo.getSummary(this));
        }

        // Both branches give one page holding the fragment in slot 0, because the arrays have a
        // single entry.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return upgraded ? titles.length : 1;
            }


            @Override
            public Fragment getItem(int i) {
                return upgraded ? fragments[i] : fragments[0];
            }

        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialPage, true);
        dismissDialogsOnRotate();

        // The badge shows while group.isSelf() holds and the clickclassinfo flag is still unset.
        if (onConfigChanged()) {
            navBar.setRightBadgeVisible(true);
        }
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open audio-permission alert and leaves the screen only when
        // dismissExisting returns false.
        if (!AudioPermissionAlert.dismissExisting(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onEventMainThread(EnumHolder notification) {
        super.onEventMainThread(notification);

        // Events are matched by type: status updates refresh the list, selected images are sent,
        // mention events insert a mention, translations reload the chat data, and an Upgrade
        // rebuilds the bar and pager.
        if (ChatEvent.kMessageStatusUpdate == notification.getType()) {
            chatFragment.refreshAdapter();
        } else if (PictureSource.kMessageImageSelected == notification.getType()
                && ChatFragment.openTime == chatFragment.getCreateTime()) {
            ArrayList<String> images = (ArrayList<String>) notification.getValue();
            if (null != images && images.size() > 0) {
                for (String path : images) {
                    chatFragment.getChatSession().sendImage(path, 1);
                }
            }
        } else if (ChatEvent.kMessageAtMember == notification.getType()) {
            if (notification.getValue() instanceof UserInfo) {
                final UserInfo atMember = (UserInfo) notification.getValue();
                chatFragment.insertMention(atMember, true);
            }
        } else if (ChatEvent.kMessageTranslation == notification.getType()) {
            chatFragment.getChatData().refresh();
        } else if (notification.getType() == GroupInfo.GroupEvent.Upgrade) {
            UmengReporter.report(this, "Class_Event", "布置作业成功");
            // Running initData again recreates the pager adapter and sets the group name as the
            // title for the upgraded state.
            upgraded = true;
            initData();
        }
    }

    @Override
    protected void onRightButtonClick() {
        super.onRightButtonClick();
        // The first right-button press in that state records the flag, so the badge does not come
        // back.
        if (onConfigChanged()) {
            ensureLoadingDialog();
            navBar.setRightBadgeVisible(false);
        }
    }

    public void ensureLoadingDialog() {
        // Once stored, this flag keeps onConfigChanged false from then on.
        AppServices.getSharedPreferences().edit().putBoolean("clickclassinfo", true).apply();
    }

    public boolean onConfigChanged() {
        return (group.isSelf() && !AppServices.getSharedPreferences().getBoolean("clickclassinfo", false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            if (chatInfo.getChatType() == ChatType.kGroupChat) {
                // A result with request code 1001 in a group chat is read as a member pick; its
                // extra key matches the one AtMemberListActivity sets. The mention is inserted
                // with false here, while the event path passes true.
                if (1001 == requestCode) {
                    chatFragment.insertMention((UserInfo) data.getSerializableExtra("selected_member_info"), false);
                    return;
                }
            }

            // Request code 1000 returns the pager to the first page.
            if (1000 == requestCode) {
                viewPager.setCurrentItem(0);
            }
        }
    }

    public NavigationBar bindViews() {
        return navBar;
    }

    private void dismissDialogsOnRotate() {

    }

    public boolean setupNavigationBar() {
        return upgraded;
    }
}
