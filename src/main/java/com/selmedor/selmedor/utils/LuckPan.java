/*
 * Custom View that draws a wheel of equal sectors and spins it. setItems sets labels,
 * setLuckNumber picks the target sector, and startAnim drives startAngle frame by frame with a
 * redraw on each frame. At the end the angle is folded into 0 to 360 and the label under the top
 * pointer goes to the callback.
 */
package com.selmedor.selmedor.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 抽奖转盘：按 items 平分扇形，指针在正上方。startAnim() 转几圈后停在 setLuckNumber 选定的扇形，
 * 再把指针所指的奖项交给 LuckPanAnimEndCallBack。
 */
public class LuckPan extends View {

    private static final int[] COLORS = {0xFFFFD54F, 0xFFFF8A65};
    private static final float POINTER = 270;    // 指针角度（0 = 3 点钟方向，顺时针）

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private String[] items = new String[0];
    /**
     * Index of the sector to stop on; values wrap modulo items.length because the stop angle is
     * taken modulo 360.
     */
    private int luckNumber;
    private float startAngle;                    // 第 0 个扇形的起始角
    private ValueAnimator animator;
    private LuckPanAnimEndCallBack callBack;

    public LuckPan(Context context) {
        this(context, null);
    }

    public LuckPan(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setItems(String[] items) {
        this.items = items;
        invalidate();
    }

    public void setLuckNumber(int luckNumber) {
        this.luckNumber = luckNumber;
    }

    public void setLuckPanAnimEndCallBack(LuckPanAnimEndCallBack callBack) {
        this.callBack = callBack;
    }

    public void startAnim() {
        // With no labels there is nothing to land on; a spin already running is left alone rather
        // than restarted.
        if (items.length == 0 || (animator != null && animator.isRunning())) {
            return;
        }
        float sweep = 360f / items.length;
        // 转 5 圈以上，让第 luckNumber 个扇形的中线停在指针处
        float stop = mod(POINTER - sweep * luckNumber - sweep / 2 - startAngle);
        // Example: 6 items give sweep 60; with luckNumber 2 and startAngle 0, stop = mod(270 - 120
        // - 30 - 0) = 120, so the spin runs from 0 to 1920, putting sector 2's middle at 270.
        animator = ValueAnimator.ofFloat(startAngle, startAngle + 5 * 360 + stop);
        animator.setDuration(4000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after cancel(), so the reported label is whichever one lies under the
                // pointer at that moment.
                startAngle = mod(startAngle);
                // Continuing the example: 1920 folds to 120, and (int)(mod(270 - 120) / 60) =
                // (int)2.5 = 2.
                int index = (int) (mod(POINTER - startAngle) / (360f / items.length));
                if (callBack != null) {
                    callBack.onAnimEnd(items[index]);
                }
            }
        });
        animator.start();
    }

    private static float mod(float angle) {
        // Java % keeps the sign of the left side: -30 % 360 is -30, so adding 360 and taking %
        // again gives 330; 400 gives 40.
        return (angle % 360 + 360) % 360;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 0.9 leaves room for the pointer, whose base sits r/10 above the rim: 1.1 × 0.9 =
        // 0.99 of the half-size.
        float r = Math.min(cx, cy) * 0.9f;
        if (items.length == 0 || r <= 0) {
            return;
        }
        float sweep = 360f / items.length;
        rect.set(cx - r, cy - r, cx + r, cy + r);
        paint.setTextSize(r / 6);
        for (int i = 0; i < items.length; i++) {
            float angle = startAngle + i * sweep;
            paint.setColor(COLORS[i % 2]);
            canvas.drawArc(rect, angle, sweep, true, paint);
            double mid = Math.toRadians(angle + sweep / 2);
            paint.setColor(Color.WHITE);
            // Labels sit at 65% of the radius on the sector's middle line; r/18 shifts the
            // baseline down.
            canvas.drawText(items[i], cx + (float) (r * 0.65 * Math.cos(mid)),
                    cy + (float) (r * 0.65 * Math.sin(mid)) + r / 18, paint);
        }
        // 正上方的指针
        Path path = new Path();
        path.moveTo(cx - r / 10, cy - r - r / 10);
        path.lineTo(cx + r / 10, cy - r - r / 10);
        path.lineTo(cx, cy - r + r / 8);
        path.close();
        paint.setColor(Color.RED);
        canvas.drawPath(path, paint);
    }
}
