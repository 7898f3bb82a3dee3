/*
 * Supplies Point values for a ValueAnimator: evaluate casts the start and end objects to Point and
 * hands them to evaluatePoint, which blends them with the single control point fixed at
 * construction.
 */
package com.alvevel.spelling.seaworld.animation;

import android.animation.TypeEvaluator;
import android.graphics.Point;

public class BezierPointEvaluator implements TypeEvaluator {

    private Point controlPoint;

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return evaluatePoint(fraction, (Point) startValue, (Point) endValue);
    }

    public BezierPointEvaluator(Point controlPoint) {
        this.controlPoint = controlPoint;
    }

    public  Point evaluatePoint(float fraction, Point startPoint, Point endPoint) {
        Point point = new Point();
        point.x = (int) ((1 - fraction) * (1 - fraction) * startPoint.x + 2 * fraction * (1 - fraction) * controlPoint.x + fraction * fraction * endPoint.x);
        // x moves linearly, only y follows the quadratic curve
        point.x = startPoint.x + (int) ((endPoint.x - startPoint.x) * fraction);
        // Quadratic Bezier in y: at fraction 0.5 with start y 0, control y 100 and end y 0, the
        // result is 0.25*0 + 2*0.5*0.5*100 + 0.25*0 = 50.
        point.y = (int) ((1 - fraction) * (1 - fraction) * startPoint.y + 2 * fraction * (1 - fraction) * controlPoint.y + fraction * fraction * endPoint.y);
        return point;
    }
}
