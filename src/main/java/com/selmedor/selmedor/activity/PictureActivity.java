/*
 * Shows a swipeable gallery of image URLs from the launching Intent's "img" extra, with one
 * Glide-loaded ImageView per URL in a ViewPager. A row of radio-button dots, one per image, is
 * kept in step both ways: swiping checks the dot with the same index, and checking a dot moves the
 * pager.
 */
package com.selmedor.selmedor.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bumptech.glide.Glide;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.IntroduceVpAdapter;

import java.util.ArrayList;
import java.util.List;

public class PictureActivity extends BaseActivity {

    private ImageView ivBack;
    private RadioGroup rg;
    private RadioButton[] arrRadioButton;
    private ViewPager vp;
    private IntroduceVpAdapter adapter;

    private List<ImageView> ivList = new ArrayList<>();
    private List<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        // Extras must be present and "img" must hold the list, since initView reads it without a
        // null check.
        list = (List<String>) getIntent().getExtras().getSerializable("img");
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        vp = (ViewPager) findViewById(R.id.vp_picture);
        for (int i = 0; i < list.size(); i++) {
            ImageView iv = new ImageView(PictureActivity.this);
            Glide.with(PictureActivity.this).load(list.get(i)).into(iv);
            ivList.add(iv);
        }
        adapter = new IntroduceVpAdapter(ivList);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Pages and dots match one-to-one by index; this array is filled further down in
                // initView, before any page change can occur.
                arrRadioButton[i].setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        rg = (RadioGroup) findViewById(R.id.rg_picture);
        // 圆点的个数要和图片的个数一致
        arrRadioButton = new RadioButton[list.size()];
        for (int i = 0; i < list.size(); i++) {
            RadioButton rb = new RadioButton(PictureActivity.this);
            rb.setButtonDrawable(R.drawable.dots);// 设置按钮的样式
            rg.addView(rb);
            arrRadioButton[i] = rb;
        }
        // Needs at least one image; an empty list makes this index 0 throw.
        arrRadioButton[0].setChecked(true);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked button's id back to its position; the onPageSelected that
                // follows re-checks the same dot, so no loop follows.
                for (int j = 0; j < arrRadioButton.length; j++) {
                    if (arrRadioButton[j].getId() == i) {
                        vp.setCurrentItem(j);
                    }
                }
            }
        });
    }


}
