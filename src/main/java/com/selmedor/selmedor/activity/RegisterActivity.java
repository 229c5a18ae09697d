/*
 * Registration screen that collects phone, SMS code, password, name, a province/city/district
 * picked from a server-supplied area tree, a street address and an invite code, then posts them as
 * JSON. onCreate builds the views and requests the area tree, whose reply fills data and the three
 * parallel lists that showAddressPop hands to the picker. The picker callback stores the chosen
 * names and codes in the province/city/area fields, which toRegister later sends. Every request
 * body passes through HumaUtils.toEncrypt, and every reply passes through HumaUtils.toDecrypt
 * before Gson parses it.
 */
package com.selmedor.selmedor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.AreaBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.ToolsUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private ImageView ivBack;
    private EditText etPhone;
    private EditText etCode;
    private Button btCode;
    private EditText etPassword;
    private EditText etName;
    private TextView tvAddress;
    private EditText etAddress;
    private EditText etShare;
    private Button btRegister;
    private LinearLayout llCheck;
    private ImageView ivCheck;
    private LinearLayout llAgreement;
    private LinearLayout llPrivacy;
    /**
     * Created only after a successful SMS send. onDestroy cancels it so that ticks stop touching
     * btCode once the screen is gone.
     */
    private TimeCount timeCount;
    /**
     * Picker columns built by isGetArea in the same order as data. options2Items.get(i) holds the
     * cities of province i, and options3Items.get(i).get(j) holds the districts of city j in that
     * province.
     */
    private ArrayList<String> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    /**
     * Area tree from the server. It stays null until isGetArea gets code 0, and address taps are
     * ignored while it is null.
     */
    private List<AreaBean.DataBean> data;
    /**
     * Names of the picked province, city and district. The picker callback overwrites all three on
     * every selection, and toRegister sends them as they are.
     */
    private String province = "";
    private String city = "";
    private String area = "";

    /**
     * Codes for the picked entries, stored as strings built from getCode(). A code is empty for
     * any level the picked entry lacks.
     */
    private String province_code = "";
    private String city_code = "";
    private String area_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        // Starts loading the area tree at once, so it can be ready before the user taps the
        // address field.
        getData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeCount != null) {
            // cancel stops further onTick and onFinish calls. Nulling the field means a second
            // onDestroy check finds no timer.
            timeCount.cancel();
            timeCount = null;
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("注册");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        etPhone = findViewById(R.id.et_register_phone);
        etCode = findViewById(R.id.et_register_code);
        btCode = findViewById(R.id.bt_register_code);
        btCode.setOnClickListener(this);
        etPassword = findViewById(R.id.et_register_password);
        etName = findViewById(R.id.et_register_name);
        tvAddress = findViewById(R.id.tv_register_address);
        tvAddress.setOnClickListener(this);
        etAddress = findViewById(R.id.et_register_address);
        etShare = findViewById(R.id.et_register_share);
        btRegister = findViewById(R.id.bt_register_register);
        btRegister.setOnClickListener(this);
        llCheck = findViewById(R.id.ll_register_check);
        llCheck.setOnClickListener(this);
        ivCheck = findViewById(R.id.iv_register_check);
        llAgreement = findViewById(R.id.ll_register_agreement);
        llAgreement.setOnClickListener(this);
        llPrivacy = findViewById(R.id.ll_register_privacy);
        llPrivacy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.bt_register_code:
                // The number is validated before sending. The button is then made unclickable so
                // repeated taps cannot fire several requests, and getCode's callbacks restore it.
                if (!ToolsUtils.checkPhone(etPhone.getText().toString())) {
                    showToast("请输入正确的手机号");
                } else {
                    btCode.setClickable(false);
                    getCode();
                }
                break;
            case R.id.tv_register_address:
                // Hides the soft keyboard first so it does not sit over the picker.
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                /* 隐藏软键盘 */
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // If the area request has not succeeded yet, the tap only hides the keyboard and
                // no picker opens.
                if (data != null) {
                    showAddressPop();
                }
                break;
            case R.id.ll_register_check:
                // Toggles the agreement tick. isAdd refuses to register unless ivCheck is
                // selected.
                if (ivCheck.isSelected()) {
                    ivCheck.setSelected(false);
                } else {
                    ivCheck.setSelected(true);
                }
                break;
            case R.id.ll_register_agreement://用户协议
                // The two agreement rows both open TextsActivity and differ only in the type
                // extra: 1 here and 2 for the privacy row.
                Intent intent_agreement = new Intent(this, TextsActivity.class);
                intent_agreement.putExtra("type", 1);
                startActivity(intent_agreement);
                break;
            case R.id.ll_register_privacy:
                Intent intent_privacy = new Intent(this, TextsActivity.class);
                intent_privacy.putExtra("type", 2);
                startActivity(intent_privacy);
                break;
            case R.id.bt_register_register:
                // The button is disabled only after every check passes, so a failed check leaves
                // it clickable. toRegister's callbacks re-enable it.
                if (isAdd()) {
                    //防抖
                    btRegister.setClickable(false);
                    toRegister();
                }
                break;
        }
    }

    /**
     * Posts the phone number with type "register". Both callbacks re-enable btCode, and a reply
     * that fails to decode or parse is swallowed.
     */
    private void getCode() {
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", etPhone.getText().toString());
        map.put("type", "register");
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v1/sendSms")//
                .tag(this)//
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // Re-enabled before isGet runs, so a non-zero code leaves the button
                        // usable. A zero code disables it again inside isGet for the countdown.
                        btCode.setClickable(true);
                        try {
                            isGet(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        btCode.setClickable(true);
                    }
                });
    }

    /**
     * Code 0 means the SMS was sent. The button then turns gray and unclickable while a 120 s
     * countdown runs; any other code only shows a failure toast.
     */
    private void isGet(String string) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(string, BaseBean.class);
        int code = baseBean.getCode();
        if (code == 0) {
            showToast("发送成功");
            btCode.setText("重新发送（" + 120 + "）");
            btCode.setBackgroundResource(R.drawable.bt_background_gray);
            btCode.setTextColor(Color.parseColor("#666666"));
            btCode.setClickable(false);
            // 总共120s，每秒回调一次
            timeCount = new TimeCount(120000, 1000);
            timeCount.start();
        } else {
            showToast("发送失败");
        }
    }

    //定义计时器类
    private class TimeCount extends CountDownTimer {
        /**
         * Countdown bound to this activity's btCode. isGet creates it with 120000 ms in total and
         * a tick every 1000 ms.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
            // Remaining milliseconds are truncated to whole seconds, so 119600 ms left shows as
            // 119.
            btCode.setText("重新发送（" + l / 1000 + "）");
        }

        @Override
        public void onFinish() {
            // Restores the label, clickability, white text and normal background that isGet
            // changed, so that a new code can be requested.
            btCode.setText("重新发送");
            btCode.setClickable(true);
            btCode.setTextColor(Color.parseColor("#ffffff"));
            btCode.setBackgroundResource(R.drawable.bt_background);
        }
    }

    /**
     * Sends is_tree set to 1 and reads the reply as a three-level tree in isGetArea. Only
     * onSuccess is handled here, so until a code-0 reply arrives, data stays null.
     */
    private void getData() {
        Map<String, Object> map = new HashMap<>();
        map.put("is_tree", 1);
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v3/getArea")//
                .tag(this)//
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            isGetArea(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {

                        }
                    }
                });
    }

    /**
     * Parses the reply twice: first as BaseBean to read the code, then, only when the code is 0,
     * as AreaBean for the tree. The option lists are cleared before refilling so a repeat call
     * does not append duplicates. Any other code leaves data and the lists as they were.
     */
    private void isGetArea(String response) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(response, BaseBean.class);
        int code = baseBean.getCode();
        if (code == 0) {
            AreaBean areaBean = gson.fromJson(response, AreaBean.class);
            data = areaBean.getData();
            // 选项1
            options1Items.clear();
            // 选项2
            options2Items.clear();
            // 选项3
            options3Items.clear();
            // Example: province P with cities C1 and C2, where C1 has district D1 and C2 has none.
            // This gives options1Items [P], options2Items [[C1, C2]] and options3Items [[[D1],
            // []]].
            for (int i = 0; i < data.size(); i++) {//遍历省份
                AreaBean.DataBean dataBean = data.get(i);
                options1Items.add(dataBean.getName());
                List<AreaBean.DataBean.SonBeanX> son = dataBean.getSon();
                // 该省的城市列表（第二级）
                ArrayList<String> cityList = new ArrayList<>();
                // 该省的所有地区列表（第三极）
                ArrayList<ArrayList<String>> areas = new ArrayList<>();
                for (int j = 0; j < son.size(); j++) {//遍历该省份的所有城市
                    AreaBean.DataBean.SonBeanX sonBean = son.get(j);
                    cityList.add(sonBean.getName());
                    List<AreaBean.DataBean.SonBeanX.SonBean> sonSon = sonBean.getSon();
                    ArrayList<String> areaList = new ArrayList<>();
                    for (int k = 0; k < sonSon.size(); k++) {
                        AreaBean.DataBean.SonBeanX.SonBean sonBean1 = sonSon.get(k);
                        areaList.add(sonBean1.getName());
                    }
                    // Added even when empty, so that the districts of city j stay at index j.
                    areas.add(areaList);
                }
                options2Items.add(cityList);
                options3Items.add(areas);
            }
        }
    }

    /**
     * 显示地址选择器
     */
    private void showAddressPop() {
        // A new picker is built on every tap, so setSelectOptions(0, 0) starts it on the first
        // province and city rather than on the previous choice.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                AreaBean.DataBean dataBean = data.get(options1);
                // options1 indexes data directly because options1Items was built from data in the
                // same order. options2 and options3 index the son lists the same way.
                province = dataBean.getName();
                province_code = dataBean.getCode() + "";
                List<AreaBean.DataBean.SonBeanX> son = dataBean.getSon();
                // When a province has no cities, or a city has no districts, the fields for the
                // missing levels are left empty.
                city = "";
                city_code = "";
                area = "";
                area_code = "";
                if (son != null && son.size() > 0) {
                    AreaBean.DataBean.SonBeanX sonBean = son.get(options2);
                    city = sonBean.getName();
                    city_code = sonBean.getCode() + "";
                    List<AreaBean.DataBean.SonBeanX.SonBean> sonSon = sonBean.getSon();
                    if (sonSon != null && sonSon.size() > 0) {
                        AreaBean.DataBean.SonBeanX.SonBean sonBean2 = sonSon.get(options3);
                        area = sonBean2.getName();
                        area_code = sonBean2.getCode() + "";
                    }
                }
                // The label joins the names with no separator, so province P, city C and district
                // D show as PCD. isAdd treats a non-empty label as a chosen address.
                tvAddress.setText(province + city + area);
            }
        }).setTitleText("选择地址")//标题名称
                .setContentTextSize(16)//字号
                .setDividerColor(Color.LTGRAY)
                .setSelectOptions(0, 0)//设置默认选中项
                .isRestoreItem(true)//切换时是否还原，设置默认选中第一项
                .isCenterLabel(false) //是否只显示中间选中项的label文字，false则每项item全部都带有label
                .setLabels("", "", "")
                .setBackgroundId(0)
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {//滚动回调

                    }
                })
                .build();
        // The three lists must stay parallel to data, or the indexes passed to the select callback
        // would not match the entries read from data.
        pvOptions.setPicker(options1Items, options2Items, options3Items);//添加数据源
        pvOptions.show();
    }

    /**
     * 检测条件
     */
    private boolean isAdd() {
        // Checks run in form order and stop at the first failure, so only one toast shows per tap.
        // The password needs at least 6 characters of any kind.
        if (!ToolsUtils.checkPhone(etPhone.getText().toString())) {
            showToast("请输入正确的手机号");
            return false;
        } else if (etCode.getText().toString().equals("")) {
            showToast("请输入验证码");
            return false;
        } else if (etPassword.getText().toString().equals("")) {
            showToast("请输入密码(6位数字)");
            return false;
        } else if (etPassword.getText().toString().length() < 6) {
            showToast("请输入6位密码");
            return false;
        } else if (etName.getText().toString().equals("")) {
            showToast("请输入真实姓名");
            return false;
        } else if (tvAddress.getText().toString().equals("")) {
            showToast("请选择省份");
            return false;
        } else if (etAddress.getText().toString().equals("")) {
            showToast("请输入详细地址");
            return false;
        } else if (etShare.getText().toString().equals("")) {
            showToast("请输入邀请码");
            return false;
        } else if (!ivCheck.isSelected()) {
            showToast("请阅读协议和政策");
            return false;
        }
        return true;
    }

    /**
     * Shows the loading popup before the request, and both callbacks dismiss it and re-enable
     * btRegister. The entered name is sent as both name and admin, and desc is always empty. The
     * area fields carry whatever the last picker selection stored.
     */
    private void toRegister() {
        showLoadPop();
        Map<String, Object> map = new HashMap<>();
        map.put("invite", etShare.getText().toString());
        map.put("name", etName.getText().toString());
        map.put("admin", etName.getText().toString());
        map.put("mobile", etPhone.getText().toString());
        map.put("code", etCode.getText().toString());
        map.put("password", etPassword.getText().toString());
        map.put("province", province);
        map.put("city", city);
        map.put("area", area);
        map.put("province_code", province_code);
        map.put("city_code", city_code);
        map.put("area_code", area_code);
        map.put("address", etAddress.getText().toString());
        map.put("desc", "");
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://api.shop.example/api/v1/register")//
                .tag(this)//
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissLoadPop();
                        btRegister.setClickable(true);
                        try {
                            // A reply that fails to decode or parse is swallowed, leaving the form
                            // as it is with the button already re-enabled.
                            isSuccess(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadPop();
                        btRegister.setClickable(true);
                    }
                });
    }

    /**
     * Code 0 shows a success toast and closes this screen. Any other code keeps the form filled so
     * the user can try again.
     */
    private void isSuccess(String response) {
        Gson gson = new Gson();
        BaseBean baseBean = gson.fromJson(response, BaseBean.class);
        int code = baseBean.getCode();
        if (code == 0) {
            showToast("注册成功");
            finish();
        } else {
            showToast("注册失败");
        }
    }
}
