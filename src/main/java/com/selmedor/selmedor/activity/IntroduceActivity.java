/*
 * Shows a swipe-through of images from the arrDrawable array resource, then leads into
 * MainActivity. onCreate stores isfirst as false in the config preferences as soon as the screen
 * opens, before the user reaches the end. initData builds one ImageView per array entry for the
 * pager and reveals the button only when the last page is selected. The button opens MainActivity
 * and finishes this activity.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.IntroduceVpAdapter;

import java.util.ArrayList;
import java.util.List;

public class IntroduceActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager vp;
    private IntroduceVpAdapter adapter;
    private List<ImageView> ivList;
    private Button bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);
        MyApp.config_mSharedPref.putSharePrefBoolean("isfirst", false);
        initStatusBarDarkFont();
        initViews();
        initData();
    }

    public void initViews() {
        vp = (ViewPager) findViewById(R.id.vp_introduce);
        bt = (Button) findViewById(R.id.bt_introduce);
    }

    public void initData() {
        // Every drawable is fetched inside the loop before recycle runs, since a TypedArray must
        // not be read after it is recycled.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.arrDrawable);
        ivList = new ArrayList<ImageView>();
        for (int i = 0; i < typedArray.length(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Drawable drawable = typedArray.getDrawable(i);
            Glide.with(this).load(drawable).into(imageView);
            ivList.add(imageView);
        }
        typedArray.recycle();
        adapter = new IntroduceVpAdapter(ivList);
        vp.setAdapter(adapter);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Once shown, the button is never hidden again, even if the user swipes back to an
                // earlier page.
                if (position == ivList.size() - 1) {
                    bt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        bt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_introduce:
                startActivity(new Intent(this, MainActivity.class));
                // Finishing removes the intro from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
                break;
            default:
                break;
        }
    }
}
