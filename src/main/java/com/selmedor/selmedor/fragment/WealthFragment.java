/*
 * Shows the signed-in user's role label, invitation code and invite QR code, and refreshes the
 * profile from the server each time the screen resumes. onResume first fills the views from shared
 * preferences, then getData posts the stored "phone" and "key" values, encrypted through
 * HumaUtils, and hands the decrypted reply to isGet. isGet either saves the returned profile under
 * the keys onResume reads back, or, on a non-zero code, signs out and opens the login screen once.
 * The share button goes through the runtime permission check before sending the invite link, the
 * copy button puts the code on the clipboard, and the team button passes the refreshed profile to
 * TeamActivity.
 */
package com.selmedor.selmedor.fragment;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selmedor.selmedor.BaseFragment;
import com.selmedor.selmedor.MainActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.LoginActivity;
import com.selmedor.selmedor.activity.TeamActivity;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.LoginBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// 财富
public class WealthFragment extends BaseFragment {

    private TextView tvTitle, tvTeam;
    /**
     * Guards the failure branch of isGet so that clearing preferences and opening LoginActivity
     * happen at most once per fragment instance, even though getData runs on every resume.
     */
    private boolean isStart = true;

    private TextView tvWhat, tvCode;
    private ImageView ivCode;
    private Button btShare, btCopy;

    /**
     * Profile from the last successful refresh; it stays null until isGet succeeds, and the team
     * button does nothing while it is null.
     */
    private LoginBean.DataBean data;

