/*
 * Collects an account number and a holder name, then hands both back to the calling screen as the
 * "number" and "name" extras of a result with code 1. An int extra "type" equal to 2 limits the
 * number field to numeric input.
 */
package com.selmedor.selmedor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedor.selmedor.BaseActivity;
import com.selmedor.selmedor.R;

public class AddCardActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivBack;
    private EditText etName,etNumber;
    private Button bt;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        initView();
    }

    private void initView() {
        tvTitle= (TextView) findViewById(R.id.tv_title_title);
        tvTitle.setText("添加");
        ivBack= (ImageView) findViewById(R.id.iv_title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        etNumber= (EditText) findViewById(R.id.et_card_number);
        // The type extra defaults to 1, and only the value 2 switches the field to a numeric
        // keypad.
        if (getIntent().getIntExtra("type",1)==2){
            etNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        etName= (EditText) findViewById(R.id.et_card_name);
        bt= (Button) findViewById(R.id.bt_card);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is checked before the name, and the raw text is compared without
                // trimming.
                if (etNumber.getText().toString().equals("")){
                    showToast("请输入账号");
                }else if (etName.getText().toString().equals("")){
                    showToast("请输入姓名");
                }else {
                    // The intent is used only to carry the extras back through setResult; it does
                    // not start WithdrawActivity.
                    Intent intent=new Intent(AddCardActivity.this,WithdrawActivity.class);
                    intent.putExtra("number",etNumber.getText().toString());
                    intent.putExtra("name",etName.getText().toString());
                    // The caller receives result code 1 in onActivityResult. Leaving with the back
                    // icon sets no result.
                    setResult(1,intent);
                    finish();
                }


            }
        });

    }



}
