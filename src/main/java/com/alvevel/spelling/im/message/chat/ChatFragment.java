/*
 * Runs one chat conversation, single or group, on screen: onCreate looks up a ChatSession for the
 * ChatMessage argument and wraps it in a ChatMessageList, and setupViews shows that list through a
 * ChatMessageAdapter in a ListView. From the input area the user can send text with @mentions in
 * group chats, voice recordings, pictures and shell-paper actions. The calls must come in order:
 * onCreate registers the session listener, EventBus and ShellPaperManager; onActivityCreated
 * finishes the activity when no session exists, and otherwise builds the views, the listeners and
 * keyboard detection; onStop saves the draft; onDestroy undoes the registrations. The fields
 * atBottom, messageCountAtTop and the visibility of loadingLayout carry state from the scroll
 * callbacks to onChanged2, so the list keeps its place when messages arrive.
 */
package com.alvevel.spelling.im.message.chat;

import com.alvevel.spelling.activity.BaseActivity;

import de.greenrobot.event.EventBus;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.group.GroupInfo;
import cn.weldalor.network.NotificationHelper;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.SingleChatOpener;
import com.alvevel.spelling.im.shellpager.ShellPaperManager;
import com.alvevel.spelling.im.shellpager.ui.SendShellPaperActivity;
import com.alvevel.spelling.thirdpart.share.ShareInfo2;
import com.alvevel.spelling.ui.animation.RotateAnimations;
import com.alvevel.spelling.ui.hint.BubbleHintRenderer;
import com.alvevel.spelling.ui.hint.HintBuilder;
import com.alvevel.spelling.ui.hint.HintTextView;
import com.alvevel.spelling.ui.picture.PictureOptions;
import com.alvevel.spelling.ui.picture.SelectLocalPicturesActivity;
import com.alvevel.spelling.ui.widget.NavigationBar;
import com.alvevel.spelling.user.UserInfoManager;
import com.alvevel.spelling.util.voice.VoiceRecordPressAndHoldView;
import com.obvalia.image.UserInfo;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;

import java.io.File;
import java.io.Serializable;

