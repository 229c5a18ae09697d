/* Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout), which no registry serves: a
 * FrameLayout around one content view. A vertical drag down while the content can't scroll up
 * calls onRefresh, a drag up while it can't scroll down calls onLoadmore; the content follows the
 * finger while dragging. autoLoadmore calls onLoadmore directly. While refreshing or loading, no
 * new pull starts; finishRefresh/finishLoadmore end that state after their delay. */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Imitates the pull-to-refresh layout without any header or footer view: only the first child
 * moves, by half the finger's travel and at most 100dp, and a release after at least 48dp of
 * travel starts a refresh or a load. The library instead draws a header and footer that show
 * progress. Its listeners are still called.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private final float triggerDistance;
    private final float maxOffset;

    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private int state = IDLE;
    private float downY;
    /** +1 while pulling down, -1 while pulling up, 0 when not dragging. */
    private int dragDirection;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 48 * density;
        maxOffset = 100 * density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        this.loadmoreListener = listener;
    }

    @Override
    public void finishRefresh(int delayed) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == REFRESHING) {
                    state = IDLE;
                }
            }
        }, Math.max(0, delayed));
    }

    @Override
    public void finishLoadmore(int delayed) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == LOADING) {
                    state = IDLE;
                }
            }
        }, Math.max(0, delayed));
    }

    @Override
    public void autoLoadmore() {
        startLoadmore();
    }

    private void startRefresh() {
        if (state != IDLE || refreshListener == null) {
            return;
        }
        state = REFRESHING;
        refreshListener.onRefresh(this);
    }

    private void startLoadmore() {
        if (state != IDLE || loadmoreListener == null) {
            return;
        }
        state = LOADING;
        loadmoreListener.onLoadmore(this);
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canPullDown() {
        View content = content();
        return refreshListener != null && (content == null || !content.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        View content = content();
        return loadmoreListener != null && (content == null || !content.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY() - downY);
                break;
            default:
                break;
        }
        return dragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragDirection = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragDirection == 0) {
                    startDragIfPulled(dy);
                }
                if (dragDirection != 0) {
                    moveContent(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragDirection > 0 && dy >= triggerDistance) {
                    startRefresh();
                } else if (dragDirection < 0 && -dy >= triggerDistance) {
                    startLoadmore();
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startDragIfPulled(float dy) {
        if (state != IDLE || Math.abs(dy) <= touchSlop) {
            return;
        }
        if (dy > 0 && canPullDown()) {
            dragDirection = 1;
        } else if (dy < 0 && canPullUp()) {
            dragDirection = -1;
        }
    }

    private void moveContent(float dy) {
        View content = content();
        if (content == null) {
            return;
        }
        float offset = dragDirection > 0 ? Math.max(0, dy) : Math.min(0, dy);
        offset = offset / 2;
        content.setTranslationY(Math.max(-maxOffset, Math.min(maxOffset, offset)));
    }

    private void endDrag() {
        dragDirection = 0;
        View content = content();
        if (content != null && content.getTranslationY() != 0) {
            content.animate().translationY(0).setDuration(200).start();
        }
    }
}
