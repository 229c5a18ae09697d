/*
 * Pages through ImageViews built beforehand, using each view itself as its page key, so adding,
 * matching and removing pages all work by identity on the same list entries.
 */
package com.selmedor.selmedor.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 每页一张 ImageView（引导页、大图浏览）。
 */
public class IntroduceVpAdapter extends PagerAdapter {

    private List<ImageView> list;

    public IntroduceVpAdapter(List<ImageView> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same instance is attached every time, so it must have no parent here; destroyItem
        // detaching it keeps that true.
        container.addView(list.get(position));
        return list.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