public class ChatFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, AbsListView.OnScrollListener, ObservableList.Observer2,
        ChatSession.ChatListener,
        GroupManager.GroupChangeListener, ShellPaperManager.ChangeListener,
        VoiceRecordPressAndHoldView.PressHoldStatusListener {

    /**
     * Request code passed to AtMemberListActivity.start when an '@' is typed in a group chat.
     */
    private static final int AT_REQUEST_CODE = 1001;

    /**
     * Set once in onCreate and copied into the static openTime on creation and on every onResume.
     */
    private long createTime;
    /**
     * Shared by all instances; it holds the createTime of whichever chat fragment was most
     * recently created or resumed.
     */
    public static long openTime = 0;

    private ViewGroup inputLayout;
    private ViewGroup inputContainer;
    private ImageView addPhotoButton;
    /**
     * 切换语音/文字输入模式的开关
     */
    private ImageView voiceToggle;

    private ListView messageList;// 消息列表
    private TextView sendText;// 发送文字消息按钮
    private Button recordButton;// 按住说话按钮
    private VoiceRecordPressAndHoldView recordView;// 录音控件
    private View recordLayout;// 语音输入区域
    private TextView photoText;// 相册按钮
    private TextView cameraButton;// 拍摄照片按钮
    private View loadingLayout;// Loading提示区域
    private ImageView loadingImage;// Loading动画

    private View noticeLayout;
    private TextView noticeText;

    private ImageView shellPaperHotIcon;//贝壳
    private TextView shellPaperButton;//贝壳
    private HintTextView shellPaperHint;//贝壳


    private ChatMessageAdapter adapter;// 消息列表适配器

    private ChatManager chatManager;
    private ChatSession chatSession;
    private ChatMessage chatInfo;
    /**
     * Stays null when the argument is not a ChatMessage or no session is found; later code checks
     * for null before using it.
     */
    private ChatMessageList chatData;

    /**
     * 当前是否在消息列表的底部
     */
    private boolean atBottom;
    /**
     * 触摸消息列表时隐藏展开照片能板
     */
    private View moreItemsPanel;
    private EditText inputEdit;// 输入框
    /**
     * 分享的课程内容
     */
    private ShareInfo2 shareContent;

    /**
     * Each constant carries an int that is stored under the "input_type" preference key; fromValue
     * maps any unknown stored value, such as 0 or 3, back to kVice.
     */
    private enum InputType {
        kVice(1), kText(2);

        final int value;

        InputType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static InputType fromValue(int value) {
            for (InputType type : InputType.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return kVice;
        }
    }

    /**
     * Null until onResume reads the stored preference; a null passed to switchInputType matches
     * neither branch, so the mode stays as it was and nothing is saved.
     */
    private InputType inputType;

    /**
     * Set to true just before the draft is restored with setText, so the TextWatcher skips its @
     * handling for that one change; afterTextChanged sets it back to false.
     */
    private boolean ignoreTextChange;

    /**
     * Mentioned users keyed by user id; insertMention adds to it without duplicates,
     * sendTextMessage passes it to the session, and it is cleared once a group chat input becomes
     * empty.
     */
    private final android.support.v4.util.LongSparseArray<UserInfo> atUsers = new android.support.v4.util.LongSparseArray<UserInfo>();
    /**
     * Index just after the '@' the user typed; insertMention puts the chosen name here when it is
     * not appending.
     */
    private int atPosition = 0;
    /**
     * Adapter count taken when a history load starts at the top of the list; onChanged2 subtracts
     * it from the new count to find the item that was first before the load.
     */
    private int messageCountAtTop = 0;

    /**
     * Starts as true, so the first layout pass calls onKeyboardToggled only if it finds the
     * keyboard hidden.
     */
    private boolean keyboardShown = true;

    /**
     * Packs the arguments read in onCreate and setupViews: "confirm" decides whether a dialog asks
     * before the shared content is sent, and "show_history" is handed to ChatMessageList, with
     * true as the default when the key is missing.
     */
    public static ChatFragment newInstance(ChatMessage chatInfo, ShareInfo2 shareContent, boolean confirm, boolean showHistory) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("chat_info", chatInfo);
        bundle.putSerializable("content", shareContent);
        bundle.putBoolean("confirm", confirm);
        bundle.putBoolean("show_history", showHistory);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createTime = System.currentTimeMillis();
        ChatFragment.openTime = createTime;

        // 跳转进来会传入分享的课程信息
        shareContent = (ShareInfo2) getArguments().getSerializable("content");

        Serializable serializable = getArguments().getSerializable("chat_info");
        if (serializable instanceof ChatMessage) {
            chatInfo = (ChatMessage)serializable;
            // Runs for any ChatMessage argument, before the session is looked up.
            SingleChatOpener.openSingleChat(chatInfo);

            ignoreTextChange = false;
            chatManager = AppServices.getChatManager();
            chatSession = chatManager.getChatHandler(chatInfo);
            // With no session, no listener is registered and chatData stays null;
            // onActivityCreated then closes the activity.
            if (chatSession != null) {
                chatSession.setChatListener(this);
                chatData = new ChatMessageList(chatSession, getArguments().getBoolean("show_history", true));

                // The check keeps the fragment from registering with EventBus twice.
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                ShellPaperManager.getInstance().addListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only looks up views here; setupViews fills them in once onActivityCreated confirms that
        // a session exists.
        View view = inflater.inflate(R.layout.fragment_group_chat, container,
                false);
        messageList = (ListView) view.findViewById(R.id.lvMessage);
        moreItemsPanel = view.findViewById(R.id.viewItemGroup);
        inputEdit = (EditText) view.findViewById(R.id.tietInput);// 输入消息的框体
        sendText = (TextView) view.findViewById(R.id.bnSend);// 发送
        recordButton = (Button) view.findViewById(R.id.btnRecord);// 按住说话
        recordLayout = view.findViewById(R.id.vgRecord);
        addPhotoButton = (ImageView) view.findViewById(R.id.ivAddPhoto);
        voiceToggle = (ImageView) view.findViewById(R.id.imvVoiceControl);
        loadingImage = (ImageView) view.findViewById(R.id.imvLoading);// 加载动画
        cameraButton = (TextView) view.findViewById(R.id.tvCamera);
        photoText = (TextView) view.findViewById(R.id.tvPhoto);
        loadingLayout = view.findViewById(R.id.vgLoading);
        inputLayout = (ViewGroup) view.findViewById(R.id.vgInput);

        recordView = (VoiceRecordPressAndHoldView) view.findViewById(R.id.recordView); //按住说话
        inputContainer = (ViewGroup) view.findViewById(R.id.vgSend);
        noticeLayout = view.findViewById(R.id.vgNotice);
        noticeText = (TextView) view.findViewById(R.id.tvNotice);
        shellPaperHint = (HintTextView)view.findViewById(R.id.tvShellPaperNotice);
        shellPaperHotIcon = (ImageView) view.findViewById(R.id.img_shell_paper_hot);
        shellPaperButton = (TextView)view.findViewById(R.id.tvShellPaper);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a session for this chat there is nothing to show.
        if (chatSession == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }
        // setupViews must run before listenKeyboardChange, because onKeyboardToggled reads the
        // adapter that setupViews creates.
        setupViews();
        bindListeners();

        listenKeyboardChange();
    }

    /**
     * On each global layout, the input container's height is taken from the maximum screen size,
     * and a difference above 100 dp counts as "keyboard shown". For example, with a 1920 px
     * screen, a 1800 px container and a density of 3, the difference is 120 px, which is under 300
     * px, so the keyboard counts as hidden. onKeyboardToggled is called only when that result
     * changes.
     */
    private void listenKeyboardChange() {
        if (inputContainer != null) {
            inputContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getActivity() != null) {
                        int dis = AndroidUtils.getMaxScreenSize(getActivity()) - inputContainer.getHeight();
                        boolean shown = dis > AndroidUtils.dpToPx(100.0F, getActivity());
                        if (keyboardShown != shown) {
                            keyboardShown = shown;
                            onKeyboardToggled(keyboardShown);
                        }
                    }
                }
            });
        }
    }

    /**
     * When the keyboard appears, jumps to the last message and sets atBottom, so onChanged2 keeps
     * following new messages.
     */
    private void onKeyboardToggled(boolean shown) {
        if (shown) {
            atBottom = true;
            scrollToPosition(adapter.getCount() - 1, 0);
        }
    }

    private void setupViews() {
        loadingLayout.setVisibility(View.GONE);
        loadingImage.startAnimation(RotateAnimations.getLoadingAnimation());// 加载动画

        // Special chats swap the input area for a single button bar, and the list is anchored
        // above that bar.
        if (this.isSpecialChat()) {//特殊对话不显示底部输入区域
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) messageList.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, R.id.vgButton);
            getView().findViewById(R.id.vgButton).setVisibility(View.VISIBLE);

            inputLayout.setVisibility(View.GONE);
            shellPaperHint.setVisibility(View.GONE);

            TextView btnCancel = (TextView) getView().findViewById(R.id.tvButton);
            btnCancel.setText(R.string.read_user_me_question);
            btnCancel.setGravity(Gravity.CENTER);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    if (BaseActivity.isActivityDead(getActivity())) return;
                }
            });
        }

        // The notice bar appears only in group chats, and only when the online config value
        // "class_notice" is not empty.
        String notice = AppServices.getOnlineConfig().getString("class_notice", "");
        if (TextUtils.isEmpty(notice) || chatInfo.getChatType() != ChatType.kGroupChat) {
            noticeLayout.setVisibility(View.GONE);
        } else {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(notice);
        }

        addPhotoButton.setImageResource(R.drawable.bn_im_add);
        addPhotoButton.setVisibility(View.GONE);

        recordView.setAutoStopEnabled(false);
        // The adapter is created here; scrollToPosition attaches it to the ListView.
        adapter = new ChatMessageAdapter(getActivity(), chatData, ChatMessageAdapter.ChatScene.kInChat);
        adapter.setTouchListener(this);
        scrollToPosition(adapter.getCount() - 1, 0);
        inputEdit.addTextChangedListener(new TextWatcher() {
            private int mentionEnd = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!ignoreTextChange && !TextUtils.isEmpty(s)) {
                    // 如果要删除@xxxx空格，那么直接删除
                    if (after == 0 && count == 1) {// after:a->""  count:a
                        if ('\u2005' == s.charAt(start)) {
                            mentionEnd = start;
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!ignoreTextChange && !TextUtils.isEmpty(s)) {
                    // @功能选中某人
                    if (chatInfo.getChatType() == ChatType.kGroupChat) {
                        if (before == 0 && count == 1) {
                            // In a group chat, a single typed '@' records the position after it
                            // and opens the member picker. For "hi @", start is 3, so atPosition
                            // becomes 4.
                            if ('@' == s.charAt(start)) {
                                atPosition = start + 1;
                                AtMemberListActivity.start(getActivity(), chatInfo.getChatId(), AT_REQUEST_CODE);
                            }
                        }
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses up the one-time skip set before a programmatic setText, so the next edit is
                // handled normally.
                if (ignoreTextChange) {
                    ignoreTextChange = false;
                } else {
                    if (TextUtils.isEmpty(s)) {
                        sendText.setVisibility(View.GONE);
                        if (chatInfo.getChatType() == ChatType.kGroupChat) {
                            atUsers.clear();
                        }
                    } else {
                        sendText.setVisibility(View.VISIBLE);

                        // 选中@姓名+空格的整体删除逻辑
                        if (mentionEnd >= 0 && mentionEnd <= s.length()) {
                            final String atText = s.subSequence(0, mentionEnd).toString();
                            int at = atText.lastIndexOf("@");
                            if (at >= 0 && at <= mentionEnd) {
                                inputEdit.getText().delete(at, mentionEnd);
                            }
                            mentionEnd = -1;
                        }
                    }
                }

            }
        });

        // The draft is restored only when it is not empty, so the watcher flag is set only when a
        // setText will actually fire.
        if (!TextUtils.isEmpty(chatInfo.getDraft())) {
            ignoreTextChange = true;
            // setText会触发TextWatcher回调，需要忽略其中的@逻辑
            inputEdit.setText(chatInfo.getDraft());
        }
        // Returns false so the EditText still handles the touch (focus, cursor) after the panel is
        // hidden.
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                moreItemsPanel.setVisibility(View.GONE);
                return false;
            }

        });

        // Shared content is sent as a media message: at once when "confirm" is false, otherwise
        // only if the left dialog button is pressed.
        if (shareContent != null) {
            if (getArguments().getBoolean("confirm", false)) {
                SDAlertDlg.show(getString(R.string.course_servicer_send_course_tip), getActivity(), new SDAlertDlg.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(boolean leftClick) {
                        if (leftClick) { //确定发送
                            chatSession.sendMediaMessage(shareContent.getItem(), shareContent.isSelected(), shareContent.getContent(), 1);
                        }
                    }
                });

            } else {
                chatSession.sendMediaMessage(shareContent.getItem(), shareContent.isSelected(), shareContent.getContent(), 1);
            }
        }

        //贝壳提示
        if (!this.hasSeenShellPaper() && !isSpecialChat()) {
            HintBuilder builder = new HintBuilder(getActivity())
                    .setBackground(ContextCompat.getColor(getActivity(), R.color.red_bg), AndroidUtils.dpToPx(18.0F, getActivity()))
                    .setMaxWidth(AndroidUtils.dpToPx(150.0F, getActivity()))
                    .setText(getString(R.string.shell_paper_notice))
                    .setTextColor(Color.WHITE)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIcon(R.drawable.shell_paper_notice_hint)
                    .setIconAnchor(0.8f)
                    .setLineSpacing(3)
                    .setRenderer(new BubbleHintRenderer())
                    .setTextSize(12);
            builder.attachTo(shellPaperHint);
            shellPaperHint.setVisibility(View.VISIBLE);
        } else {
            shellPaperHint.setVisibility(View.GONE);
        }

        //隐藏提示
        shellPaperHint.setVisibility(View.GONE);

        //设置贝壳状态
        this.updateShellPaperIcon();

        // The photo and camera entries are hidden for users to whom the shell-paper feature is not
        // visible.
        if (!isShellPaperVisible()) {
            photoText.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);
        }
    }
    //更新小贝壳图标动画
    private void updateShellPaperIcon() {
        // The hot icon shows until the clicked flag is stored; when it is hidden, its bitmap is
        // also cleared.
        if (hasClickedShellPaper()) {
            shellPaperHotIcon.setVisibility(View.GONE);
            shellPaperHotIcon.setImageBitmap(null);
        } else {
            shellPaperHotIcon.setVisibility(View.VISIBLE);
            AppServices.getImageService().displayResource(R.drawable.icon_shell_paper_hot,shellPaperHotIcon);
        }

    }

    /**
     * Single chats use the prefix "single"; every other chat type uses "group".
     */
    private String getChatTypeKey() {
        return chatInfo.getChatType() == ChatType.kSingleChat ? "single" : "group";
    }

    /**
     * Each flag key joins the chat-type prefix, a fixed name and the account's user id, so every
     * account has separate flags for single and group chats, for example "group" +
     * "kHasSeeShellPaper" + 42.
     */
    private boolean hasSeenShellPaper() {
        SharedPreferences sp = AppServices.getSharedPreferences();
        return sp.getBoolean(getChatTypeKey() + "kHasSeeShellPaper" + AppServices.getAccountManager().getUserId(), false);
    }

    private boolean hasClickedShellPaper() {
        SharedPreferences sp = AppServices.getSharedPreferences();
        return sp.getBoolean(getChatTypeKey() + "kHasClickShellPaper" + AppServices.getAccountManager().getUserId(), false);
    }

    /**
     * Called when the add-photo panel is toggled, because opening that panel counts as having seen
     * the shell-paper feature.
     */
    private void markShellPaperSeen() {
        SharedPreferences.Editor editor = AppServices.getSharedPreferences().edit();
        editor.putBoolean(getChatTypeKey() + "kHasSeeShellPaper" + AppServices.getAccountManager().getUserId(), true).apply();
    }

    /**
     * Reports the click and stores the clicked flag; onClick then calls updateShellPaperIcon,
     * which reads that flag to hide the hot icon.
     */
    private void onShellPaperClicked() {
        UmengReporter.report(getActivity(), "Shell_Packet", "发送贝壳红包点击");

        SharedPreferences.Editor editor = AppServices.getSharedPreferences().edit();
        editor.putBoolean(getChatTypeKey() + "kHasClickShellPaper" + AppServices.getAccountManager().getUserId(), true).apply();
    }

    /**
     * recordLayout and recordButton both pass their touches to recordView, which reports
     * press-and-hold progress back through onStatusChanged. The group listener is added only for
     * group chats.
     */
    private void bindListeners() {
        sendText.setOnClickListener(this);
        if (chatData != null) {
            chatData.addObserver(this);
        }
        messageList.setOnScrollListener(this);
        messageList.setOnTouchListener(this);
        addPhotoButton.setOnClickListener(this);//发送图片或者相机
        voiceToggle.setOnClickListener(this);//控制文本输入 关语音
        recordLayout.setOnTouchListener(recordView);
        recordButton.setOnTouchListener(recordView);
        recordView.setOnStatusChangeListener(this);
        photoText.setOnClickListener(this);// 照片
        cameraButton.setOnClickListener(this);// 相机

        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            GroupManager.getInstance().addListener(this);
        }

        shellPaperButton.setOnClickListener(this);
        shellPaperHint.setOnClickListener(this);
    }

    /**
     * 获取标题栏
     *
     * @return 标题栏
     */
    private NavigationBar getNavigationBar() {
        // Casts the host to ChatActivity, so a different host activity would fail with a
        // ClassCastException; returns null once the fragment is detached.
        return getActivity() == null ? null : ((ChatActivity) getActivity()).bindViews();
    }

    /**
     * 恢复消息列表显示
     */
    @Override
    public void onResume() {
        super.onResume();

        ChatFragment.openTime = createTime;

        if (chatSession != null) {
            // Both loading flags stay false while the chat is on screen, and onPause sets them
            // back to true.
            chatSession.setCanLoadLocal(false);
            chatSession.setCanLoadRemote(false);
        }

        if (getActivity() != null && chatSession != null) {
            // The notification id is the chat id cast to int, matching how the chat's notification
            // is cancelled.
            NotificationHelper.cancelNotification(getActivity(), (int) chatSession.getChatId());
        }

        if (chatInfo.getChatType() == ChatType.kGroupChat) {
            adapter.refresh();
        }

        // 恢复之前设定的输入方式
        inputType = InputType.fromValue(AppServices.getSharedPreferences().getInt("input_type", InputType.kVice.getValue()));
        // Applies the stored mode only while visible; setUserVisibleHint applies it when the
        // fragment becomes visible later. The keyboard is not opened on resume.
        if (getUserVisibleHint()) {
            switchInputType(inputType, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // inputEdit is null before onCreateView, so a visibility change that arrives that early
        // does nothing.
        if (inputEdit != null && isVisibleToUser) {
            if (getActivity() != null) {
                switchInputType(inputType, false);

            }

        }
    }

    /**
     * 自动连续播放消息效果的事件回调
     */
    public void onEventMainThread(EnumHolder holder) {
        // Auto-plays in a chain: when a voice message ends, the loop looks after its index for the
        // first received voice item and posts kEventVoiceMessageNext for it. For example, if item
        // 3 ends, item 4 is a sent text and item 5 is a received voice message, the event is
        // posted for item 5 and the loop stops.
        if (ChatMessageAdapter.ChatEvent.kEventVoiceMessageEnd == holder.getType()) {
            if (holder.getValue() == null || !(holder.getValue() instanceof ChatMessage2)) {
                return;
            }

            if (chatData == null) {
                return;
            }
            ChatMessage2 chatMessage = (ChatMessage2) holder.getValue();
            int index = chatData.indexOfMessage(chatMessage);
            if (index < 0) {
                return;
            }

            ChatMessageList.ChatItem item;
            for (int i = index + 1; i < chatData.getCount(); i++) {
                item = chatData.getItem2(i);
                if (item.type != ChatMessageList.ChatItemType.kMessageReceived || item.message.getMessageType() != MessageType.kVoice) {
                    continue;
                }

                EnumHolder enumHolder = new EnumHolder(ChatMessageAdapter.ChatEvent.kEventVoiceMessageNext);
                enumHolder.setValue(item.message);
                EventBus.getDefault().post(enumHolder);
                break;
            }
        }
    }

    /**
     * 更新消息列表
     */
    @Override
    public void onChanged() {
        // Only refreshes the rows; onChanged2 also restores the scroll position.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (chatSession != null) {
            chatSession.setCanLoadLocal(true);
            chatSession.setCanLoadRemote(true);
        }
    }

    /**
     * 保存草稿
     */
    @Override
    public void onStop() {
        super.onStop();
        // The draft is saved on every stop, and an empty string is stored when the text is null,
        // so a cleared input also clears the saved draft.
        String draft = inputEdit.getText() == null ? "" : inputEdit.getText()
                .toString();
        if (chatSession != null) {
            chatManager.setDraft(chatSession, draft);
        }
    }

    /**
     * 销毁消息列表
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppServices.getGroupManager().removeListener(this);

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Removes the observer before detaching the list, so no change callback reaches this
        // fragment during teardown.
        if (chatData != null) {
            chatData.removeObserver(this);
            chatData.detach();
        }

        if (chatSession != null) {
            chatSession.setChatListener(null);
        }

        // Tells adapter-side listeners through EventBus that this chat screen is gone.
        EventBus.getDefault().post(new EnumHolder(ChatMessageAdapter.ChatEvent.kEventDumpAdapter));
        ShellPaperManager.getInstance().removeListener(this);
    }

    /**
     * 控制按钮点击事件
     */
    @Override
    @AutoClick
    public void onClick(View v) {
        ClickTracker.trackClick(v);
        int id = v.getId();
        // The event is reported only when setupNavigationBar returns true, but the message is sent
        // either way.
        if (R.id.bnSend == id) {// 发送文字消息
            if (getActivity() != null && getActivity() instanceof ChatActivity && ((ChatActivity) getActivity()).setupNavigationBar()) {
                UmengReporter.report(AppController.instance().getApplication(),"Class_Event", "点击发送按钮");
            }
            sendTextMessage();
        } else if (R.id.ivAddPhoto == id) {// 展开照片菜单
            // Opening the panel hides the keyboard, and closing it brings the keyboard back, so
            // the two never share the space.
            if (moreItemsPanel.getVisibility() == View.GONE) {
                moreItemsPanel.setVisibility(View.VISIBLE);
                AndroidUtils.hideSoftKeyboard(getActivity());
            } else {
                moreItemsPanel.setVisibility(View.GONE);
                AndroidUtils.showSoftKeyboard(inputEdit, getActivity());
            }

            markShellPaperSeen();
            shellPaperHint.setVisibility(View.GONE);
        } else if (R.id.imvVoiceControl == id) {// 切换语音/文字消息发送模式
            if (inputType == InputType.kText) {
                switchInputType(InputType.kVice, true);
            } else {
                switchInputType(InputType.kText, true);
            }
        } else if (R.id.tvPhoto == id) {// 发送照片：相册
            moreItemsPanel.setVisibility(View.GONE);
            PictureOptions options = new PictureOptions();
            options.scene = PictureOptions.PictureScene.kChatImage;
            SelectLocalPicturesActivity.open(getActivity(), options, 1000);
        } else if (R.id.tvCamera == id) {// 发送照片：拍摄
            moreItemsPanel.setVisibility(View.GONE);
            PictureOptions options = new PictureOptions();
            options.maxCount = 1;
            options.scene = PictureOptions.PictureScene.kChatImage;
            options.showCamera = true;
            SelectLocalPicturesActivity.open(getActivity(), options, 1000);
        } else if (R.id.tvShellPaperNotice == id) {
            // A click on the shell-paper hint behaves exactly like a click on the add-photo
            // button.
            addPhotoButton.performClick();
        } else if (R.id.tvShellPaper == id) {//贝壳
            this.onShellPaperClicked();
            updateShellPaperIcon();
            // 一对一聊天还是群聊
            if (chatInfo.getChatType() == ChatType.kSingleChat) {
                SendShellPaperActivity.startSingle(getActivity(), chatInfo.getChatId());
            } else {
                // Group chats pass the group's dialog id, not the chat id used for single chats.
                SendShellPaperActivity.startGroup(getActivity(), GroupManager.getInstance().getGroup(chatInfo.getChatId()).getDialogId());
            }
        }
    }

    /**
     * 配置值不大于0时所有人可见，否则只有配置列表中的用户可见
     */
    private boolean isShellPaperVisible() {
        // If the configured integer is zero or below, the feature is visible to all. Otherwise the
        // current user id, as a decimal string, must equal one entry of a comma-separated list:
        // with "12,34" and user 34 the method returns true, and with an empty list it returns
        // false.
        boolean shellPaperVisible = false;
        if (UserInfoManager.getInstance().getUserInfo() != null) {
        }
        if (0L >= AppServices.getOnlineConfig().getInt("", 0)) {
            shellPaperVisible = true;
        } else {
            String userIds = AppServices.getOnlineConfig().getString("");
            if (!TextUtils.isEmpty(userIds)) {
                String[] ids = userIds.split(",");
                for (int i = 0; i < ids.length; i++) {
                    if (String.valueOf(AppServices.getAccountManager().getUserId()).equals(ids[i])) {
                        return true;
                    }
                }
                return shellPaperVisible;
            }
        }
        return shellPaperVisible;
    }

    /**
     * The reserved chat is always forced to text input, and its toggle is hidden; every other chat
     * shows the toggle and keeps the requested mode.
     */
    private InputType filterInputType(InputType inputType) {
        if (isReservedChat()) {
            if (voiceToggle != null) {
                voiceToggle.setVisibility(View.GONE);
            }
            inputType = InputType.kText;
        } else {
            if (voiceToggle != null) {
                voiceToggle.setVisibility(View.VISIBLE);
            }
        }

        return inputType;
    }

    /**
     * Special chats have no input area, so the call returns early. Otherwise the filtered mode
     * sets the toggle icon and which input shows, then the send button, and the result is saved to
     * preferences.
     */
    private void switchInputType(InputType inputType, boolean showKeyboard) {
        if (isSpecialChat()) {
            return;
        }

        inputType = filterInputType(inputType);
        if (inputType == InputType.kVice) {//切换成 语音输入模式
            voiceToggle.setImageResource(R.drawable.bg_start_text_message);
            recordLayout.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getActivity());// 隐藏键盘
            this.inputType = InputType.kVice;
        } else if (inputType == InputType.kText) {//切换成 文字输入模式
            voiceToggle.setImageResource(R.drawable.bg_start_voice_message);
            recordLayout.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            if (showKeyboard) {
                AndroidUtils.showSoftKeyboard(inputEdit, getActivity());
            }
            this.inputType = InputType.kText;
        }

        updateSendButton(this.inputType);

        if (this.inputType != null) {
            AppServices.getSharedPreferences().edit().putInt("input_type", this.inputType.getValue()).apply();
        }
    }

    /**
     * The send button shows only in text mode and only when the input is not empty.
     */
    private void updateSendButton(InputType inputType) {
        String inputText = inputEdit.getText().toString();
        if (inputType != InputType.kVice && !TextUtils.isEmpty(inputText)) {
            sendText.setVisibility(View.VISIBLE);
        } else {
            sendText.setVisibility(View.GONE);
        }
    }

    private boolean isSpecialChat() {
        return chatInfo != null && (chatInfo.getChatId() == 602244 || chatInfo.getChatId() == 2001);
    }

    private boolean isReservedChat() {
        return chatInfo != null && chatInfo.getChatId() == 10169983L;
    }

    /**
     * The input is cleared only when the session accepts the message. That setText("") runs the
     * watcher, which hides the send button and, in group chats, clears atUsers.
     */
    private void sendTextMessage() {
        String text = inputEdit.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (chatSession.sendTextMessage(atUsers, text, 1)) {
            inputEdit.setText("");
        }
    }

    /**
     * Attaches the adapter again on every call, hides the loading bar and then selects pos with
     * itemOffset pixels from the top. Hiding the bar here ends the "history loading" state that
     * onChanged2 checks.
     */
    private void scrollToPosition(int pos, int itemOffset) {
        Logger.info("scrollMessageListToPosition " + pos);

        messageList.setAdapter(adapter);

        loadingLayout.setVisibility(View.GONE);
        messageList.setSelectionFromTop(pos, itemOffset);
    }

    /**
     * 触摸消息列表时隐藏展开照片面板
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Eats the touch while the panel is open, so the first tap only closes the panel and the
        // keyboard.
        if (moreItemsPanel.getVisibility() == View.VISIBLE) {
            AndroidUtils.hideSoftKeyboard(getActivity());
            moreItemsPanel.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 达到消息列表顶部时尝试加载更多历史消息
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a scroll that has come to rest updates atBottom; for 20 items with the last visible
        // position at 19, atBottom becomes true.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            atBottom = (messageList.getLastVisiblePosition() + 1 == messageList.getCount());
        } else {
            return;
        }

        // At the top of the list, the current count is recorded and chatData is asked to load; the
        // loading bar shows only when tryScrollToBottom returns true.
        if (view.getFirstVisiblePosition() == 0) {
            messageCountAtTop = adapter.getCount();
            if (chatData.tryScrollToBottom()) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    /**
     * 消息数据变化时刷新列表并保持滚动位置
     */
    @Override
    public void onChanged2() {
        // Keeps the view steady after older messages are added: if 20 items were present at the
        // top and 15 are loaded, the new count is 35, and position 35 - 20 = 15, the old first
        // item, is placed below the loading bar's height.
        adapter.notifyDataSetChanged();

        if (atBottom) {
            scrollToPosition(adapter.getCount() - 1, 0);
        } else {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                scrollToPosition(adapter.getCount() - messageCountAtTop, loadingLayout.getMeasuredHeight());
            }
        }
    }

    @Override
    public void onGroupChanged() {
        // Leaving the group closes the chat; otherwise the title bar is refreshed with the group
        // info icon and the current group name.
        final GroupInfo group = AppServices.getGroupManager().getGroup(chatInfo.getChatId());
        if (!group.isMember()) {
            // 已不是群成员时关闭聊天页面
            if (getNavigationBar() != null) {
                getNavigationBar().setRightImageResource(0);
            }

            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            // 群昵称变化时，刷新标题栏
            if (getNavigationBar() != null) {
                getNavigationBar().setRightImageResource(R.drawable.icon_group_info);
                getNavigationBar().setLeftText(group.getGroupName());
            }
        }
    }

    @Override
    public void onStatusChanged(VoiceRecordPressAndHoldView.PressHoldRecordStatus status) {
        // kIdle and kRecordSucc both restore the "hold to record" label; only kRecordSucc goes on
        // to send.
        switch (status) {
            case kIdle:
            case kRecordSucc:
                recordButton.setText(getString(R.string.hold_to_record));
                recordButton.setPressed(false);
                break;
            case kRecording:
                recordButton.setText(getString(R.string.release_to_end));
                recordButton.setPressed(true);
                break;
            case kRecordWaitCancel:
                recordButton.setText(getString(R.string.release_to_cancel));
                recordButton.setPressed(true);
                break;
        }

        if (VoiceRecordPressAndHoldView.PressHoldRecordStatus.kRecordSucc == status) {
            sendVoiceMessage();
        }
    }

    private void sendVoiceMessage() {
        // The new name is the voice directory plus the current milliseconds plus ".amr", and any
        // file already there is deleted first. If the rename fails, the original recording path is
        // sent instead. The duration is in whole seconds, as given by recordView.
        final String voiceName = AppServices.getPathManager().getVoiceDir() + System.currentTimeMillis() + ".amr";
        final File f = new File(voiceName);
        if (f.exists()){
            f.delete();
        }

        final File voiceFile = new File(recordView.getRecordFilePath());
        String voicePath = voiceName;
        if (!voiceFile.renameTo(f)) {
            voicePath = voiceFile.getPath();
        }

        int dur = recordView.getDurationSecs();

        chatSession.sendVoiceMessage(voicePath, dur, 1);
    }

    public void insertMention(UserInfo atUser, boolean append) {
        if (inputEdit != null && atUser != null) {
            final UserInfo existAtUser = atUsers.get(atUser.getId());
            if (existAtUser == null) {
                if (append) {
                    inputEdit.append("@" + atUser.getName() + '\u2005');// \u2005为特殊空格，用于标记@姓名的结尾
                } else {
                    inputEdit.getText().insert(atPosition, atUser.getName() + '\u2005');
                }
                atUsers.put(atUser.getId(), atUser);
            } else {
                if (!append){
                    ///删除已输入的@
                    if (inputEdit.getText().length() >= atPosition) {
                        inputEdit.getText().delete(atPosition - 1, atPosition);
                    }
                }
            }
        }
    }

    public long getCreateTime() {
        return createTime;
    }

    public ChatSession getChatSession() {
        return chatSession;
    }

    public ChatMessageList getChatData() {
        return chatData;

    }

    /**
     * The adapter is created in setupViews, so this must not be called before onActivityCreated.
     */
    public void refreshAdapter(){
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageSent(MessageType type) {
        if (type == MessageType.kText) {
            UmengReporter.report(AppController.instance().getApplication(),"Msg_Chat", "文字消息发送成功");
        } else if (type == MessageType.kPicture) {
            UmengReporter.report(AppController.instance().getApplication(),"Msg_Chat", "照片发送成功");
        } else if (type == MessageType.kVoice) {
            UmengReporter.report(AppController.instance().getApplication(),"Msg_Chat", "语音消息发送成功");
        }
    }

    @Override
    public void onUnreadRemain() {
        UmengReporter.report(AppController.instance().getApplication(), "Msg_List", "成功@某人");
    }
}
