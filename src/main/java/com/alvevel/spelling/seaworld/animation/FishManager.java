/*
 * Keeps one shared list of commodities fetched from the server, hands them out in turn, builds the
 * swim animation for a view and mirrors bitmaps off the main thread. loadRandomList replaces the
 * list and posts kRandomListUpdate on EventBus once a successful response arrives, after which
 * callers use getCount and nextCommodity. createFishAnimator joins a curved translation with a
 * rotation of equal length. processBitmap mirrors a bitmap in an AsyncTask and returns the result
 * through a callback on the main thread.
 */
package com.alvevel.spelling.seaworld.animation;

import de.greenrobot.event.EventBus;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.utils.BitmapUtils;
import com.obvalia.utils.EnumHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.cydevex.media.AndroidUtils;

public class FishManager {

    public enum ListEvent {
        kRandomListUpdate
    }

    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static FishManager instance = null;
    private final List<CommodityInfo> commodities = new ArrayList<>();
    /**
     * Starts at -1 so that the first nextCommodity call returns index 0.
     */
    private int currentIndex = -1;

    public static FishManager getInstance() {
        if (instance == null) {
            instance = new FishManager();
        }
        return instance;
    }

    public void loadRandomList() {
        JSONObject jsonObject = new JSONObject();
        ServerApi.post("/base/growthsystem/commodity/random/sell/uid/list", jsonObject, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                // On a failed response the old list is kept and no event is posted.
                if (!task.response.success) {
                    return;
                }
                commodities.clear();
                JSONArray result = task.response.data.optJSONObject("ent").optJSONArray("items");
                // With no items array the list stays empty, but the update event is still posted.
                if (null != result) {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject crtCommodity = result.optJSONObject(i);
                        CommodityInfo crtCommidityInfo = new CommodityInfo();
                        crtCommidityInfo.parse(crtCommodity);
                        commodities.add(crtCommidityInfo);
                    }
                }
                EventBus.getDefault().post(new EnumHolder(ListEvent.kRandomListUpdate));
            }
        });
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public void processBitmap(Bitmap bitmap, BitmapCallback callback) {
        new BitmapTask(callback).execute(bitmap);
    }

    public int getCount() {
        return commodities.size();
    }

    /**
     * Cycles through the list: with 3 items the index runs 0, 1, 2, 0. On an empty list the modulo
     * by zero throws ArithmeticException, so callers check getCount first. The modulo also brings
     * the index back into range after a reload shrinks the list.
     */
    public CommodityInfo nextCommodity() {
        currentIndex++;
        currentIndex %= commodities.size();
        return commodities.get(currentIndex);
    }

    public Animator createFishAnimator(final View view,  int height, int width, final int viewSize, int distance, boolean left2Right) {
        // The negative offset places the off-screen end of the path 120dp past the left edge.
        // wideRange keeps random heights at least 20dp above the bottom.
        int sideOffset = AndroidUtils.dpToPx(-120, AppController.instance().getApplication());//init offset
        int wideRange = height - AndroidUtils.dpToPx(20, AppController.instance().getApplication());
        int x1, x2;
        if (left2Right) {
            x1 = sideOffset;
            x2 = width;
        } else {
            x1 = width;
            x2 = sideOffset;
        }
        int y1, y2;
        // Start and end heights are each picked at random in [0, wideRange).
        y1 = (int)(Math.random() * wideRange);
        y2 = (int)(Math.random() * wideRange);

        int cpX = width/2;
        int cpy = wideRange/2;
        // Whole seconds from 6 to 14: 6 plus a value in [0, 9), truncated. Speed 10 gives a 10000
        // ms run.
        int speed = (int)(6+Math.random() * 9);

        ValueAnimator animator1 = ValueAnimator.ofObject(new BezierPointEvaluator(new Point(cpX, cpy)), new Point(x1, y1), new Point(x2, y2));

        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Point point = (Point) valueAnimator.getAnimatedValue();
                view.setTranslationX(point.x);
                // Subtracting half of viewSize centres the view vertically on the curve point.
                view.setTranslationY(point.y - (viewSize/2));
            }
        });
        animator1.setDuration(speed * 1000);

        // With distance 0 the view turns through a random 30–89 degrees times speed, for example
        // 45*10 = 450 degrees. Any other distance animates from 0 to 0, so the view does not
        // rotate.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "rotation", 0, (distance == 0 ? (int) (30 + Math.random() * 60) : 0)*speed);
        animator2.setDuration(speed*1000);
        AnimatorSet animatorSet = new AnimatorSet();
        // Both animators have the same duration, so the rotation and the path finish together.
        animatorSet.playTogether(animator1, animator2);
        return animatorSet;
    }

    /**
     * Being a static nested class, the task holds only its callback and no reference to
     * FishManager.
     */
    private static class BitmapTask extends AsyncTask<Bitmap, Integer, Bitmap> {

        private final BitmapCallback callback;

        public BitmapTask(BitmapCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            return process(params);
        }

        /**
         * Only the first bitmap passed to execute is mirrored.
         */
        protected Bitmap process(Bitmap... params) {
            return BitmapUtils.mirror(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // onPostExecute runs on the main thread, so the callback may touch views directly.
            deliver(bitmap);
        }

        protected void deliver(Bitmap bitmap) {
            callback.onBitmapReady(bitmap);
        }


    }

}
