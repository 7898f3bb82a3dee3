/*
 * Turns a view about its vertical axis with a 3D Camera rotation, moving linearly in interpolated
 * time from fromDegrees to toDegrees around a fixed pivot point. The Camera is only created in
 * initialize, so applyTransformation depends on the animation framework calling initialize first.
 */
package com.alvevel.spelling.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 中心点旋转动画
 * Use Camera instead of rotate Animation
 */

public class CenterRotateAnimation extends Animation {

    private final float pivotX;
    private final float pivotY;
    private final float fromDegrees;
    private final float toDegrees;
    /**
     * Created in initialize, not in the constructor, so it is null until the animation is
     * initialized.
     */
    private Camera camera;

    public CenterRotateAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, from 0 to 180 at interpolatedTime 0.25 gives 45 degrees.
        float seta = fromDegrees
                + (toDegrees - fromDegrees) * interpolatedTime;

        Matrix matrix = t.getMatrix();

        // save and restore keep each frame's rotation from piling onto the camera state left by
        // the frame before.
        camera.save();
        camera.translate(0, 0, 0);
        camera.rotateY(seta);
        //camera矩阵值加入动画的Transformation3D
        camera.getMatrix(matrix);
        camera.restore();

        //中心位置作为旋转动画的原点
        matrix.preTranslate(-pivotX, -pivotY);
        // Paired with the preTranslate, this moves the pivot to the origin before the rotation and
        // back after it, so the view turns about (pivotX, pivotY) and not its top-left corner.
        matrix.postTranslate(pivotX, pivotY);
    }
}