    /**
     * The arguments bundle is empty; nothing in this class reads fragment arguments.
     */
    public static WealthFragment newInstance() {
        WealthFragment fragment = new WealthFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public WealthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wealth, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tvTitle = view.findViewById(R.id.tv_title_title);
        tvTitle.setText("财富");

        tvTeam = view.findViewById(R.id.tv_title_add);
        tvTeam.setVisibility(View.VISIBLE);
        tvTeam.setText("团队");
        tvTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click opens TeamActivity only when both hold: the host activity (cast to
                // MainActivity) reports a login and a refresh has filled data.
                if (((MainActivity) getActivity()).isLogin() && data != null) {
                    Intent TeamIntent = new Intent(getActivity(), TeamActivity.class);
                    Bundle TeamBundle = new Bundle();
                    TeamBundle.putSerializable("data", data);
                    TeamIntent.putExtras(TeamBundle);
                    startActivity(TeamIntent);
                }
            }
        });

        tvWhat = view.findViewById(R.id.tv_wealth_what);

        ivCode = view.findViewById(R.id.iv_wealth_code);
        tvCode = view.findViewById(R.id.tv_wealth_code);
        btShare = view.findViewById(R.id.bt_wealth_share);
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPermission();
            }
        });
        btCopy = view.findViewById(R.id.bt_wealth_copy);
        btCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text currently shown, so it matches whatever onResume last put into
                // tvCode.
                ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(tvCode.getText().toString());
                showToast("复制成功");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // An "id" of -1 (the default) is treated as signed out. isGet stores "id" on success, so
        // the next resume shows this block.
        if (MyApp.imp_mSharedPref.getSharePrefInteger("id", -1) != -1) {
            tvWhat.setVisibility(View.VISIBLE);
            // Type codes 1 to 4 map to the four role labels; any other value leaves the previous
            // text in place.
            if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 1) {
                tvWhat.setText("当前身份：会员");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 2) {
                tvWhat.setText("当前身份：代理");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 3) {
                tvWhat.setText("当前身份：运营");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 4) {
                tvWhat.setText("当前身份：用户");
            }
            ivCode.setVisibility(View.VISIBLE);
            tvCode.setVisibility(View.VISIBLE);
            tvCode.setText(MyApp.imp_mSharedPref.getSharePrefString("invitation"));
            btCopy.setVisibility(View.VISIBLE);
            // Encodes the same invite link that toShare sends, at 400 by 400 pixels.
            Bitmap bm = setCode("https://shop.example/Tools/register.html?code=" + MyApp.imp_mSharedPref.getSharePrefString("invitation"), 400, 400);
            ivCode.setImageBitmap(bm);
        } else {
            tvWhat.setVisibility(View.GONE);
            tvCode.setVisibility(View.GONE);
            ivCode.setVisibility(View.GONE);
            btCopy.setVisibility(View.GONE);
        }

        // Runs on every resume, including the signed-out case; a non-zero code from the server
        // then takes the login branch in isGet.
        getData();
    }

    /**
     * Builds the JSON object {mobile, password} from preferences, encrypts the whole string, and
     * posts it. The request is tagged with this fragment so OkGo can cancel it by tag. Only
     * onSuccess is overridden, so a network error leaves the screen as it is.
     */
    private void getData() {
        HashMap<String, String> map = new HashMap();
        map.put("mobile", MyApp.imp_mSharedPref.getSharePrefString("phone"));
        map.put("password", MyApp.imp_mSharedPref.getSharePrefString("key"));
        JSONObject jsonObject = new JSONObject(map);
        OkGo.<String>post("https://shop.example/api/v1/login")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // Any exception from decrypting, from parsing or from isGet itself is
                            // swallowed here, and the views keep their current state.
                            isGet(HumaUtils.toDecrypt(response.body()));
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void isGet(String body) {
        // The body is parsed first as BaseBean only to read the code. Code 0 means success, and
        // the same body is then parsed again as LoginBean.
        BaseBean bean = new Gson().fromJson(body, BaseBean.class);
        if (bean.getCode() == 0) {
            LoginBean loginBean = new Gson().fromJson(body, LoginBean.class);

            data = loginBean.getData();

            // Stores the profile under the keys that onResume and toShare read back ("id",
            // "invitation", "type").
            MyApp.imp_mSharedPref.putSharePrefString("token", data.getToken());
            MyApp.imp_mSharedPref.putSharePrefInteger("id", data.getId());
            MyApp.imp_mSharedPref.putSharePrefString("nickname", data.getName());
            MyApp.imp_mSharedPref.putSharePrefString("head", data.getReal_img());
            MyApp.imp_mSharedPref.putSharePrefLong("create", data.getCreated());
            MyApp.imp_mSharedPref.putSharePrefString("invitation", data.getInvite());
            MyApp.imp_mSharedPref.putSharePrefInteger("type", data.getType());
            MyApp.imp_mSharedPref.putSharePrefInteger("new", data.getIs_new());

            // The label is set again here because onResume filled it before this response arrived.
            if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 1) {
                tvWhat.setText("当前身份：会员");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 2) {
                tvWhat.setText("当前身份：代理");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 3) {
                tvWhat.setText("当前身份：运营");
            } else if (MyApp.imp_mSharedPref.getSharePrefInteger("type") == 4) {
                tvWhat.setText("当前身份：用户");
            }

            // Sends the new type with this action so any receiver registered for it can refresh.
            Intent re = new Intent("com.selmedor.selmedor.refresh.type");
            re.putExtra("type", data.getType());
            getActivity().sendBroadcast(re);

        } else {
            // For any non-zero code, all preferences are cleared and the push alias is deleted
            // with sequence number 1 before the login screen opens.
            if (isStart) {
                isStart = false;

                MyApp.imp_mSharedPref.clear();
                JPushInterface.deleteAlias(getActivity(), 1);

                Intent LoginIntent = new Intent(getActivity(), LoginActivity.class);
                startActivity(LoginIntent);
            }
        }
    }

    // 二维码
    public Bitmap setCode(String url, int width, int height) {
        // Asks ZXing for a matrix of exactly width by height with a margin of 1, then copies it
        // row by row into pixels at index y*width+x. For example, module (x=3, y=2) at width 400
        // lands at 2*400+3 = 803. Returns null if encoding throws WriterException.
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");//设置编码字符集
        hints.put(EncodeHintType.MARGIN, 1);
        Bitmap bitmap = null;
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    if (bitMatrix.get(j, i)) {
                        // RGB_565 has no alpha channel, so this value renders as black and the
                        // clear modules render as white.
                        pixels[i * width + j] = 0x00000000;
                    } else {
                        pixels[i * width + j] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Matched against the request code in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_PERMISSION = 1;

    public void getPermission() {
        // From API 23, permissions are granted at run time; below that, sharing starts directly.
        if (Build.VERSION.SDK_INT > 22) {
            // Only CALL_PHONE is checked. If it is already granted, sharing starts at once;
            // otherwise the whole array is requested and the outcome arrives in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS,
                                Manifest.permission.WRITE_APN_SETTINGS}, REQUEST_CODE_PERMISSION);
            } else {
                toShare();
            }
        } else {
            toShare();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Only the first result, for WRITE_EXTERNAL_STORAGE (the first entry requested),
                // decides whether sharing starts; the other results are not read.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    toShare();
                } else {
                    Toast.makeText(getActivity(), "请手动开启权限!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser. The invite link is built from the current
     * "invitation" preference, so it reflects the most recent refresh.
     */
    private void toShare() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "https://shop.example/Tools/register.html?code=" + MyApp.imp_mSharedPref.getSharePrefString("invitation")), "分享"));
    }
}
