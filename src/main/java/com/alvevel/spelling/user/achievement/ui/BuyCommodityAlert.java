/*
 * Shows a commodity's details as a card that slides down over the activity's root view, and lets
 * the user exchange it, open its link or share it. The static show builds the view, then sets the
 * piece count, bitmap cache, commodity and listeners in that order, attaches the dimmed backdrop
 * container that wraps the card, and animates it in. setCommodity fills the texts, images and
 * buttons from the commodity and the user's remaining exp, then refreshes a buyer list whose
 * result arrives in onChanged2. Measuring and layout are done by hand around a wave drawable,
 * which is drawn behind the children and also bounds the tap area. A successful buy marks the
 * commodity owned, redraws the card through setCommodity, plays a star animation and reports the
 * new exp.
 */
package com.alvevel.spelling.user.achievement.ui;

import de.greenrobot.event.EventBus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;
import cn.cydevex.ui.widget.XCProgressHUD;
import cn.cydevex.web.WebBridge2;
import cn.weldalor.chat.MessageType;

import com.alvevel.spelling.R;
import com.alvevel.spelling.account.account.InputPhoneNumberActivity;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.gsonparsemodel.ShareInfoItem;
import com.alvevel.spelling.im.model.MessageCard;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.seaworld.animation.FishManager;
import com.alvevel.spelling.thirdpart.share.ShareHelper;
import com.alvevel.spelling.thirdpart.share.ShareInfo2;
import com.alvevel.spelling.ui.widget.LoadingIndicator;
import com.alvevel.spelling.ui.widget.WavingProcessDialog;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.user.achievement.data.BoughtRecord;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.alvevel.spelling.user.achievement.data.CommoditySellList;
import com.alvevel.spelling.user.achievement.data.ExpInfo;
import com.alvevel.spelling.user.achievement.data.LearningStats;
import com.alvevel.spelling.user.achievement.data.PieceBitmapCache;
import com.alvevel.spelling.user.achievement.poster.MakePosterActivity;
import com.alvevel.spelling.user.learn.UserLearnInfoManager;
import com.alvevel.spelling.util.SoundPlayer;
import com.obvalia.route.Router;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.toast.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the card view and the observer of its own buyer list and share results. The card is
 * never attached on its own: initViews wraps it in container, and container is what gets added to
 * the window.
 */
