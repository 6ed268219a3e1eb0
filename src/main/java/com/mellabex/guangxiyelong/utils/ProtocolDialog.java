/*
 * Shows a full-width dialog that the user must answer with one of two buttons: a heading, the
 * agreement text with protocol links, and agree and disagree buttons. The view is built in
 * onCreate, so the constructor's strings and list are read only when the dialog is first shown. A
 * click calls onAgree or onDisagree before dismissing, so the callback runs while the dialog is
 * still up.
 */
package com.mellabex.guangxiyelong.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ylsoft.dcloud.R;

import java.util.List;
import java.util.Map;

/**
 * Consent dialog. order is the template selector passed to generateAgreementText; tvTitle is the
 * visible heading.
 */
public class ProtocolDialog extends Dialog implements View.OnClickListener{
    /**
     * Used to create the dialog, to look up the text color and to start WebViewActivity from the
     * links.
     */
    private Context mContext;
    private String order;
    private String tvTitle;
    private String btnAgree;
    private String btnDisAgree;
    private OnAgreeListener mListener;
    /**
     * The protocol maps from jsonParser, passed unchanged to generateAgreementText.
     */
    List<Map<String,String>> dataList;
    // 同意按钮点击监听器

    public interface OnAgreeListener {
        void onAgree();
        void onDisagree();
    }

    public ProtocolDialog(Context context, String order, String tvTitle, String btnAgree, String btnDisAgree,List<Map<String,String>> dataList) {
        super(context, R.style.ProtocolDialogStyle);
        this.mContext = context;
        this.order = order;
        this.tvTitle = tvTitle;
        this.btnAgree = btnAgree;
        this.btnDisAgree = btnDisAgree;
        this.dataList=dataList;
    }

    /**
     * Only one listener is held and a later call replaces it; with none set, the buttons only
     * dismiss.
     */
    public void setOnAgreeListener(OnAgreeListener listener) {
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_protocol);
        initView();
    }

    private void initView() {
        // 设置弹窗宽度铺满屏幕，高度自适应
        Window window = getWindow();
        if (window != null) {
            // MATCH_PARENT width is set on the window after the content view, overriding the
            // narrower width the dialog would otherwise take.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvContent = findViewById(R.id.tv_content);
        Button btnAgree = findViewById(R.id.btn_agree);
        Button btnDisagree = findViewById(R.id.btn_disagree);

        // 设置标题
        tvTitle.setText(this.tvTitle);
        btnAgree.setText(this.btnAgree);
        btnDisagree.setText(this.btnDisAgree);
        GeneratorUtils generatorUtils = new GeneratorUtils();
        // The spans use mContext, so link clicks open the protocol page on top of the dialog's
        // activity.
        tvContent.setText(generatorUtils.generateAgreementText(mContext, this.order,this.dataList));
        // 启用超链接点击
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());
        tvContent.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));

        // 按钮点击事件
        btnAgree.setOnClickListener(this);
        btnDisagree.setOnClickListener(this);

        // 禁止点击外部取消，强制用户选择按钮
        setCanceledOnTouchOutside(false);
        // Turning off cancelable also blocks the back key, so only the two buttons close the
        // dialog.
        setCancelable(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_agree) {
            if (mListener != null) {
                mListener.onAgree();
            }
            // The listener may already have dismissed the dialog; dismissing a dialog that is no
            // longer showing has no further effect.
            dismiss();
        } else if (id == R.id.btn_disagree) {
            if (mListener != null) {
                mListener.onDisagree();
            }
            dismiss();
        }
    }
}
