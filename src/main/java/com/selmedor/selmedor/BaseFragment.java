/*
 * Base fragment with a toast helper and a loading popup that shows an animated image centered on
 * screen. showLoadPop keeps the popup in loadPop, and dismissLoadPop closes it.
 */
package com.selmedor.selmedor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

public class BaseFragment extends Fragment{
    public PopupWindow loadPop;
    protected void showToast(String msg) {
        // getActivity() supplies the context, so this should be called only while the fragment is
        // attached.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Each call dismisses the popup shown before, then builds a new one and keeps it in loadPop for
     * dismissLoadPop.
     */
    public void showLoadPop(Context context) {
        dismissLoadPop();
        View view = LayoutInflater.from(context).inflate(R.layout.pop_add, null, false);
        ImageView iv = (ImageView)view.findViewById(R.id.iv_pop);
        // The layout is inflated from the given context, but the animation is loaded from the
        // fragment's activity.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.iv_anim_auction_coming);
        iv.startAnimation(anim);
        loadPop = new PopupWindow(view, ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT,true);
        loadPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadPop.setOutsideTouchable(true);
        loadPop.setTouchable(true);
        View parent = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        loadPop.showAtLocation(parent,Gravity.CENTER, 0, 0);
        loadPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }
    public void dismissLoadPop(){
        // Does nothing when no popup was built or when it is already closed, so it can be called
        // at any time.
        if (loadPop !=null && loadPop.isShowing()) {
            loadPop.dismiss();
        }
    }
}