public class BuyCommodityAlert extends RelativeLayout implements
        ObservableList.Observer2, WebBridge2.ShareCallback {

    final private Context context;
    private ImageView closeButton;
    /**
     * Full-screen dimmed backdrop that holds this card; show adds it to the root view and
     * animateOut removes it, so the card's lifetime follows this view.
     */
    public RelativeLayout container;
    private TextView nameView;
    private ImageView commodityImage;
    private TextView originDescView;
    private ImageView starView;
    private View shellContainer;
    private TextView expCountView;
    private TextView pieceCountView;
    private TextView sellCountView;
    private TextView exchangeButton;
    private TextView exchangeHintView;
    private TextView posterButton;
    private TextView descriptionView;
    private LoadingIndicator loadingIndicator;
    private View usersView;
    private ImageView moreView;
    private View obtainLayout;
    private View optionLayout;
    private ImageView ropeImage;
    private View commodityLayout;

    /**
     * Either waveNormal or waveUnsold, picked again on every onMeasure. Its bounds are set there
     * and then serve three uses: the card background in dispatchDraw, the anchor for children in
     * onLayout, and the hit area for the outside-tap dismiss.
     */
    private Drawable currentWave;
    private Drawable waveNormal;
    private Drawable waveUnsold;

    private ImageView secondAvatar;
    private ImageView firstAvatar;

    private ExchangeListener buyListener;
    private DismissListener dismissListener;

    /**
     * Created on the first setCommodity and reused afterwards, so calling setCommodity again after
     * a buy refreshes the same list instead of adding a second observer.
     */
    private CommoditySellList commodityBuyers;

    private CommodityInfo commodity;
    /**
     * Pieces of the commodity the user already holds. It must be set before setCommodity, which
     * reads it to show the count badge and to choose between the off picture (0) and a rendered
     * piece bitmap (above 0).
     */
    private int pieceCount;
    /**
     * True while a buy request is in flight; buyCommodity checks it so repeated taps send only one
     * request.
     */
    private boolean exchanging = false;
    private PieceBitmapCache pieceManager;
    /**
     * Makes dismiss one-shot, so the backdrop, the close button, the outside-tap check and the
     * share callback can all call it without sliding the card out twice or notifying the listener
     * twice.
     */
    private boolean dismissing;

    /**
     * Both sets are built once. onMeasure picks narrowOffsets for type-one commodities and
     * wideOffsets for all others; the two differ only in the hint top (270 dp versus 320 dp).
     */
    OffsetSet wideOffsets = new OffsetSet(getContext(), true);
    OffsetSet narrowOffsets = new OffsetSet(getContext(), false);
    private OffsetSet currentOffsets = wideOffsets;

    /**
     * Each constructor runs initViews, which builds container, adds this card to it and inflates
     * the content.
     */
    public BuyCommodityAlert(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public BuyCommodityAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public BuyCommodityAlert(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Returns without showing anything if the activity is dead or has no root container. Inside an
     * embedded child activity it attaches to the parent so the backdrop covers the whole screen.
     * The setters run before setCommodity because setCommodity reads the piece count and piece
     * cache.
     */
    public static void show(Activity activity,
                            CommodityInfo commodity,
                            int pieceCount,
                            PieceBitmapCache pieceManager,
                            ExchangeListener buyListener,
                            DismissListener dismissListener) {
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        if (activity.getParent() != null) {
            activity = activity.getParent();
        }
        ViewGroup decorView = ViewUtils.getRootContainer(activity);
        if (decorView == null) {
            return;
        }

        BuyCommodityAlert alert = new BuyCommodityAlert(activity);
        alert.setPieceManager(pieceManager);
        alert.setPieceCount(pieceCount);
        alert.setCommodity(commodity);
        alert.setBuyCommodityListener(buyListener);
        alert.setOnDismissListener(dismissListener);
        decorView.addView(alert.container);
        alert.animateIn();
    }

    /**
     * Hides the card and posts the slide, because getHeight is only known once a layout pass has
     * run. Example: a 900 px card starts at translationY -900 and moves down by 900 to 0 in 300
     * ms.
     */
    public void animateIn() {
        setVisibility(INVISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                int height = getHeight();
                setTranslationY(-height);
                setVisibility(VISIBLE);
                animate().translationYBy(height)
                        .setDuration(300)
                        .start();
            }
        });
    }

    /**
     * Slides the card up by its own height, then removes the whole backdrop container from its
     * parent when the animation ends. The parent is null-checked because the container may already
     * be detached.
     */
    public void animateOut() {
        animate().translationYBy(-getHeight())
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ViewGroup parent = (ViewGroup) container.getParent();
                        if (parent != null) {
                            parent.removeView(container);
                        }
                    }
                })
                .start();
    }

    /**
     * True when the commodity is not owned and costs more than the exp left. Example: delta 50
     * with 30 remaining is true, and setCommodity shows 50 - 30 = 20 as the shortfall.
     */
    private boolean needsExchangeHint() {
        return !commodity.isSelected()
                && commodity.getDelta() > AchievementManager.getInstance().getExpInfo().getRemain();
    }

    /**
     * Builds the view tree in a fixed order: the backdrop container, this card added to it
     * centered horizontally, then the inflated content, whose children are found by id and
     * positioned later by onLayout.
     */
    private void initViews() {
        container = new RelativeLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackgroundResource(R.color.bg_black_alpha_70);
        RelativeLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A click on the dimmed backdrop closes the dialog. Taps on the card itself do not get
        // here, because the touch listener below consumes every event that reaches the card.
        container.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                dismiss();
            }
        });

        // a tap outside the card's wave area closes the dialog
        setOnTouchListener(new View.OnTouchListener() {
            // Where the current gesture started, so that ACTION_UP can tell a tap from a drag.
            float downX;
            float downY;
            int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP: {
                        float x = event.getX();
                        float y = event.getY();
                        // Only a tap counts: the finger must move less than the system touch slop
                        // on both axes. The event coordinates are local to this view, the same
                        // space as the wave bounds set in onMeasure, so they can be compared
                        // directly.
                        if (Math.abs(downX - x) < touchSlop &&
                                Math.abs(downY - y) < touchSlop &&
                                currentWave != null) {
                            currentWave.getBounds();
                            if (!currentWave.getBounds().contains((int) x, (int) y)) {
                                dismiss();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Consumes every event, including those inside the wave, so they never fall
                // through to the backdrop's click listener.
                return true;
            }
        });


        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(this, lp);

        // The content is inflated straight into this view. RelativeLayout rules in the layout file
        // have no effect on the positions of these children, because onLayout places them itself.
        inflate(context, R.layout.view_alert_buy_commodity, this);
        setId(R.id.vgExchangeDlg);
        closeButton = (ImageView) findViewById(R.id.imvClose);
        nameView = (TextView) findViewById(R.id.tvName);
        commodityImage = (ImageView) findViewById(R.id.imvCommodity);
        originDescView = (TextView) findViewById(R.id.tvOriginDesc);
        starView = (ImageView) findViewById(R.id.imvStar);
        expCountView = (TextView) findViewById(R.id.tvExpCount);
        pieceCountView = (TextView) findViewById(R.id.tvPieceCount);
        sellCountView = (TextView) findViewById(R.id.tvSellCount);
        exchangeButton = (TextView) findViewById(R.id.tvExchange);
        exchangeHintView = (TextView) findViewById(R.id.tvExchangeHint);
        posterButton = (TextView) findViewById(R.id.tvPoster);
        descriptionView = (TextView) findViewById(R.id.tvDescription);

        loadingIndicator = (LoadingIndicator) findViewById(R.id.imvLoading);
        usersView = findViewById(R.id.vgUsers);
        moreView = (ImageView) findViewById(R.id.imvMore);
        secondAvatar = (ImageView) findViewById(R.id.imvSecond);
        firstAvatar = (ImageView) findViewById(R.id.imvFirst);
        ropeImage = (ImageView) findViewById(R.id.imvRope);
        commodityLayout = findViewById(R.id.vgCommodity);
        shellContainer = findViewById(R.id.vgShellContainer);
        obtainLayout = findViewById(R.id.llObtain);
        optionLayout = findViewById(R.id.llOption);
        // Both wave drawables are loaded once here. onMeasure only switches between them, and
        // waveNormal is the default until then.
        waveUnsold = getResources().getDrawable(R.drawable.bg_commodity_exchange_card_wave_unsell);
        waveNormal = getResources().getDrawable(R.drawable.bg_commodity_exchange_card_wave_normal);
        currentWave = waveNormal;

        closeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                dismiss();
            }
        });

        // Picks the action from the login state and the commodity. Guests go to registration. An
        // unowned type three does a direct link share. An unowned type one opens its link and
        // closes. Other unowned types close when exp is short (type two is exempt and buys
        // anyway), otherwise they buy. An owned commodity opens the share dialog. For owned
        // commodities setCommodity replaces this listener with a direct share.
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.track(v);
                if (AppServices.getAccountManager().isGuest()) {
                    UmengReporter.report(context, "Visitor_Version", "成就页点击兑换");
                    InputPhoneNumberActivity.openRegisterPage(context);
                } else if (commodity != null &&
                        !commodity.isSelected() && commodity.isCommodityTypeThree()) {
                    share(false, -1);
                } else if (commodity != null &&
                        !commodity.isSelected() &&
                        !commodity.isCommodityTypeOne()) {

                    // Example: a normal commodity with delta 50 and 30 exp left closes the dialog
                    // here, while a type-two commodity with the same numbers still reaches
                    // buyCommodity.
                    if (needsExchangeHint() && !commodity.isCommodityTypeTwo()) {
                        // 壳没攒够
                        UmengReporter.report(getContext(), "My_Collection", "读书赚贝壳点击");
                        dismiss();
                        return;
                    } else {
                        buyCommodity();
                    }
                } else if (commodity != null
                        && !commodity.isSelected()
                        && commodity.isCommodityTypeOne()) {
                    // 商品跳转
                    openCommodityLink(commodity);
                    dismiss();
                } else if (commodity != null && commodity.isSelected()) {
                    // 徽章分享
                    share(true, -1);
                }
            }
        });

        loadImages();
    }

    /**
     * Loads the three fixed images: the star through the image service in a posted task, the
     * loading spinner scaled to its view, and the "more" icon decoded to a 20 dp square bitmap.
     */
    private void loadImages() {
        starView.post(new Runnable() {
            @Override
            public void run() {
                AppServices.getImageService()
                        .displayResource(R.drawable.image_star, starView);

            }
        });

        AppServices.getImageService()
                .displayResourceScaled(
                        R.drawable.icon_read_loading_white,
                        loadingIndicator
                );

        Bitmap icon = AppServices.getImageService()
                .loadResourceBitmapSized(
                        R.drawable.more_white,
                        AndroidUtils.dpToPx(20, getContext()),
                        AndroidUtils.dpToPx(20, getContext())
                );
        moreView.setImageBitmap(icon);
    }

    /**
     * Shows a fresh alert on another activity with this alert's commodity, piece count, cache and
     * listeners; this instance is not moved.
     */
    public void showOnActivity(Activity activity) {
        show(activity, commodity, pieceCount, pieceManager, buyListener, dismissListener);
    }

    /**
     * Sizes the card from the intrinsic size of the chosen wave drawable, not from the incoming
     * specs. The final height is the rope height, plus the wave height, plus the height of the
     * option row below the wave.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int windowWidth = dm.widthPixels;
        int windowHeight = dm.heightPixels;
        int orientation = getResources().getConfiguration().orientation;
        int baseWidth = AndroidUtils.dpToPx(546, context);
        currentWave = waveNormal;
        currentOffsets = wideOffsets;

        // Type-one commodities switch to the unsold wave and the narrow offsets, and width and
        // height are read again from that drawable.
        int width = currentWave.getIntrinsicWidth();
        int height = currentWave.getIntrinsicHeight();
        if (commodity != null && commodity.isCommodityTypeOne()) {
            currentWave = waveUnsold;
            currentOffsets = narrowOffsets;
            width = currentWave.getIntrinsicWidth();
            height = currentWave.getIntrinsicHeight();
        }

        // Reads the rope image's height from its previous measurement, because it is measured
        // again only below, and scales it by 81/114. Example: a 114 px rope gives 81 px; a rope
        // not yet measured gives 0.
        int ropeHeight = (int) ((float) ropeImage.getMeasuredHeight() / 114.f * 81.f);
        height += ropeHeight;

        measureView(ropeImage, width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        // The commodity block gets exactly the wave width, so it spans the card, while its height
        // is capped at the wave-plus-rope height.
        commodityLayout.measure(widthSpec, heightSpec);

        measureView(descriptionView, width, height);
        measureView(shellContainer, width, height);
        measureView(obtainLayout, width, height);
        measureView(optionLayout, width, height);
        measureView(exchangeHintView, width, height);

        // The option row is measured a second time with its height capped at the wave height
        // alone. This second measurement is the one setMeasuredDimension and onLayout use.
        widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(currentWave.getIntrinsicHeight(), MeasureSpec.AT_MOST);
        optionLayout.measure(widthSpec, heightSpec);

        measureView(closeButton, width, height);
        // The wave starts below the rope area, so its top equals ropeHeight. Its bounds then drive
        // drawing, hit-testing and child placement.
        currentWave.setBounds(0, ropeHeight, width, height);

        // scale(1f) resets each top to its base value before shift adds the wave top. Without that
        // reset, every measure pass would add ropeHeight again and push the children lower each
        // time.
        currentOffsets.scale(1f);
        currentOffsets.shift(currentWave.getBounds().top);

        setMeasuredDimension(width, height + optionLayout.getMeasuredHeight());
    }

    /**
     * Measures a child with both dimensions capped (AT_MOST), so it can be smaller than the card
     * but not larger.
     */
    public void measureView(View view, int width, int height) {
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        view.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Centers each child horizontally and places it at a fixed top from the current offsets. The
     * option row sits right under the wave, and the close button sits in the wave's top-right
     * corner.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int centerX = (int) (getMeasuredWidth() / 2f);
        layoutView(ropeImage, centerX, 0);
        layoutView(commodityLayout, centerX, currentOffsets.titleOffsets.top);
        layoutView(descriptionView, centerX, currentOffsets.avatarOffsets.top);
        layoutView(shellContainer, centerX, currentOffsets.buttonOffsets.top);
        layoutView(obtainLayout, centerX, currentOffsets.hintOffsets.top);
        layoutView(optionLayout, centerX, currentWave.getBounds().bottom);


        int marginEnd = AndroidUtils.dpToPx(12, context);
        // Keeps a 12 dp inset from the right edge of the wave and, vertically, from the wave top.
        // Example: a 600 px wave, a 60 px button and a 36 px inset give a left edge of 504.
        int dx = currentWave.getBounds().right - closeButton.getMeasuredWidth() - marginEnd;
        int dy = marginEnd + currentWave.getBounds().top;
        closeButton.layout(dx, dy, dx + closeButton.getMeasuredWidth(), dy + closeButton.getMeasuredHeight());

        // When the shortfall hint is shown, it takes the option row's top position, and both
        // buttons are moved down 15 dp with a translation so they do not overlap it.
        if (exchangeHintView.getVisibility() == View.VISIBLE) {
            int offsetY = AndroidUtils.dpToPx(15, context);
            exchangeButton.setTranslationY(offsetY);
            posterButton.setTranslationY(offsetY);
            layoutView(exchangeHintView, centerX, optionLayout.getTop());
        } else {
            exchangeButton.setTranslationY(0);
            posterButton.setTranslationY(0);
        }

    }

    /**
     * Places a view so that its measured width is centered on centerX. Example: a 200 px view
     * centered at 300 gets a left edge of 200.
     */
    public void layoutView(View view, int centerX, int top) {
        int left = (int) (centerX - view.getMeasuredWidth() / 2f);
        view.layout(left, top,
                left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }


    /**
     * Draws the wave before the children so it shows as the card background under them.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        currentWave.draw(canvas);
        super.dispatchDraw(canvas);
    }

    /**
     * Resets the badge, hint and original-price views to GONE, then turns each back on as the
     * commodity requires. It runs on show and again after a successful buy, so each branch must
     * set its views fully rather than rely on earlier state. A null commodity is ignored.
     */
    private void setCommodity(CommodityInfo commodity) {
        if (commodity == null) {
            return;
        }

        this.commodity = commodity;
        pieceCountView.setVisibility(GONE);
        exchangeHintView.setVisibility(GONE);
        originDescView.setVisibility(GONE);
        nameView.setText(commodity.getName());
        if (pieceCount > 0 && !this.commodity.isSelected()) {
            pieceCountView.setVisibility(VISIBLE);
            pieceCountView.setText(String.valueOf(pieceCount));
        }

        ExpInfo expInfo = AchievementManager.getInstance().getExpInfo();
        long remain = expInfo.getRemain();
        boolean needsHint = needsExchangeHint();
        if (needsHint) {
            exchangeHintView.setVisibility(VISIBLE);
            exchangeHintView.setText(getContext().getString(
                    R.string.commodity_exchange_hint,
                    commodity.getDelta() - remain));
        }
        // Owned commodities show the "on" picture. Unowned ones with no pieces show the "off"
        // picture. Unowned ones with pieces show a piece bitmap from the cache, or, if none is
        // cached yet, wait for a render event after registering on the EventBus.
        if (commodity.isSelected()) {
            AppServices.getImageService()
                    .loadImage(commodity.getPictureOnUrl(), new ImageService.LoadCallback() {
                        @Override
                        public void onLoadComplete(boolean successful, Bitmap bitmap, String url) {
                            loadingIndicator.hide();
                            if (bitmap != null && successful) {
                                commodityImage.setImageBitmap(bitmap);
                            }
                        }
                    });
        } else {
            if (pieceCount == 0) {
                AppServices.getImageService()
                        .displayImage(commodity.getPictureOffUrl(), commodityImage, new ImageService.LoadCallback() {
                            @Override
                            public void onLoadComplete(boolean successful, Bitmap bitmap, String url) {
                                loadingIndicator.hide();
                            }
                        });
            } else {
                Bitmap registerImage = pieceManager.getBitmap(this.commodity.getCommodityId());
                if (registerImage != null) {
                    loadingIndicator.hide();
                    commodityImage.setImageBitmap(registerImage);
                } else {
                    // Registers before requesting the render, so a created event posted during
                    // requestRender is not missed. The registration is undone after a successful
                    // buy and when the view detaches.
                    EventBus.getDefault().register(this);
                    pieceManager.requestRender(commodity);
                }
            }
        }

        // Only types other than one and three show a seashell price. Owned and type-two
        // commodities show the raw price, and type two draws it struck through. Other types show
        // the delta.
        if (!commodity.isCommodityTypeOne() && !commodity.isCommodityTypeThree()) {
            // xx贝壳
            expCountView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_seashell, 0, 0, 0);

            String price;
            if (this.commodity.isSelected()) {
                price = String.valueOf(commodity.getRawPrice());
            } else if (this.commodity.isCommodityTypeTwo()) {
                price = String.valueOf(commodity.getRawPrice());

                expCountView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                price = String.valueOf(commodity.getDelta());
            }

            expCountView.setText(price);
        }

        // Starts with the short rope and switches to the long rope for types one and three. The
        // badge layer behind the image is the unsaleable hint for those two types, the discount
        // icon for type two, and the fishbowl for the rest.
        ropeImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_commodity_rope_short));
        Drawable layer;
        if (commodity.isCommodityTypeOne() || commodity.isCommodityTypeThree()) {
            layer = context.getResources().getDrawable(R.drawable.icon_commodity_unsaleable_hint);
            ropeImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_commodity_rope_long));
        } else {
            if (commodity.isCommodityTypeTwo()) {
                layer = context.getResources().getDrawable(R.drawable.icon_commodity_discount);
            } else {
                layer = context.getResources().getDrawable(R.drawable.icon_fishbowl);
            }
        }
        commodityImage.setBackground(layer);

        if (!commodity.isSelected() &&
                commodity.isCommodityTypeTwo()) {
            originDescView.setVisibility(View.VISIBLE);
        }

        // Formats the sell count with the resource pattern. onChanged2 later sets its visibility
        // from the buyer list; for the one hard-coded id it is hidden in both places.
        String countDesc = getResources().getString(R.string.commodity_sell_count_format);
        sellCountView.setText(String.format(countDesc, commodity.getSellCount()));
        // 该商品不显示售出数量
        if (this.commodity.getCommodityId() == 247260945455118L) {
            sellCountView.setVisibility(View.INVISIBLE);
        }

        // 点击生成海报
        if (this.commodity.isSelected() && !TextUtils.isEmpty(this.commodity.getPosterOriginUrl())) {
            posterButton.setVisibility(View.VISIBLE);
            posterButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.track(v);
                    openPoster();
                    dismiss();
                }
            });
        } else {
            posterButton.setVisibility(View.GONE);
            posterButton.setOnClickListener(null);
        }

        descriptionView.setText(this.commodity.getDescription());

        // The button's padding and icons are reset first, because the type-two branch widens the
        // padding to 38 dp and this method can run more than once.
        int padding = AndroidUtils.dpToPx(15, getContext());
        exchangeButton.setPadding(padding, 0, padding, 0);
        exchangeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The branches are checked in order, so ownership wins over type. An owned commodity turns
        // the button into a direct share on channel 1. If it has no poster, the poster button is
        // also reused as a direct share on channel 2.
        if (commodity.isSelected()) {
            exchangeButton.setText(R.string.wx_friend);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_green_selector);
            exchangeButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.track(v);
                    // 分享到微信朋友
                    share(true, 1);
                }
            });

            // An owned commodity with a poster keeps its poster button from above.
            if (TextUtils.isEmpty(this.commodity.getPosterOriginUrl())) {
                posterButton.setVisibility(View.VISIBLE);
                posterButton.setText(R.string.wx_circle);
                posterButton.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.track(v);
                        // 分享到微信朋友圈
                        share(true, 2);
                    }
                });
            }
        } else if (commodity.isCommodityTypeOne()) {
            exchangeButton.setText(R.string.commodity_get_it);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        } else if (needsHint && !commodity.isCommodityTypeTwo()) {
            exchangeHintView.setVisibility(View.INVISIBLE);
            exchangeButton.setText(getContext().getString(
                    R.string.commodity_exchange_hint,
                    commodity.getDelta() - remain));
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        } else if (commodity.isCommodityTypeTwo()) {
            exchangeButton.setText(getContext().getString(
                    R.string.discount_exchange, commodity.getDelta()));
            padding = AndroidUtils.dpToPx(38, getContext());
            exchangeButton.setPadding(padding, 0, padding, 0);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        } else if (commodity.isCommodityTypeThree()) {
            exchangeButton.setText(R.string.commodity_to_get_it);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        } else {
            exchangeButton.setText(R.string.exchange);
            exchangeButton.setBackgroundResource(R.drawable.bn_round_orange_selector);
        }

        // The buyer list is capped at two items, one for each avatar slot. refresh reports back
        // through onChanged2.
        if (commodityBuyers == null) {
            commodityBuyers = new CommoditySellList(commodity.getCommodityId());
            commodityBuyers.addObserver(this);
            commodityBuyers.setLimit(2);
        }

        commodityBuyers.refresh();
    }

    /**
     * Shows a progress dialog and loads the poster image. If that succeeds, it fetches the user's
     * learning stats to set createTime to their day count, then opens the poster editor with the
     * commodity's ratios, color, URL and key. Each path hides the progress dialog, and both
     * failures show a toast. It casts the context to Activity, so the alert must be created with
     * an Activity.
     */
    private void openPoster() {
        UmengReporter.report(context, "achievement_poster",
                String.format("点击%s的生成海报按钮", commodity.getKey()));

        WavingProcessDialog.show((Activity) context);
        AppServices.getImageService().loadImage(
                commodity.getPosterOriginUrl(), new ImageService.LoadCallback() {
                    @Override
                    public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                        if (success && bitmap != null) {
                            MakePosterActivity.PosterShareData data = new MakePosterActivity.PosterShareData();
                            data.ratioX = commodity.getPosterX();
                            data.ratioY = commodity.getPosterY();
                            data.caption = commodity.getColor();
                            data.photoPath = commodity.getPosterOriginUrl();
                            data.sharePrefix = commodity.getKey();
                            UserLearnInfoManager.getInstance().get(AppServices.getAccountManager().getUserId(),
                                    new UserLearnInfoManager.LearnInfoCallback() {
                                        @Override
                                        public void onSuccess(LearningStats learnInfo,
                                                              ShellPaperVip shellPaperVip,
                                                              UserInfo userInfo) {
                                            data.createTime = learnInfo.getDayCount();
                                            MakePosterActivity.open((Activity) context, data);
                                            WavingProcessDialog.hide((Activity) context);
                                        }

                                        @Override
                                        public void onFailure(String tip) {
                                            WavingProcessDialog.hide((Activity) context);
                                            ToastUtils.showShort(tip);
                                        }
                                    });
                        } else {
                            WavingProcessDialog.hide((Activity) context);
                            ToastUtils.showShort(R.string.commodity_poster_download_err);
                        }
                    }
                });
    }

    /**
     * EventBus delivers this method on the main thread by its name. It handles only
     * piece-bitmap-created events for this commodity's id and swaps the spinner for the cached
     * bitmap.
     */
    public void onEventMainThread(EnumHolder event) {
        if (event.getType() == PieceBitmapCache.PieceBitmapEvent.kPieceBitmapCreated) {
            long cid = (Long) event.getValue();
            if (cid == commodity.getCommodityId()) {
                loadingIndicator.hide();
                Bitmap bitmap = pieceManager.getBitmap(cid);
                commodityImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Runs when the two-item buyer list changes. With no buyers, both the sell count and the
     * avatar row are hidden. Otherwise the first one or two buyers' avatars are shown, and a buyer
     * with no user record shows the default placeholder. The "more" icon is shown only when the
     * list reports more buyers. A tap on the row opens the full buyer list in every case.
     */
    @Override
    public void onChanged2() {
        sellCountView.setVisibility(View.VISIBLE);

        if (commodityBuyers.getCount() < 1 ||
                commodity.getCommodityId() == 247260945455118L) {
            sellCountView.setVisibility(View.GONE);
        }

        if (commodityBuyers.getCount() < 1) {
            usersView.setVisibility(View.GONE);
            return;
        } else {
            usersView.setVisibility(View.VISIBLE);
        }

        UserInfo user;
        BoughtRecord boughtRecord = (BoughtRecord) commodityBuyers.getItem(0);
        user = commodityBuyers.findUser(boughtRecord.getUid());
        String url = user != null ? user.getAvatarUrl() : "";
        AppServices.getImageService().displayImageWithPlaceholder(
                url, firstAvatar, R.drawable.default_avatar);

        if (commodityBuyers.getCount() < 2) {
            secondAvatar.setVisibility(View.GONE);
            moreView.setVisibility(View.GONE);
            usersView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.track(v);
                    UmengReporter.report(context, "My_Collection", "查看成就获得点击");
                    CommodityBuyListActivity.launcher.launch(context, commodity.getCommodityId());
                }
            });
        } else {
            secondAvatar.setVisibility(View.VISIBLE);
            boughtRecord = (BoughtRecord) commodityBuyers.getItem(1);
            user = commodityBuyers.findUser(boughtRecord.getUid());
            url = user != null ? user.getAvatarUrl() : "";
            AppServices.getImageService().displayImageWithPlaceholder(
                    url, secondAvatar, R.drawable.default_avatar);
            if (!commodityBuyers.hasMore()) {
                moreView.setVisibility(View.GONE);
                usersView.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.track(v);
                        UmengReporter.report(context, "My_Collection", "查看成就获得点击");
                        CommodityBuyListActivity.launcher.launch(context, commodity.getCommodityId());
                    }
                });
            } else {
                usersView.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.track(v);
                        UmengReporter.report(context, "My_Collection", "查看成就获得点击");
                        CommodityBuyListActivity.launcher.launch(context, commodity.getCommodityId());
                    }
                });
                moreView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setPieceCount(int pieceCount) {
        this.pieceCount = pieceCount;
    }

    private void setBuyCommodityListener(ExchangeListener buyListener) {
        this.buyListener = buyListener;
    }

    private void setOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private void setPieceManager(PieceBitmapCache pieceManager) {
        this.pieceManager = pieceManager;
    }

    /**
     * The listener is told at once, while the slide-out animation is still running, not when the
     * container has been removed.
     */
    private void dismiss() {
        if (!dismissing) {
            dismissing = true;
        } else {
            return;
        }
        animateOut();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }


    /**
     * Bounces the commodity image through scales 1, 1.2, 0.8, 1.1, 0.9 and back to 1 over 700 ms,
     * then shows the star, starts its blink and plays the exchange sound.
     */
    private void playStarAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator animX = ObjectAnimator.ofFloat(commodityImage, "scaleX", 1f, 1.2f, 0.8f, 1.1f, 0.9f, 1f);
        ObjectAnimator animY = ObjectAnimator.ofFloat(commodityImage, "scaleY", 1f, 1.2f, 0.8f, 1.1f, 0.9f, 1f);

        set.setDuration(700);
        set.play(animX).with(animY);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                starView.setVisibility(View.VISIBLE);
                playStarFade();
                SoundPlayer.play(context, R.raw.commodity_exchange);
            }
        });
        set.start();
    }

    /**
     * Takes the star's alpha through three visible-to-hidden swings over 1200 ms, then sets it to
     * GONE so it does not stay over the image.
     */
    private void playStarFade() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(starView, "alpha", 1f, 0f, 1f, 0f, 1f, 0f);
        anim.setDuration(1200);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                starView.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    /**
     * Opens the commodity's route through the router when it has one; otherwise the AR key text is
     * shown as a toast.
     */
    private void openCommodityLink(CommodityInfo commodity) {
        if (!TextUtils.isEmpty(commodity.getRoute())) {
            Router.getInstance().open((Activity) context, commodity.getRoute());
        } else {
            ToastUtils.showShort(commodity.getArKey());
        }
    }

    /**
     * Blocks re-entry with the exchanging flag and a non-clickable button until the response
     * arrives, and both are restored on either outcome. A JSONException while building the body is
     * ignored, so the request can go out without a commodity id.
     */
    private void buyCommodity() {
        if (!exchanging) {
            JSONObject param = new JSONObject();
            try {
                param.put("commodityid", commodity.getCommodityId());
            } catch (JSONException ignored) {
            }
            exchanging = true;
            XCProgressHUD.show((Activity) getContext());
            exchangeButton.setClickable(false);
            ServerApi.post("/base/growthsystem/commodity/buy", param, new HttpTask.TaskCallback() {
                @Override
                public void onTaskFinished(HttpTask task) {
                    XCProgressHUD.hide((Activity) getContext());
                    exchanging = false;
                    exchangeButton.setClickable(true);

                    if (task.response.success) {
                        UmengReporter.report(context, "My_Collection", "兑换成功");
                        if (commodity.isCommodityTypeTwo()) {
                            UmengReporter.report(context, "My_Collection",
                                    "特价成就兑换成功");
                        }
                        // A buy with exactly 4 pieces and a buy with any other count are reported
                        // as different events.
                        if (pieceCount == 4) {
                            UmengReporter.report(context, "My_Collection",
                                    "碎片攒齐兑换动物");
                        } else {
                            UmengReporter.report(context, "My_Collection",
                                    "碎片未齐兑换动物");
                        }
                        // Order matters here: the commodity is marked owned and its sell count
                        // increased before setCommodity redraws the card as owned. If the response
                        // lacks ext or expinfo, the exception is swallowed and none of these
                        // steps, including the listener call and the success toast, take place.
                        try {
                            JSONObject ext = task.response.data.getJSONObject("ext");
                            JSONObject js = ext.getJSONObject("expinfo");
                            ExpInfo expInfo = new ExpInfo();
                            expInfo.parseJson(js);
                            commodity.setSelected(true);
                            commodity.setSellCount(commodity.getSellCount() + 1);
                            setCommodity(commodity);
                            // The card now shows the owned picture, so piece-render events are no
                            // longer needed.
                            EventBus.getDefault().unregister(BuyCommodityAlert.this);

                            playStarAnimation();

                            AchievementManager.getInstance().updateExpInfo(expInfo);
                            if (buyListener != null) {
                                buyListener.onExchanged(expInfo);
                            }
                            FishManager.getInstance().loadRandomList();

                            ToastUtils.showShort(context.getString(R.string.exchange_success));
                        } catch (JSONException ignored) {
                        }
                    } else {
                        UmengReporter.report(context, "My_Collection", "兑换失败");
                        ToastUtils.showShort(task.response.errorMessage());
                    }

                    // Runs after both success and failure, so the achievement count is refreshed
                    // whatever the server answered.
                    AchievementManager.getInstance().refreshAchieveCount();
                }
            });
        }
    }

    /**
     * Told about a successful buy with the exp info parsed from the server response.
     */
    public interface ExchangeListener {
        void onExchanged(ExpInfo newExp);
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Builds the share model. The title depends on whether the commodity is shown off (byAnimal)
     * or asked for. The thumbnail is the image view's bitmap on a white background; it is null if
     * the drawable is not a BitmapDrawable. The link is the fetched share URL, or the commodity's
     * own URL when that is empty.
     */
    ShareHelper.Companion.ShareModel buildShareInfo(boolean byAnimal, ShareInfoItem item) {
        ShareHelper.Companion.ShareModel shareData = new ShareHelper.Companion.ShareModel();

        String title = "我想得到蓝鲸词汇的海洋成就「" + commodity.getName() + "」，请你为我助攻！";
        if (byAnimal) {
            title = "快来看看我的成就「" + commodity.getName() + "」，一起背蓝鲸词汇收获新成就吧！";
        }
        shareData.setTitle(title);

        String content = "背蓝鲸词汇获得海洋成就，伙伴鱼、海底神龙、大白鲨、海精灵各种萌物在等着你呢~快来背单词吧！";
        shareData.setText(content);

        Bitmap icon;
        try {
            // A cast failure or a missing drawable lands in the catch block and leaves the
            // thumbnail null instead of failing the share.
            BitmapDrawable img = (BitmapDrawable) commodityImage.getDrawable();
            icon = img.getBitmap();
        } catch (Exception e) {
            icon = null;
        }

        if (icon != null) {
            try {
                icon = withBackground(icon, Color.WHITE);
            } catch (Exception ignored) {
            }
        }

        shareData.setThumbnail(icon);

        String url = item == null ? null : item.getShareurl();
        if (TextUtils.isEmpty(url)) {
            url = commodity.getShareUrl();
        }

        shareData.setLink(url);
        shareData.setDescription(commodity.getPictureOnUrl());

        // The chat card embeds the commodity share URL, UTF-8 URL-encoded into a /web route. If
        // encoding fails, card stays null and the model has no channel handler.
        MessageCard card = null;
        try {
            card = new MessageCard(
                    title,
                    title,
                    AppServices.getAccountManager().getAvatar(),
                    commodity.getShareUrl(),
                    title,
                    "/web?url=" + URLEncoder.encode(commodity.getShareUrl(), "utf-8"),
                    shareData.getText(),
                    AppServices.getAccountManager().getAvatar());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (card != null) {
            shareData.setChannelHandler(
                    new ShareInfo2(MessageType.kPalFishLink, card.toJson().toString()));
        }

        return shareData;
    }

    /**
     * Fetches server share info for "attainment" and builds the model in the callback. The
     * non-byAnimal path shares the link straight to the kWeiXinCircle platform. The byAnimal path
     * uses ShareHelper with this alert as callback: channel -1 opens the share dialog, and any
     * other value shares directly on that channel. A null commodity does nothing.
     */
    private void share(final boolean byAnimal, final int channel) {
        if (commodity == null) {
            return;
        }

        final Activity activity = (Activity) getContext();
        UmengReporter.report(activity, "My_Collection", "点击炫耀一下_成就动物");

        ShareHelper.Companion.fetchShareInfo("attainment",
                new Function1<ShareInfoItem, Unit>() {
                    @Override
                    public Unit invoke(ShareInfoItem item) {
                        ShareHelper.Companion.ShareModel shareModel = buildShareInfo(byAnimal, item);
                        if (!byAnimal) {
                            AppServices.getShareManager().shareLink(
                                    ShareUtils.SharePlatform.kWeiXinCircle,
                                    (Activity) getContext(),
                                    shareModel.getTitle(),
                                    shareModel.getText(),
                                    shareModel.getLink(),
                                    shareModel.getThumbnail(),
                                    shareModel.getDescription(),
                                    true, null, byAnimal ? BuyCommodityAlert.this : null
                            );
                        } else {
                            ShareHelper helper = new ShareHelper(activity);
                            helper.setContent(shareModel);
                            helper.setChannelHandler(shareModel.getChannelHandler());
                            helper.setShareCallback(BuyCommodityAlert.this);
                            if (channel == -1) {
                                helper.showShareDialog("", true);
                            } else {
                                helper.performShareClick("", true, null, channel);
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, filled with the color and with the source
     * drawn at the origin, so transparent pixels take the background color. Example: a transparent
     * PNG on Color.WHITE becomes opaque with a white backdrop. The source bitmap is left as it is.
     */
    public static Bitmap withBackground(Bitmap bitmap, int backgroundColor) {
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawColor(backgroundColor);//填充背景色
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, 0, 0, paint);//填充绘制的图像
        return bitmapResult;
    }

    @Override
    public void onShareResult(boolean successful, ShareUtils.SharePlatform platform) {
        if (successful) {
            UmengReporter.report(context, "My_Collection", "分享成功_成就动物");
        }
    }

    /**
     * Picking a platform in the share dialog closes the alert.
     */
    @Override
    public void onShareSelected(ShareUtils.SharePlatform platform) {
        dismiss();
    }

    /**
     * Unregistering on detach covers the case where the dialog closes while a piece render is
     * still pending.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Holds the top positions of the four content blocks in pixels. It converts base dp values
     * once at construction; scale then rescales them, and shift offsets them by the wave top.
     */
    private static class OffsetSet {
        ScaledOffset titleOffsets = new ScaledOffset();
        ScaledOffset avatarOffsets = new ScaledOffset();
        ScaledOffset buttonOffsets = new ScaledOffset();
        ScaledOffset hintOffsets = new ScaledOffset();
        private float scale = 1f;

        OffsetSet(Context context, boolean isWide) {
            if (isWide) {
                titleOffsets.baseTop = AndroidUtils.dpToPx(36, context);
                avatarOffsets.baseTop = AndroidUtils.dpToPx(211, context);
                buttonOffsets.baseTop = AndroidUtils.dpToPx(274, context);
                hintOffsets.baseTop = AndroidUtils.dpToPx(320, context);
            } else {
                titleOffsets.baseTop = AndroidUtils.dpToPx(36, context);
                avatarOffsets.baseTop = AndroidUtils.dpToPx(211, context);
                buttonOffsets.baseTop = AndroidUtils.dpToPx(274, context);
                hintOffsets.baseTop = AndroidUtils.dpToPx(270, context);
            }
        }

        /**
         * Non-positive factors are ignored and the previous scale is kept. Each call rewrites
         * every top from its base value, which is what lets onMeasure call scale and then shift on
         * each pass.
         */
        void scale(float scale) {
            if (scale <= 0) {
                return;
            }
            this.scale = scale;
            titleOffsets.scale(scale);
            avatarOffsets.scale(scale);
            buttonOffsets.scale(scale);
            hintOffsets.scale(scale);
        }

        /**
         * The shift is multiplied by the current scale before it is added. Example: scale 1 and a
         * wave top of 81 px move a 36 dp title top, say 108 px, to 189 px.
         */
        public void shift(float dy) {
            dy = dy * scale;
            titleOffsets.shiftTop(dy);
            avatarOffsets.shiftTop(dy);
            buttonOffsets.shiftTop(dy);
            hintOffsets.shiftTop(dy);
        }
    }

    /**
     * Stores a base top and bottom together with their scaled values. Only the top is read in this
     * class's layout code.
     */
    private static class ScaledOffset {
        public int top;
        public int bottom;

        public int baseTop;
        public int baseBottom;

        public void scale(float fraction) {

            if (fraction <= 0) {
                return;
            }
            // Truncates toward zero after scaling. Example: a base of 211 at 0.5 gives 105.
            top = (int) (baseTop * fraction);
            bottom = (int) (baseBottom * fraction);
        }

        /**
         * Adds to the current scaled top, so it has to follow scale, which resets top; otherwise
         * repeated shifts add up.
         */
        public void shiftTop(float shiftY) {
            top += shiftY;
        }
    }

}
