/*
 * Builds the account tab of MainActivity, switching between a signed-in and a signed-out layout
 * each time it resumes, based on the "id" stored in MyApp.imp_mSharedPref. Taps open login,
 * settings, order tabs, addresses or an external browser page, and most of them are gated by
 * MainActivity.isLogin(). Tapping the avatar runs a chain: permission check, ImageSelector,
 * compression on a worker thread, a Handler hop back to the main thread, a multipart upload, then
 * an encrypted call that records the new image for the user. Logout clears all stored preferences
 * and the push alias, and a registered broadcast receiver relabels the user's role while the
 * fragment exists.
 */
package com.selmedor.selmedor.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseFragment;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.AddressActivity;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.activity.OrderActivity;
import com.selmedor.selmedor.activity.SettingActivity;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.FileBean;
import com.selmedor.selmedor.utils.DateUtils;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.PicCompressUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The shared preference store is the single source of login state: an "id" other than -1 means
 * signed in, and logout clears it.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    private RefreshReceiver receiver;
    private TextView tvTitle;
    private ImageView ivAdd;
    private RelativeLayout rlLogin;
    private ImageView ivHead;
    private TextView tvName;
    private TextView tvCreate;
    private TextView tvLogin;
    private LinearLayout llOrder;
    private LinearLayout llPay;
    private TextView tvPay;
    private LinearLayout llSend;
    private TextView tvSend;
    private LinearLayout llGet;
    private TextView tvGet;
    private LinearLayout llComment;
    private TextView tvComment;
    private LinearLayout llAddress;
    private LinearLayout llDuo;
    private Button btLogout;

    /**
     * Only the latest logout popup is held here, so the cancel and confirm buttons dismiss
     * whichever popup is currently showing.
     */
    private PopupWindow pop;
    /**
     * Request code passed to ImageSelector and matched in onActivityResult to recognise the picked
     * image.
     */
    private final int REQUEST_CODE = 101;
    /**
     * Request code for the camera/storage permission prompt, matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_PERMISSION = 1;

    /**
     * Attaches an empty arguments Bundle; nothing reads it in this class.
     */
    public static MineFragment newInstance() {
        MineFragment f = new MineFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // whole fragment lifetime, not just while its views exist.
        receiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter("com.selmedor.selmedor.refresh.type");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate; unregistering an unregistered receiver
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView(view);
        return view;
    }

    /**
     * Binds every view once per view creation; onResume and the logout popup rely on these fields
     * being set before they run.
     */
    private void initView(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tv_title_title);
        tvTitle.setText("我的");
        ivAdd = (ImageView) view.findViewById(R.id.iv_title_add);
        // The settings shortcut is only made visible in onResume when a user is signed in.
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });
        rlLogin = (RelativeLayout) view.findViewById(R.id.rl_mine_login);
        rlLogin.setOnClickListener(this);
        ivHead = (ImageView) view.findViewById(R.id.iv_mine_head);
        ivHead.setOnClickListener(this);
        tvName = (TextView) view.findViewById(R.id.tv_mine_name);
        tvCreate = (TextView) view.findViewById(R.id.tv_mine_create);
        tvLogin = (TextView) view.findViewById(R.id.tv_mine_login);
        llOrder = (LinearLayout) view.findViewById(R.id.ll_mine_order);
        llOrder.setOnClickListener(this);
        llPay = (LinearLayout) view.findViewById(R.id.ll_mine_pay);
        llPay.setOnClickListener(this);
        tvPay = (TextView) view.findViewById(R.id.tv_mine_pay_num);
        llSend = (LinearLayout) view.findViewById(R.id.ll_mine_send);
        llSend.setOnClickListener(this);
        tvSend = (TextView) view.findViewById(R.id.tv_mine_send_num);
        llGet = (LinearLayout) view.findViewById(R.id.ll_mine_get);
        llGet.setOnClickListener(this);
        tvGet = (TextView) view.findViewById(R.id.tv_mine_get_num);
        llComment = (LinearLayout) view.findViewById(R.id.ll_mine_comment);
        llComment.setOnClickListener(this);
        tvComment = (TextView) view.findViewById(R.id.tv_mine_comment_num);
        llAddress = (LinearLayout) view.findViewById(R.id.ll_mine_address);
        llAddress.setOnClickListener(this);
        llDuo = (LinearLayout) view.findViewById(R.id.ll_mine_duo);
        llDuo.setOnClickListener(this);
        btLogout = (Button) view.findViewById(R.id.bt_mine_logout);
        btLogout.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing "id" key falls back to -1, which is treated as signed out.
        if (MyApp.imp_mSharedPref.getSharePrefInteger("id", -1) != -1) {
            //登陆了
            ivAdd.setVisibility(View.VISIBLE);
            rlLogin.setClickable(false);
            ivHead.setClickable(true);
            // Loads whatever URL isUp last stored under "head", with the default head image shown
            // until it loads or if it is absent.
            Glide.with(getActivity()).load(MyApp.imp_mSharedPref.getSharePrefString("head")).placeholder(R.mipmap.head).into(ivHead);
            tvName.setVisibility(View.VISIBLE);
            // Types 1 to 4 append a role label to the nickname; any other type leaves tvName with
            // its previous text.
            if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 1) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(会员)");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 2) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(代理)");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 3) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(运营)");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 4) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(用户)");
            }
            tvCreate.setVisibility(View.VISIBLE);
            // The stored "create" value is multiplied by 1000 before formatting, e.g. 1500000000
            // becomes 1500000000000.
            tvCreate.setText("注册时间：" + DateUtils.getTimestampToDate(MyApp.imp_mSharedPref.getSharePrefLong("create")*1000, "yyyy-MM-dd HH:mm:ss"));
            tvLogin.setVisibility(View.GONE);
            btLogout.setVisibility(View.VISIBLE);
        } else {
            //没有登陆
            ivAdd.setVisibility(View.GONE);
            rlLogin.setClickable(true);
            ivHead.setClickable(false);
            ivHead.setImageResource(R.mipmap.head);
            tvName.setVisibility(View.GONE);
            tvCreate.setVisibility(View.GONE);
            tvLogin.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the button's space in the layout, unlike the GONE used after logout
            // in showPop.
            btLogout.setVisibility(View.INVISIBLE);
        }
        // Runs on every resume, signed in or not; when signed out the request carries user_id -1.
        getOrderNum();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_mine_login:
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.iv_mine_head:
                getPhotoPermission();
                break;
            case R.id.ll_mine_order:
                // The cast assumes the host activity is MainActivity; each order row differs only
                // in the "position" extra, 0 for all orders and 1 to 4 for the pay, send, get and
                // comment rows.
                if (((MainActivity) getActivity()).isLogin()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                }
                break;
            case R.id.ll_mine_pay:
                if (((MainActivity) getActivity()).isLogin()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("position", 1);
                    startActivity(intent);
                }
                break;
            case R.id.ll_mine_send:
                if (((MainActivity) getActivity()).isLogin()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("position", 2);
                    startActivity(intent);
                }
                break;
            case R.id.ll_mine_get:
                if (((MainActivity) getActivity()).isLogin()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("position", 3);
                    startActivity(intent);
                }
                break;
            case R.id.ll_mine_comment:
                if (((MainActivity) getActivity()).isLogin()) {
                    Intent intent = new Intent(getActivity(), OrderActivity.class);
                    intent.putExtra("position", 4);
                    startActivity(intent);
                }
                break;
            case R.id.ll_mine_address:
                if (((MainActivity) getActivity()).isLogin()) {
                    startActivity(new Intent(getActivity(), AddressActivity.class));
                }
                break;
            case R.id.ll_mine_duo:
                if (((MainActivity) getActivity()).isLogin()) {
                    // The user id is appended as a query parameter and the page opens in an
                    // external app through ACTION_VIEW; -1 is sent if no id is stored.
                    Uri uri = Uri.parse("https://a.mall.example/api/v3/duopaiAuthRedirect?user_id=" +  MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                break;
            case R.id.bt_mine_logout:
                showPop();
                break;
        }
    }

    //--------------------------------------头像选择处理--------------------------------------
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The no-argument Handler binds to the thread that constructs the fragment, so the
            // upload starts on the main thread even though compression ran on a worker thread.
            if (msg.what == 1) {
                String path = (String) msg.obj;
                BitmapFactory.decodeFile(path);
                upPicture(new File(path));
            }
        }
    };

    private void getPhotoPermission() {
        // Runtime permissions exist only from API 23; on older devices the manifest grants apply
        // and the picker opens directly.
        if (Build.VERSION.SDK_INT > 22) {
            // Only CAMERA is checked, so once it is granted the prompt is skipped even if the
            // storage permissions were not.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Uses the fragment's requestPermissions so the result is routed to this
                // fragment's onRequestPermissionsResult rather than the activity's.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_PERMISSION);
            } else {
                toGetPicture();
            }
        } else {
            toGetPicture();
        }
    }

    private void toGetPicture() {
        // Single-image selection with a camera option; the result comes back in onActivityResult
        // under REQUEST_CODE.
        ImageSelector.builder()
                .useCamera(true)
                .setSingle(true)
                .setViewImage(true)
                .start(this, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Only the first result, CAMERA, decides whether to proceed; an empty array (a
                // cancelled prompt) shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toGetPicture();
                } else {
                    Toast.makeText(getActivity(), "请手动开启摄像头权限!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent means the picker was closed without a result, so nothing is uploaded.
        if (requestCode == REQUEST_CODE && data != null) {
            final ArrayList<String> selectResult = data.getStringArrayListExtra("select_result");
            //是否是通过相机进行的拍照
            boolean isCameraImage = data.getBooleanExtra("is_camera_image", false);
            // Only the first selected path is used, which matches the single-selection mode set in
            // toGetPicture.
            if (selectResult.size() > 0) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(selectResult.get(0));
                        // The compressed copy keeps the source file name under a "Pic" folder in
                        // the app's external files directory.
                        String path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Pic/" + file.getName();
                        // A message is posted only when compression reports success; otherwise the
                        // flow silently stops here.
                        if (PicCompressUtil.imageCompress(selectResult.get(0), path, 200)) {
                            Message message = Message.obtain();
                            message.obj = path;
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Sends the compressed file as multipart form data together with a fixed "filePath" value; the
     * response is handed to isUp.
     */
    private void upPicture(File file) {
        HttpParams httpParams = new HttpParams();
        httpParams.put("file", file);
        httpParams.put("filePath", "android_head");
        // Tagging with this lets OkGo group or cancel requests belonging to this fragment.
        OkGo.<String>post("https://a.mall.example/api/v1/uploads")
                .tag(this)
                .params(httpParams)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Parse or handling errors in the response are swallowed, so a bad
                            // reply leaves the avatar unchanged.
                            isUp(response.body());
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void isUp(String body) {
        // The body is parsed twice: first as BaseBean just to read the code, then as FileBean for
        // the data once code 0 signals success.
        BaseBean base = new Gson().fromJson(body, BaseBean.class);
        if (base.getCode() == 0) {
            FileBean netBean = new Gson().fromJson(body, FileBean.class);
            FileBean.DataBean data = netBean.getData();
            Glide.with(this).load(data.getReal_url()).into(ivHead);
            // Storing real_url under "head" makes the next onResume show the new avatar.
            MyApp.imp_mSharedPref.putSharePrefString("head", data.getReal_url());
            // The server receives getUrl(), while the display uses getReal_url().
            upHead(data.getUrl());
        }
    }

    private void upHead(final String url) {
        HashMap<String, Object> map = new HashMap<>();
        // The JSON payload is built from the stored token and id plus the uploaded path, then
        // encrypted as a whole before being sent as the body.
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("img", url);
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://a.mall.example/api/v3/changeUserImg")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // The reply is decrypted with the matching HumaUtils call before JSON
                            // parsing; exceptions are discarded.
                            isHeadUp(HumaUtils.toDecrypt(response.body()), url);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void isHeadUp(String body, String url) {
        // Only the code is read; a non-zero code produces no visible effect.
        BaseBean base = new Gson().fromJson(body, BaseBean.class);
        if (base.getCode() == 0) {
        }
    }

    //--------------------------------------退出弹框处理--------------------------------------
    private void showPop() {
        // Inflated with a null parent, so the popup's root layout params come from the PopupWindow
        // size given below.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.pop, null, false);
        TextView tvPop = v.findViewById(R.id.tv_pop);
        Button btCancel = v.findViewById(R.id.bt_pop_cancel);
        Button btTrue = v.findViewById(R.id.bt_pop_true);
        tvPop.setText("是否确认退出登录？");
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
            }
        });
        btTrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pop != null && pop.isShowing()) {
                    pop.dismiss();
                }
                // Clearing every preference removes "id", so the next onResume and
                // MainActivity.isLogin checks see a signed-out user.
                MyApp.imp_mSharedPref.clear();
                ivAdd.setVisibility(View.GONE);
                rlLogin.setClickable(true);
                ivHead.setClickable(false);
                ivHead.setImageResource(R.mipmap.head);
                tvName.setVisibility(View.GONE);
                tvCreate.setVisibility(View.GONE);
                tvLogin.setVisibility(View.VISIBLE);
                // The views are reset here directly because onResume does not run while the popup
                // is dismissed over an already resumed fragment.
                btLogout.setVisibility(View.GONE);
                //只是清除本他应用再极光中设置的别名和数据
                JPushInterface.deleteAlias(getActivity(), 1);
            }
        });
        // The final true makes the popup focusable so it receives the button taps and the back
        // key.
        pop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background drawable is what allows outside touches to dismiss a PopupWindow
        // on older Android versions.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pop.setFocusable(true);
        pop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pop.setOutsideTouchable(true);
        pop.setTouchable(true);
        // Dims the whole activity window while the popup is up; the dismiss listener below
        // restores full opacity.
        backgroundAlpha(0.5f);
        pop.showAtLocation(LayoutInflater.from(getActivity()).inflate(R.layout.activity_main, null), Gravity.CENTER, 0, 0);
        // The listener fires for every dismissal path (cancel, confirm, outside touch, back), so
        // the dim is always undone.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1.0f);
            }
        });
    }

    public void backgroundAlpha(float f) {
        // Changes the alpha of the host activity's window, so it dims everything under the popup,
        // not only this fragment.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        //0.0-1.0
        layoutParams.alpha = f;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    public void getOrderNum() {
        HashMap<String, Object> map = new HashMap<>();
        // Same encrypted payload shape as upHead, minus the image; the decrypted response goes to
        // isNumData.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            isNumData(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void isNumData(String body) {
        // Success is again signalled by code 0, and nothing else in the reply is read here.
        BaseBean base = new Gson().fromJson(body, BaseBean.class);
        if (base.getCode() == 0) {

        }
    }

    //--------------------------------------更新身份处理--------------------------------------
    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An Intent without a "type" extra falls back to the stored type, so the label is
            // refreshed from preferences; types outside 1 to 4 change nothing.
            int type = intent.getIntExtra("type", MyApp.imp_mSharedPref.getSharePrefInteger("type"));
            if (type == 1) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(会员)");
            } else if (type == 2) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(代理)");
            } else if (type == 3) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(运营)");
            } else if (type == 4) {
                tvName.setText(MyApp.imp_mSharedPref.getSharePrefString("nickname") + "(用户)");
            }
        }
    }
}
