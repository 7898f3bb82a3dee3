/*
 * Shows a guide-card popup inside an activity's root container. show loads the background picture,
 * and the book cover when a URL is given, then showDialog reuses or inflates the one dialog view
 * and binds the data to it. bindData wires the picture click to the route, toggles the book view
 * and picks a text layout by gtype. Closing reports act 1 and a picture click reports act 2
 * through GuideCardReporter. The stored gtype acts as a guard, so an attached dialog is not
 * rebound for the same card type.
 */
package com.alvevel.spelling.base.commen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageService;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.RichTextHelper;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.gsonparsemodel.BaseGuideInfo;
import com.alvevel.spelling.ui.widget.BookView;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.route.Router;

public class CommentDlg extends NewStandardDlg {
    /**
     * Starts as "" so the first showDialog with a real gtype always binds; a later call with an
     * equal gtype skips binding.
     */
    private String gtype = "";
    /**
     * These fields keep the last bound data so onShow can replay showDialog with it.
     */
    private Bitmap bgBitmap;
    private Bitmap coverBitmap;

    private BaseGuideInfo guideInfo;
    private String route;

    @BindView(R.id.img_bg)
    ImageView imgBg;
    @BindView(R.id.tv_desc)
    TextView tvDesc;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.bookview)
    BookView bookview;

    /**
     * Only the height derived from this width is written to the layout params.
     */
    private int picWidth;
    private MediaPlayer mediaPlayer;

    public CommentDlg(@NonNull Context context) {
        super(context);
    }

    public CommentDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(final Activity activity, final BaseGuideInfo guideInfo) {
        // Nothing is shown when the activity is dead, pic is empty, or a load fails. When a cover
        // URL is given, both images must load before the dialog appears.
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        // An embedded activity hands the dialog to its parent, so it covers the whole parent
        // screen.
        Activity targetActivity = activity.getParent() == null ? activity : activity.getParent();

        String pic = guideInfo.getPic();
        final String route = guideInfo.getRoute();
        final String coverUrl = guideInfo.getBookCover();
        final String gtype = guideInfo.getGType();

        if (!TextUtils.isEmpty(pic)) {
            final Activity finalTargetActivity = targetActivity;
            AppServices.getImageService().loadImage(pic, new ImageService.LoadCallback() {
                @Override
                public void onLoadComplete(boolean s, Bitmap bitmap, String s1) {
                    if (s && bitmap != null) {
                        if (TextUtils.isEmpty(coverUrl)) {
                            showDialog(finalTargetActivity, bitmap, route, null, gtype, guideInfo);
                        } else {
                            AppServices.getImageService().loadImage(coverUrl,new ImageService.LoadCallback(){

                                @Override
                                public void onLoadComplete(boolean s, Bitmap bitmap1, String s1) {
                                    if (s && bitmap1 != null) {
                                        showDialog(finalTargetActivity, bitmap, route, bitmap1, gtype, guideInfo);
                                    }
                                }
                            });
                        }

                    }
                }
            });

        }


    }

    private static void showDialog(final Activity activity, final Bitmap bitmap, final String route, Bitmap coverBitmap, String gtype, final BaseGuideInfo guideInfo) {
        // Checked again because this runs after the asynchronous image loads, when the activity
        // may already be gone.
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }
        Activity targetActivity = activity.getParent() == null ? activity : activity.getParent();

        ViewGroup rootView = ViewUtils.getRootContainer(targetActivity);

        if (rootView != null) {

            final CommentDlg dlg;

            // The dlg_commen id limits each root container to one dialog. A new one is inflated
            // without attaching and then added; an existing one that is dismissing is kept by
            // resetDismissing.
            if ((CommentDlg) rootView.findViewById(R.id.dlg_commen) == null) {
                dlg = (CommentDlg) LayoutInflater.from(targetActivity).inflate(R.layout.common_dlg, rootView, false);
                rootView.addView(dlg);
            } else {
                dlg = (CommentDlg) rootView.findViewById(R.id.dlg_commen);
                if (dlg.isDismissing()) {
                    dlg.resetDismissing();
                }
            }

            // With an equal gtype nothing below runs, so the visible content stays as it was,
            // though a pending dismiss was still cancelled above.
            if (!dlg.gtype.equals(gtype)) {
                dlg.setPicWidth(bitmap);
                dlg.bindData(bitmap, route, coverBitmap, gtype, guideInfo);
                dlg.setDimissOnTouch(false);
                if (dlg.mediaPlayer != null) {
                    dlg.mediaPlayer.release();
                }

            }
        }
    }

    /**
     * For example, a minimum screen side of 1080 px and a percent of 0.8 give picWidth 864. A
     * 600x400 bitmap then gets height 864*400/600 = 576. The bitmap width must be non-zero, and
     * imgBg must sit in a ConstraintLayout.
     */
    private void setPicWidth(Bitmap bitmap) {
        float screenSize = AndroidUtils.getMinScreenSize(getContext());
        ViewGroup.LayoutParams params = imgBg.getLayoutParams();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;

        picWidth = (int) (layoutParams.matchConstraintPercentWidth * screenSize);
        params.height = picWidth * bitmap.getHeight() / bitmap.getWidth();
    }

    @Override
    public void onShow(Activity activity) {
        // If this view is still in that root, its gtype matches and no rebinding happens; a newly
        // inflated dialog is bound from these stored fields.
        showDialog(activity, bgBitmap, route, coverBitmap, gtype, guideInfo);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Landscape is checked once at inflate and divides the width percent by 2.3. For example,
        // 0.8 becomes about 0.348, so setPicWidth on a 1080 px side gives 375.
        if (!AndroidUtils.isPortrait(getContext())) {
            ViewGroup.LayoutParams params = imgBg.getLayoutParams();
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) params;
            layoutParams.matchConstraintPercentWidth /= 2.3f;
        }
    }

    @Override
    protected void onCloseClick() {
        super.onCloseClick();
        // Act code 1 marks closing the card.
        GuideCardReporter.reportClick(gtype, 1);
    }

    public void bindData(Bitmap bitmap, final String route, Bitmap coverBitmap, String gtype, BaseGuideInfo guideInfo) {
        // State is stored before the activity check, so onShow can still replay it even when
        // binding the views is skipped.
        this.bgBitmap = bitmap;
        this.route = route;
        this.coverBitmap = coverBitmap;
        this.gtype = gtype;
        this.guideInfo = guideInfo;
        Activity activity = ViewUtils.getActivity(this);
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        imgBg.setImageBitmap(bitmap);
        imgBg.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                GuideCardReporter.reportClick(CommentDlg.this.gtype, 2);
                Activity activity = ViewUtils.getActivity(CommentDlg.this);
                // The route comes from the bindData argument; the dialog is dismissed whether or
                // not a route was opened.
                if (!TextUtils.isEmpty(route) && !BaseActivity.isActivityDead(activity)) {
                    Router.getInstance().open(activity, route);
                }
                dismissView(false);
            }
        });

        // The book view is shown only when a cover bitmap was loaded.
        if (coverBitmap == null) {
            bookview.setVisibility(GONE);
        } else {
            bookview.setVisibility(VISIBLE);
            bookview.setBookCoverBitmap(coverBitmap);
        }

        // "child_folk_course_remind" puts the title into tvDesc as one centred 18sp line and hides
        // tvTitle. The in-advance type shows the title plus a two-line, left-aligned 14sp
        // description. Any other type makes both texts INVISIBLE, so they keep their space.
        if ("child_folk_course_remind".equals(this.gtype)) {
            tvTitle.setVisibility(GONE);
            tvDesc.setVisibility(VISIBLE);
            RichTextHelper.setHtmlText(tvDesc, guideInfo.getTitle());

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tvDesc.getLayoutParams();
            params.verticalBias = 0.76f;
            tvDesc.setTextSize(18);
            tvDesc.setGravity(Gravity.CENTER);
            tvDesc.setSingleLine();
        } else if ("child_folk_course_remind_in_advance".equals(this.gtype)) {
            tvTitle.setVisibility(VISIBLE);
            RichTextHelper.setHtmlText(tvTitle, guideInfo.getTitle());

            tvDesc.setVisibility(VISIBLE);
            RichTextHelper.setHtmlText(tvDesc, guideInfo.getDesc());

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) tvDesc.getLayoutParams();
            params.verticalBias = 0.74f;
            tvDesc.setTextSize(14);
            tvDesc.setGravity(Gravity.LEFT);
            tvDesc.setMaxLines(2);
        } else {
            tvTitle.setVisibility(INVISIBLE);
            tvDesc.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A player set on this view is released when it leaves the window, like on rebind in
        // showDialog.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
