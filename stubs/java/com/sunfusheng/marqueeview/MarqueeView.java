/* Stand-in for MarqueeView (com.sunfusheng.marqueeview), which no registry serves: a ViewFlipper
 * with one single-line TextView per string given to startWithList, sliding up to the next one
 * every few seconds (startFlipping/stopFlipping come from ViewFlipper). */
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

public class MarqueeView extends ViewFlipper {

    private static final int INTERVAL = 3000;
    private static final int ANIMATION_DURATION = 500;

    public MarqueeView(Context context) {
        this(context, null);
    }

    /**
     * XML attributes in attrs reach only ViewFlipper in this stub, and fixed values stand in for
     * them. The library's MarqueeView reads its own attributes, such as interval, animation
     * duration, text size and colour, from the layout.
     */
    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(INTERVAL);
        setInAnimation(slide(1f, 0f));
        setOutAnimation(slide(0f, -1f));
    }

    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    /** Shows the messages one after another, starting with the first. */
    public void startWithList(List<String> messages) {
        stopFlipping();
        removeAllViews();
        if (messages == null || messages.isEmpty()) {
            return;
        }
        for (String message : messages) {
            TextView text = new TextView(getContext());
            text.setText(message);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setTextColor(Color.parseColor("#333333"));
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setDisplayedChild(0);
        if (messages.size() > 1) {
            startFlipping();
        }
    }
}
