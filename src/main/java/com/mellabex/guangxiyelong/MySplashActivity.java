/*
 * Shows a splash screen and launches the uni-app entry activity only after the user has agreed
 * once to the service and privacy protocols. onCreate reads a stored boolean. If it is set,
 * PandoraEntry starts after a short delay. If not, the activity posts a request to the policy URL,
 * parses the protocol list that comes back and shows a consent dialog. Declining that dialog opens
 * a second one. Agreeing in either dialog saves the flag as true and launches the app, and
 * declining the second calls finishAffinity. The flag is only ever written as true, so later
 * launches skip the dialogs.
 */
package com.mellabex.guangxiyelong;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mellabex.guangxiyelong.utils.GeneratorUtils;
import com.mellabex.guangxiyelong.utils.ProtocolConfigUtils;
import com.mellabex.guangxiyelong.utils.ProtocolDialog;
import com.ylsoft.dcloud.R;

import io.dcloud.PandoraEntry;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class MySplashActivity extends Activity {
    private static final String TAG="MySplashActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_splash_activity);
        setImmersiveStatusBar();
        // Only the stored flag picks the path; nothing is saved on the delayed-start branch.
        if(hasAgreedProtocol()) {
            // The Handler is created on the main thread, so startUniApp runs on the UI thread
            // after 200 ms, and the splash layout stays visible until then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUniApp();
                }
            }, 200); // 200ms延迟
        }else{
            getPrivacy();
        }
    }

    /**
     * Sends one form field, directives, holding a URL-encoded JSON array with a single API call.
     * The AsyncTask delivers the callbacks through onPostExecute on the main thread, so they can
     * show dialogs and toasts directly.
     */
    private void getPrivacy(){
        String urlStr = getResources().getString(R.string.POLICY_URL);
        ProtocolConfigUtils utils = new ProtocolConfigUtils(this);
        try {
            // URLEncoder escapes the quotes, braces and brackets so the whole JSON travels as one
            // form value; its checked UnsupportedEncodingException is why this sits in try.
            String postData = "directives=" + URLEncoder.encode("[{\"api\":\"FD0312\",\"params\":{\"KEYID\":\"\",\"COMPID\":\"E001\",\"STATE\":\"Y\",\"EXLINKID\":\"\",\"SYSID\":\"\",\"MODULE\":\"\",\"ISHTML\":\"Y\",\"PAGESTART\":\"\",\"PAGESIZE\":\"\"}}]", "UTF-8");
            utils.fetchProtocolNames(urlStr, postData, new ProtocolConfigUtils.OnFetchCompletedListener() {
                @Override
                public void onSuccess(String result) {
                    GeneratorUtils generatorUtils=new GeneratorUtils();
                    List<Map<String,String>> protocolList=generatorUtils.jsonParser(result);
                    // If no entry passes the parser's EXLINKID filter, no dialog is shown and the
                    // error is reported as a failed request.
                    if (protocolList.isEmpty()) {
                        onFailure(new Exception("No protocol entries"));
                        return;
                    }
                    showProtocolDialog(protocolList);
                }
                @Override
                public void onFailure(Exception e) {
                    // 处理错误
                    Toast.makeText(MySplashActivity.this, "请求错误，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // This is reached only if encoding or starting the request throws right away; network
            // and parse errors come through onFailure instead.
            e.printStackTrace();
            Toast.makeText(MySplashActivity.this, "请求错误，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }
    // 显示协议弹窗，不同意时再弹出二次确认弹窗
    private void showProtocolDialog(List<Map<String,String>> pros) {
        // "first" selects the long template in GeneratorUtils; both dialogs get the same list, so
        // their links match.
        final ProtocolDialog dialog1 = new ProtocolDialog(this, "first", "服务协议和隐私政策", "同意并接受", "暂不同意",pros);
        dialog1.setOnAgreeListener(new ProtocolDialog.OnAgreeListener() {
            @Override
            public void onAgree() {
                // 第一次同意：关闭弹窗，进入主界面
                dialog1.dismiss();
                // The flag is saved before startUniApp calls finish(). apply updates the in-memory
                // value at once and writes to disk in the background.
                saveAgreeStatus(true);
                startUniApp();
            }

            @Override
            public void onDisagree() {
                // 第一次不同意：弹出第二次确认弹窗
                dialog1.dismiss();
                // "second" selects the short template, shown with its own heading and button
                // labels.
                final ProtocolDialog dialog2 = new ProtocolDialog(MySplashActivity.this, "second", "温馨提示", "同意并继续", "退出应用",pros);
                dialog2.setOnAgreeListener(new ProtocolDialog.OnAgreeListener() {
                    @Override
                    public void onAgree() {
                        // 第二次同意：关闭弹窗，进入主界面
                        dialog2.dismiss();
                        saveAgreeStatus(true);
                        startUniApp();
                    }

                    @Override
                    public void onDisagree() {
                        // 第二次不同意：退出APP
                        dialog2.dismiss();
                        finishAffinity(); // 关闭所有Activity
                    }
                });
                dialog2.show();
            }
        });
        dialog1.show();
    }


    // 读取是否已同意协议
    private boolean hasAgreedProtocol() {
        // File "isAgree", key "agree". A missing key reads as false, so a fresh install always
        // shows the dialogs.
        SharedPreferences sp = getSharedPreferences("isAgree", MODE_PRIVATE);
        return sp.getBoolean("agree", false);
    }

    // 保存同意协议状态
    private void saveAgreeStatus(boolean isAgree) {
        // 使用SharedPreferences保存用户同意协议的状态
        SharedPreferences sp = getSharedPreferences("isAgree", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("agree", isAgree);
        editor.apply(); // 或使用 editor.commit() 如果需要同步保存
    }


    // 启动Uniapp主界面
    private void startUniApp() {
        Intent uniAppIntent = new Intent( this, PandoraEntry.class);
        startActivity(uniAppIntent);
        finish(); // 关闭当前启动页，防止返回
    }

    // 设置沉浸式状态栏
    private void setImmersiveStatusBar() {
        Window window = getWindow();
        // 取消透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);

        // LAYOUT_STABLE plus LAYOUT_FULLSCREEN lets the layout draw under the now transparent
        // status bar; on API 23 and later the light flag is added on top.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 浅色状态栏，深色图标
        }
        window.getDecorView().setSystemUiVisibility(visibility);
    }
}
