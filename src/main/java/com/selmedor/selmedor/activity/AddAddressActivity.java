/*
 * Lets the user create a shipping address or edit an existing one, then send it to the server.
 * When the starting intent carries an "address" extra, the form is prefilled from it, and its id
 * is sent so that record is the one changed. On create, getData fetches the province/city/area
 * tree, and isGetArea flattens it into three parallel name lists for a three-level picker.
 * Picking, or prefilling, writes the shared name and code fields that toAddAddress later reads.
 * The submit button runs isAdd first and posts only if every check passes; a zero response code
 * closes the screen.
 */
package com.selmedor.selmedor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.bean.AddressBean;
import com.selmedor.selmedor.bean.AreaBean;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.ToolsUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity implements View.OnClickListener {
    private ImageView ivBack, ivLocation, ivDefault;
    private TextView tvTitle, tvAddress;
    private LinearLayout llAddress;
    private RelativeLayout rlDefault;
    private EditText etName, etPhone, etAddress;
    private Button bt;
    /**
     * Area tree from the server. It stays null until a getArea reply with code 0 arrives, and
     * onClick will not open the picker while it is null.
     */
    private List<AreaBean.DataBean> data;
    /**
     * Address being edited, or null for a new one. Only when it is present is an "id" added to the
     * submit request.
     */
    private AddressBean.DataBean dataBean;
    /**
     * Kept parallel to data: options1Items[p] is province p's name, options2Items[p] its city
     * names, and options3Items[p][c] the area names of city c. That lets the picker's indices be
     * mapped straight back onto data.
     */
    private ArrayList<String> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    /**
     * Names and codes sent on submit. They stay empty or 0 until prefilled from dataBean or chosen
     * in the picker.
     */
    private String province = "", city = "", area = "";
    private int province_code = 0, city_code = 0, area_code = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        // getExtras() returns null when the intent has no extras, as with AddressActivity's add
        // button. In that case dataBean stays null and the screen works in create mode.
        if (getIntent().getExtras() != null) {
            dataBean = (AddressBean.DataBean) getIntent().getExtras().getSerializable("address");
        }
        // dataBean must be read before initView, because initView uses it to prefill. getData is
        // asynchronous, so the picker data arrives some time after the form is shown.
        initView();
        getData();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("添加地址");

        etName = (EditText) findViewById(R.id.et_address_name);
        etPhone = (EditText) findViewById(R.id.et_address_phone);
        llAddress = (LinearLayout) findViewById(R.id.ll_address_address);
        llAddress.setOnClickListener(this);
        tvAddress = (TextView) findViewById(R.id.tv_address_address);
        ivLocation = (ImageView) findViewById(R.id.iv_address_location);
        ivLocation.setOnClickListener(this);
        etAddress = (EditText) findViewById(R.id.et_address_address);
        rlDefault = (RelativeLayout) findViewById(R.id.rl_address_default);
        rlDefault.setOnClickListener(this);
        ivDefault = (ImageView) findViewById(R.id.iv_address_default);
        bt = (Button) findViewById(R.id.bt_address);
        bt.setOnClickListener(this);

        if (dataBean != null) {
            etName.setText(dataBean.getUser_name());
            etPhone.setText(dataBean.getMobile());
            etAddress.setText(dataBean.getAddress());
            // The stored codes are copied along with the names, so an address saved without
            // opening the picker is resubmitted with its original codes.
            province = dataBean.getProvince();
            province_code = dataBean.getProvince_code();
            city = dataBean.getCity();
            city_code = dataBean.getCity_code();
            area = dataBean.getArea();
            area_code = dataBean.getArea_code();
            // The names are joined with no separator, e.g. "A" + "B" + "C" shows "ABC". isAdd only
            // checks that this text is non-empty.
            tvAddress.setText(province + city + area);
            // is_default 1 turns the default toggle on, and any other value turns it off.
            if (dataBean.getIs_default() == 1) {
                ivDefault.setSelected(true);
            } else {
                ivDefault.setSelected(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.ll_address_address:
                // Hides the soft keyboard left open by the text fields so it does not cover the
                // picker.
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Taps before the area reply has been parsed do nothing.
                if (data != null)
                    showAddressPop();
                break;
            case R.id.rl_address_default:
                // The selected state of this icon is the only place the default choice is kept;
                // toAddAddress reads it at submit time.
                ivDefault.setSelected(!ivDefault.isSelected());
                break;
            case R.id.bt_address:
                if (isAdd())
                    toAddAddress();
                break;
            default:
                break;
        }
    }

    private void getData() {
        Map<String, Object> map = new HashMap<>();
        // Sends is_tree = 1. isGetArea reads the reply as a nested province → city → area tree.
        map.put("is_tree", 1);
        JSONObject jsonObject = new JSONObject(map);
        PostRequest request = OkGo.<String>post("https://api.shop.example/api/v3/getArea")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // If decryption or parsing throws, the exception is dropped and data keeps its old
                // value, which is null on first load.
                try {
                    isGetArea(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {

                }
            }
        });
    }

    private void isGetArea(String body) {
        // The body is parsed twice: first as BaseBean to read the code, then as AreaBean for the
        // tree. A non-zero code leaves data and all three lists untouched.
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        if (baseBean.getCode() == 0) {
            AreaBean areaBean = new Gson().fromJson(body, AreaBean.class);
            data = areaBean.getData();
            // Clears the lists so a repeated load replaces the entries instead of appending to
            // them.
            options1Items.clear();
            options2Items.clear();
            options3Items.clear();
            // Example: one province with cities C0 (areas A, B) and C1 (area D) gives
            // options1Items=[P], options2Items=[[C0, C1]], options3Items=[[[A, B], [D]]].
            for (int p = 0; p < data.size(); p++) {
                AreaBean.DataBean dataBean = data.get(p);
                options1Items.add(dataBean.getName());
                List<AreaBean.DataBean.SonBeanX> citys = dataBean.getSon();
                ArrayList<String> cityList = new ArrayList<>();//该省的城市列表（第二级）
                ArrayList<ArrayList<String>> areaList = new ArrayList<>();//该省的所有地区列表（第三级）
                for (int c = 0; c < citys.size(); c++) {
                    AreaBean.DataBean.SonBeanX cityBean = citys.get(c);
                    String cityName = cityBean.getName();
                    cityList.add(cityName);
                    List<AreaBean.DataBean.SonBeanX.SonBean> areas = cityBean.getSon();
                    ArrayList<String> areaName = new ArrayList<>();
                    for (int a = 0; a < areas.size(); a++) {
                        String area = areas.get(a).getName();
                        areaName.add(area);
                    }
                    areaList.add(areaName);
                }
                options2Items.add(cityList);
                options3Items.add(areaList);
            }
        }
    }

    private void showAddressPop() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(AddAddressActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // options1/2/3 index the same positions in data because the lists were built from
                // data in the same order.
                AreaBean.DataBean pBean = data.get(options1);
                province = pBean.getName();
                province_code = pBean.getCode();
                // Resets city and area first, so a province with no cities does not keep the names
                // and codes from an earlier pick.
                city = area = "";
                city_code = area_code = 0;
                List<AreaBean.DataBean.SonBeanX> cities = pBean.getSon();
                // Empty or null child lists are skipped, so the city and area parts stay "" and 0
                // in that case.
                if (cities != null && cities.size() > 0) {
                    AreaBean.DataBean.SonBeanX cBean = cities.get(options2);
                    city = cBean.getName();
                    city_code = cBean.getCode();
                    List<AreaBean.DataBean.SonBeanX.SonBean> areas = cBean.getSon();
                    if (areas != null && areas.size() > 0) {
                        AreaBean.DataBean.SonBeanX.SonBean aBean = areas.get(options3);
                        area = aBean.getName();
                        area_code = aBean.getCode();
                    }
                }
                tvAddress.setText(province + city + area);
            }
        }).setTitleText("选择地址")
                .setContentTextSize(16)
                .setDividerColor(0xffCCCCCC)
                .setSelectOptions(0, 0)//设置默认选中项
                .isRestoreItem(true)//切换时是否还原，设置默认选中第一项。
                .isCenterLabel(false)
                .setLabels("", "", "")
                .setBackgroundId(0x00000000)
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int option2, int options3) {

                    }
                }).build();

        // All three lists must have matching shapes for the linked wheels to line up with data.
        pvOptions.setPicker(options1Items, options2Items, options3Items);//三级选择器
        pvOptions.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private boolean isAdd() {
        // The checks run in order; the first one that fails shows its toast and returns false, so
        // only one message appears per tap.
        if (etName.getText().toString().trim().equals("")) {
            showToast("请输入收货人");
            return false;
        } else if (!ToolsUtils.checkPhone(etPhone.getText().toString().trim())) {
            showToast("请输入正确的手机号");
            return false;
        } else if (tvAddress.getText().toString().trim().equals("")) {
            showToast("请选择地址");
            return false;
        } else if (etAddress.getText().toString().trim().equals("")) {
            showToast("请输入详细地址");
            return false;
        }
        return true;
    }

    private void toAddAddress() {
        // The loading popup is dismissed in both onSuccess and onError.
        showLoadPop();
        Map<String, Object> map = new HashMap<>();
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        // Sends -1 as the user id when no "id" value is stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("type", "set");
        map.put("user_name", etName.getText().toString().trim());
        map.put("mobile", etPhone.getText().toString().trim());
        map.put("province", province);
        map.put("province_code", province_code);
        map.put("city", city);
        map.put("city_code", city_code);
        map.put("area", area);
        map.put("area_code", area_code);
        map.put("address", etAddress.getText().toString().trim());
        // Encodes the default choice as 1 or 0, the same values initView reads from is_default.
        if (ivDefault.isSelected()) {
            map.put("is_default", 1);
        } else {
            map.put("is_default", 0);
        }
        if (dataBean != null) {
            // Including the id makes this request edit that record; without it the request is sent
            // with no id.
            map.put("id", dataBean.getId());
        }
        final JSONObject jsonObject = new JSONObject(map);
        PostRequest request = OkGo.<String>post("https://api.shop.example/api/v3/userAddress")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                dismissLoadPop();
                // A body that fails to decrypt or parse shows the failure toast, the same as a
                // network error.
                try {
                    isAddAddress(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                    showToast("操作失败");
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissLoadPop();
                showToast("操作失败");
            }
        });

    }

    private void isAddAddress(String body) {
        BaseBean baseBean = new Gson().fromJson(body, BaseBean.class);
        // On code 0 the screen closes. When it was opened from AddressActivity, that screen's
        // onResume then reloads the list.
        if (baseBean.getCode() == 0) {
            showToast("操作成功");
            finish();
        } else {
            showToast("操作失败");
        }
    }

}
