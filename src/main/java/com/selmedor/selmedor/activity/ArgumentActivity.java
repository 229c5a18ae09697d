/*
 * Lets the user write a comment, with an optional photo, on the order item passed in the "data"
 * extra, and shows that item's name and image. A picked photo is compressed on a worker thread and
 * handed through handler to the main thread. It is then uploaded, and the reply fills two parallel
 * lists: one for display in the grid, one for submission. Submitting needs non-empty text; toArgue
 * sends an encrypted JSON body and closes the screen when the reply code is 0.
 */
package com.selmedor.selmedor.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.Gson;
import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.MyApp;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.adapter.PictureRvAdapter;
import com.selmedor.selmedor.bean.BaseBean;
import com.selmedor.selmedor.bean.FileBean;
import com.selmedor.selmedor.bean.OrderBean;
import com.selmedor.selmedor.utils.HumaUtils;
import com.selmedor.selmedor.utils.PicCompressUtil;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ArgumentActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack, ivGoods;
    private TextView tvTitle, tvWhat, tvName;
    private Button bt;
    private EditText et;
    private PictureRvAdapter adapter;
    private RecyclerView rv;
    /**
     * Holds the server "url" of each upload, sent as "img" in toArgue; imgs holds the matching
     * "real_url" for display, and isUp appends to both together so index i in each refers to the
     * same upload.
     */
    private List<String> imgList = new ArrayList<>();
    private List<String> imgs = new ArrayList<>();
    /**
     * The order line being commented on; initView and toArgue dereference it without a null check.
     */
    private OrderBean.DataBean.DetailsBean data;

    private final int REQUEST_CODE = 101;
    private final int REQUEST_CODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_argument);

        // Must come before initView, which reads the goods name and image from this object.
        data = (OrderBean.DataBean.DetailsBean) getIntent().getSerializableExtra("data");

        initView();
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_title_title);
        tvTitle.setText("评论");
        ivBack = findViewById(R.id.iv_title_back);
        ivBack.setOnClickListener(this);
        ivBack.setVisibility(View.VISIBLE);

        tvWhat = findViewById(R.id.tv_argument_what);
        tvName = findViewById(R.id.tv_argument_name);
        ivGoods = findViewById(R.id.iv_argument_goods);

        tvWhat.setText(data.getGoods_name());
        tvName.setText(data.getGoods_name());

        Glide.with(this).load(data.getGoods_img()).into(ivGoods);

        et = findViewById(R.id.et_argument);

        rv = findViewById(R.id.rv_argument);
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        rv.setLayoutManager(manager);
        adapter = new PictureRvAdapter(this, imgs);
        rv.setAdapter(adapter);

        bt = findViewById(R.id.bt_argument);
        bt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.bt_argument:
                // Only an exactly empty string is rejected; text made only of spaces passes and is
                // submitted.
                if (!et.getText().toString().equals("")) {
                    toArgue();
                } else {
                    showToast("请收入您的评论");
                }
                break;
        }
    }

    public void getPhotoPermission() {
        // Runtime permission checks apply from API 23 on; on 22 and below the picker opens
        // directly.
        if(Build.VERSION.SDK_INT>22) {
            // Only the camera grant is checked; once it is held, the storage permissions are not
            // asked for again here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]
                        {Manifest.permission.CAMERA ,Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , REQUEST_CODE_PERMISSION);
            }else {
                //执行正常操作
                toGetPicture();
            }
        }
        else {
            toGetPicture();
        }
    }

    private void toGetPicture(){
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(true)  //设置是否单选
                .setViewImage(true) //是否点击放大图片查看
                .start(this, REQUEST_CODE); // 打开相册
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Only the first result, the camera permission in the request above, decides
                // whether the picker opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toGetPicture();
                } else {
                    Toast.makeText(this, "请手动开启摄像头权限!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the picker's request code 101; a result without data, such as a cancelled pick,
        // is ignored.
        if (requestCode == REQUEST_CODE && data != null) {
            final ArrayList<String> selectResult = data.getStringArrayListExtra("select_result");
            boolean isCameraImage = data.getBooleanExtra("is_camera_image", false);
            // The picker runs in single-select mode, so only the first path is used.
            if (selectResult.size() > 0) {


                // Compression runs off the main thread; the result goes back through handler so
                // the upload and the list update start from the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File oldFile = new File(selectResult.get(0));
                        // For example, a picked file named a.jpg is written as a.jpg inside the
                        // Pic folder of the app's external files directory.
                        String newFilePath = getExternalFilesDir(null).getAbsolutePath() + "/Pic/" + oldFile.getName();
                        // When compression returns false no message is sent, so nothing is
                        // uploaded or shown.
                        if (PicCompressUtil.imageCompress(selectResult.get(0), newFilePath, 200)) {
                            Message msg = Message.obtain();
                            msg.obj = newFilePath;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        }

    }

    /**
     * Built as a field while the activity is constructed on the main thread, so handleMessage runs
     * there; what 1 with a file path in obj is the only message sent to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String path = (String) msg.obj;
                Bitmap userIcon = BitmapFactory.decodeFile(path);
                File file = new File(path);
                upPicture(file);
            }
        }
    };

    /**
     * Sends a multipart form with the file and a "filePath" value of "android_comment"; unlike the
     * other calls in this activity, the reply is parsed as plain JSON without HumaUtils.toDecrypt.
     */
    private void upPicture(File file) {
        HttpParams params = new HttpParams();
        params.put("file", file);
        params.put("filePath", "android_comment");
        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v1/uploads")
                .tag(this)
                .params(params);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    isUp(response.body());
                } catch (Exception e) {

                }
            }
        });
    }

    private void isUp(String json) {
        BaseBean baseBean = new Gson().fromJson(json, BaseBean.class);
        // On code 0 both lists grow by one and the grid is handed the display list again; any
        // other code leaves the photos unchanged.
        if (baseBean.getCode() == 0) {
            FileBean.DataBean dataBean = new Gson().fromJson(json, FileBean.class).getData();
            imgList.add(dataBean.getUrl());
            imgs.add(dataBean.getReal_url());
            if (adapter == null) {
                adapter = new PictureRvAdapter(this, imgs);
                rv.setAdapter(adapter);
            } else {
                adapter.setList(imgs);
            }
        }
    }

    /**
     * The loading popup shown here is dismissed in both the success and the error callback.
     */
    private void toArgue() {
        showLoadPop();
        HashMap<String, Object> map = new HashMap<>();
        // Falls back to -1 when no "id" is stored.
        map.put("user_id", MyApp.imp_mSharedPref.getSharePrefInteger("id", -1));
        map.put("token", MyApp.imp_mSharedPref.getSharePrefString("token"));
        map.put("event", "set");
        map.put("type_id", data.getGoods_id());
        map.put("sn", data.getSn());
        map.put("son_sn", data.getSon_sn());
        map.put("type", data.getType());
        map.put("content", et.getText().toString());
        // JSONObject turns this list into a JSON array of upload urls, empty when no photo was
        // added.
        map.put("img", imgList);
        map.put("score", "5");
        // The whole JSON text is encrypted by HumaUtils before upJson, and the reply is decrypted
        // the same way.
        JSONObject jsonObject = new JSONObject(map);

        PostRequest<String> request = OkGo.<String>post("https://api.shop.example/api/v3/commentTools")
                .tag(this)
                .upJson(HumaUtils.toEncrypt(jsonObject.toString()));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                dismissLoadPop();
                try {
                    // A decryption or parsing exception lands in catch and shows the failure
                    // toast, the same as a non-zero code.
                    isSuccess(HumaUtils.toDecrypt(response.body()));
                } catch (Exception e) {
                    showToast("评论失败");
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissLoadPop();
                showToast("评论失败");
            }
        });
    }

    private void isSuccess(String json) {
        BaseBean baseBean = new Gson().fromJson(json, BaseBean.class);
        if (baseBean.getCode() == 0) {
            showToast("评论成功");
            finish();
        }else {
            showToast("评论失败");
        }
    }
}
