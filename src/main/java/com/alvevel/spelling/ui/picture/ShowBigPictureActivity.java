/*
 * Shows pictures full screen in a pager, one ViewZoomAndCover per page, and can also act as a
 * selection screen. A static start method copies the picture list into a shared static field,
 * which initData and the pager adapter then read. In selectable mode a check box and a send button
 * let the user build up the selected list, within the maximum count when one is set. The selection
 * is returned as the activity result with a send flag. onPageScrolled and the check box listener
 * share the suppressCheckEvent flag, so a check change caused by paging is not read as the user
 * ticking or unticking the box.
 */
package com.alvevel.spelling.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.ViewPagerFixed;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.image.Picture;
import com.obvalia.image.UrlPicture;
import com.obvalia.log.LogReporter2;
import com.obvalia.route.Router;
import com.obvalia.utils.toast.ToastUtils;
import cn.analytics.auto.track.click.ClickTracker;

import java.util.ArrayList;

public class ShowBigPictureActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private View topView;
    private View bottomView;
    private TextView countText;

    /**
     * View-only entry point: nothing can be selected, landscape is off, there is no limit and no
     * request code.
     */
    public static void startWithItems(Context context, ArrayList<Picture> items, int index) {
        ArrayList<PhotoCatalogLoader.PhotoItem> photoItems = new ArrayList<>();
        if (null != items) {
            for (Picture picture : items) {
                // A downloaded picture is shown from its URL value, and any other picture from its
                // source value.
                if (picture.isDownloaded()) {
                    photoItems.add(new PhotoCatalogLoader.PhotoItem(picture.getUrl()));
                } else {
                    photoItems.add(new PhotoCatalogLoader.PhotoItem(picture.getSource()));
                }
            }
        }
        startWithPictures(context, photoItems, index, false, false, null, 0, 0);
    }

    public static void startWithPictures(Context context,
                                         ArrayList<PhotoCatalogLoader.PhotoItem> pictures,
                                         int currentIndex,
                                         boolean selectable,
                                         boolean landscape,
                                         ArrayList<PhotoCatalogLoader.PhotoItem> selectedPictures,
                                         int maxCount,
                                         int requestCode) {

        Intent intent = new Intent(context, ShowBigPictureActivity.class);
        // The list goes through a static field rather than the intent. It is assigned before the
        // empty check, so an empty or null call still replaces whatever list was there and then
        // returns without starting anything.
        ShowBigPictureActivity.pictures = pictures;
        if (null == ShowBigPictureActivity.pictures || ShowBigPictureActivity.pictures.size() == 0) {
            return;
        }

        intent.putExtra("index", currentIndex);
        intent.putExtra("select_able", selectable);
        intent.putExtra("selected_pics", selectedPictures);
        intent.putExtra("count", maxCount);
        intent.putExtra("landscape", landscape);
        Router.getInstance().addHistory(
                new Pair<String, String>(ShowBigPictureActivity.class.getName(), "/app/util/show_big_picture"));
        if (selectable) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Shared by every instance of this screen, so opening a second one replaces the pictures the
     * first one reads.
     */
    private static ArrayList<PhotoCatalogLoader.PhotoItem> pictures = new ArrayList<>();
    private ViewPagerFixed viewPager;
    private int currentIndex = 0;
    private boolean selectable;
    private CheckBox checkBox;
    // Set while a page change updates the check box, so that its listener ignores the change
    private boolean suppressCheckEvent = false;
    private int maxCount;
    private ArrayList<PhotoCatalogLoader.PhotoItem> selectedPictures;
    private TextView sendButton;
    private ImageView backButton;
    private boolean landscape;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_show_big_picture;
    }

    @Override
    protected boolean isAvailable() {
        // Reads the launch extras written by startWithPictures, so this must run before initData,
        // which uses them.
        maxCount = getIntent().getIntExtra("count", 0);
        selectedPictures = (ArrayList<PhotoCatalogLoader.PhotoItem>) getIntent().getSerializableExtra("selected_pics");
        currentIndex = getIntent().getIntExtra("index", 0);
        selectable = getIntent().getBooleanExtra("select_able", false);
        landscape = getIntent().getBooleanExtra("landscape", false);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance rebuilt from saved state is logged and closed instead of being restored.
        if (null != savedInstanceState) {
            LogReporter2.logModuleMessage("crashTrace", "reinstall activity");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void initViews() {
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        backButton = (ImageView) findViewById(R.id.ivBack);
        sendButton = (TextView) findViewById(R.id.bnSend);
        countText = (TextView) findViewById(R.id.textCount);
        topView = findViewById(R.id.vgTop);
        bottomView = findViewById(R.id.vgBottom);
    }

    @Override
    protected void initData() {
        // Shown 1-based: currentIndex 2 of 5 pictures reads "3/5".
        countText.setText(currentIndex + 1 + "/" + pictures.size());
        viewPager.setAdapter(new PhotoPagerAdapter());
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(this);
        viewPager.setEnabled(false);
        if (!selectable) {
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        } else {
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            // In selectable mode the page counter is hidden, leaving the top and bottom bars to
            // carry the selection controls.
            countText.setVisibility(View.GONE);
        }
        bindViews();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @AutoClick
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                ClickTracker.track(compoundButton);
                // The flag swallows exactly one callback, the one caused by a setChecked call made
                // in code, and then clears itself.
                if (suppressCheckEvent) {
                    suppressCheckEvent = false;
                    return;
                }
                if (checked) {
                    // Single-choice mode: with maxCount 1 and a different picture already chosen,
                    // ticking the box replaces it instead of refusing.
                    if (maxCount == 1 && !selectedPictures.isEmpty()
                            && !isSelected(pictures.get(currentIndex))) {
                        selectedPictures.clear();
                        selectedPictures.add(pictures.get(currentIndex));
                    } else if (canSelectMore() && !isSelected(pictures.get(currentIndex))) {
                        selectedPictures.add(pictures.get(currentIndex));
                    } else if (!isSelected(pictures.get(currentIndex))) {
                        // At the limit, the tick is reverted with the flag set, so the reverting
                        // callback is ignored.
                        suppressCheckEvent = true;
                        compoundButton.setChecked(false);
                    }
                } else {
                    if (isSelected(pictures.get(currentIndex))) {
                        deselect(pictures.get(currentIndex));
                    }
                }
                bindViews();
            }
        });
    }

    private boolean canSelectMore() {
        // maxCount 0 or below means no limit. With maxCount 9 and 9 pictures selected, this shows
        // the limit message and returns false.
        if (maxCount <= 0 || selectedPictures.size() < maxCount) {
            return true;
        }
        ToastUtils.showShort(getString(R.string.select_x_pics_at_most, maxCount));
        return false;
    }

    @Override
    @AutoClick
    public void onClick(View view) {
        ClickTracker.track(view);
        int id = view.getId();
        if (R.id.bnSend == id) {
            finishWithResult(true);
        } else if (R.id.ivBack == id) {
            finishWithResult(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Fires many times while a page moves, and position is the page now on the left. The flag
        // is raised before any setChecked call and lowered again where the box already shows the
        // right state, because then no listener callback arrives to clear it.
        suppressCheckEvent = true;
        currentIndex = position;
        if (selectedPictures != null && isSelected(pictures.get(position))) {
            if (checkBox.isChecked()) {
                suppressCheckEvent = false;
            } else {
                checkBox.setChecked(true);
            }
        } else {
            if (checkBox.isChecked()) {
                checkBox.setChecked(false);
            } else {
                suppressCheckEvent = false;
            }
        }
        countText.setText(currentIndex + 1 + "/" + pictures.size());
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Pictures are matched by path, not by object, because the selected list holds objects
     * separate from the ones in the pager list.
     */
    private boolean isSelected(PhotoCatalogLoader.PhotoItem picture) {
        for (PhotoCatalogLoader.PhotoItem pic : selectedPictures) {
            if (pic.getPath().equals(picture.getPath())) {
                return true;
            }
        }
        return false;
    }

    private boolean deselect(PhotoCatalogLoader.PhotoItem picture) {
        for (PhotoCatalogLoader.PhotoItem pic : selectedPictures) {
            if (pic.getPath().equals(picture.getPath())) {
                // Returns straight after removing the first match, so the list is not iterated
                // again after it has changed.
                selectedPictures.remove(pic);
                return true;
            }
        }
        return false;
    }

    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page builds a new view. selectable decides whether tapping the picture closes
            // the screen.
            ViewZoomAndCover view = new ViewZoomAndCover(ShowBigPictureActivity.this, selectable);
            view.setPicture(AppServices.getPictureCache()
                    .getPicture(ShowBigPictureActivity.this, UrlPicture.PictureType.kOrdinaryUri,
                            pictures.get(position).getPath()));
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return null == pictures ? 0 : pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Only selectable mode has a send button to label. With a limit it reads the OK text followed
     * by "(2/9)". With no limit it reads OK alone when nothing is chosen, or OK followed by "(2)".
     */
    private void bindViews() {
        if (selectable) {
            if (maxCount > 0) {
                sendButton.setText(getString(R.string.ok) + "(" + selectedPictures.size() + "/"
                        + maxCount + ")");
            } else {
                if (selectedPictures.isEmpty()) {
                    sendButton.setText(getString(R.string.ok));
                } else {
                    sendButton.setText(getString(R.string.ok) + "(" + selectedPictures.size()
                            + ")");
                }
            }
        }
    }

    private void finishWithResult(boolean send) {
        Intent intent = new Intent();
        intent.putExtra("selected_pics", selectedPictures);
        intent.putExtra("send", send);
        // RESULT_OK is set even on back, so callers read the send extra to tell sending apart from
        // cancelling.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed so that leaving always returns the current selection with
            // send false.
            finishWithResult(false);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
