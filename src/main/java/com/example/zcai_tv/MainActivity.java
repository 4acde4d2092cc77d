/*
 * Shows one fixed web page in a full-screen WebView, turned by a saved angle, on a device driven
 * by touch or a remote's D-pad. onCreate sets up the WebView, applies the rotation stored in the
 * "zcai" preferences, and schedules a delayed first load that retries while the network is down.
 * Cookies for the page's host are copied into the "cookie" preferences on start and stop, and are
 * written back into CookieManager before every load. Two control buttons toggle on a tap and hide
 * after 30 seconds; while they are visible, D-pad center rotates the page and D-pad down clears
 * data and restarts the app.
 */
package com.example.zcai_tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MainActivity extends AppCompatActivity {

    Button rotateButton, clearDataButton;
    SharedPreferences preferences;
    int screenWidth, screenHeight;
    /**
     * Page loaded at startup and after each rotation; its host is also the cookie domain used by
     * setCookies and saveCookies.
     */
    static String url_zcai = "https://www.webapp.example/wode?xbzst=true&app=true";

    WebView webView;
    TextView descText, statusText;
    long Time3 = 0;
    /**
     * Application context captured in onCreate and kept static, so the posted callbacks can pass
     * it to the static network check and restart helpers.
     */
    private static Context context;
    static String gb_ts = "";  //显示关闭提示

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕长亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.text_WebView);

        webView.setBackgroundColor(Color.rgb(240, 240, 240));
        // 控制按钮
        rotateButton = findViewById(R.id.button_xz);        //旋转
        clearDataButton = findViewById(R.id.button_ykq);      //遥控器
        descText = findViewById(R.id.tv_main_desc);
        statusText = findViewById(R.id.button_txet);

        // Raw display size in pixels, read once; the startup layout and rotate swap these two
        // values for 90 and 270 degree turns.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // 设置WebView属性，能够执行Javascript脚本
        WebSettings webSettings = webView.getSettings();//获取设置

        webSettings.setJavaScriptEnabled(true);//支持js
        webSettings.setDomStorageEnabled(true);//支持local storage
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持js打开新窗口
        webSettings.setAllowFileAccess(true);   //是否允许WebView使用File协议
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);   //支持屏幕缩放
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(true);  //支持缩放
//设置自适应屏幕
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setSupportMultipleWindows(true);   //多窗口
        webSettings.setDatabaseEnabled(true);        //支持db
        webSettings.setGeolocationEnabled(true);//允许定位
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);//插件按需加载
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//加载缓存
        webSettings.setTextZoom(100);           //网页字体显示大小
        webView.setKeepScreenOn(true);             //保持屏幕常亮
        webSettings.setDatabaseEnabled(true); //开启database storage API功能
        webSettings.setLoadWithOverviewMode(true);
        context = getApplicationContext();
        preferences = getSharedPreferences("zcai", MODE_PRIVATE);  //data  zcai.xml

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                return super.shouldOverrideUrlLoading(webView, s);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            /**
             * 证书无效时拒绝加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
		//显示控制按钮，30秒后自动隐藏
        toggleButtons();

        //按保存的方向旋转WebView
        int rotation = preferences.getInt("Rotation", 90);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
        // On a 1920x1080 screen at 90 degrees, the view is laid out 1080 wide and 1920 tall, so
        // once turned its footprint has the screen's shape.
        if (rotation == 90 || rotation == 270) {
            params.width = screenHeight;
            params.height = screenWidth;
        }else {
            params.width = screenWidth;
            params.height = screenHeight;
        }
        params.setMargins(0,0,0,0);
        webView.setRotation(rotation);
        webView.setLayoutParams(params);
		// 延迟1秒执行，网络不通时每间隔5秒请求一次
        DelayExecution();
        rotateButton.setText(preferences.getString("Rotation_text","旋转270度"));
        rotateButton.setOnClickListener(v -> rotate(preferences,screenWidth, screenHeight));
        //显示或隐藏控制按钮，在网页区域单击一下
        webView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                toggleButtons();
            }
            return false;
        });
        //点遥控器按钮清除数据
        clearDataButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                delete_data();
            }
            return false;
        });

    }

    //set cookie
    public void setCookies(String url) {
        // Reads the string saveCookies stored; nothing is set when it is missing or empty. For
        // example, "a=1;b=x=y" sets "a=1" and "b=x=y" on the page's host.
        SharedPreferences sp = getSharedPreferences("cookie",MODE_PRIVATE);
        String s = sp.getString("cookies", "");
        if (!TextUtils.isEmpty(s)) {
            // Each entry is split at its first "=", so cookie values may themselves contain "=".
            // An entry without "=" is a cookie with no name and is set back as it stands.
            String[] split = s.split(";");
            for (String s1 : split) {
                int i = s1.indexOf("=");
                if (i < 0) {
                    CookieManager.getInstance().setCookie(getDomain(url), s1);
                    continue;
                }
                String name = s1.substring(0, i);
                String value = s1.substring(i + 1);
                CookieManager.getInstance().setCookie(getDomain(url), name + "=" + value);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cookies are saved on both stop and start, so the stored copy reflects CookieManager at
        // each of these transitions.
        saveCookies();
    }

    @Override
    protected void onStart() {
        super.onStart();
        saveCookies();
    }

    private String getDomain(String s) {
        String url = s.replace("http://", "").replace("https://", "");
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf('/'));
        }
        return url;
    }
    //保存cookie
    private void saveCookies() {
        // getCookie returns null when there are no cookies; putString with null removes the key,
        // so setCookies later sees the empty default and sets nothing.
        String cookies=  CookieManager.getInstance().getCookie(getDomain(url_zcai));
        SharedPreferences sp = getSharedPreferences("cookie",MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("cookies",cookies);
        editor.apply();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back exits the process only when the WebView has history; with no history, back goes to
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && webView.canGoBack() ) {
            System.exit(0);
            return true;
        } else if (clearDataButton.getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                rotate(preferences,screenWidth, screenHeight);
                return true;
            }else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                delete_data();
                return true;
            }else return super.dispatchKeyEvent(event);
        } else return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed both here and in finish.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void finish() {
        if (webView != null) {
            webView.destroy();
        }
        super.finish();
    }

//显示或隐藏控制按钮
    public void toggleButtons() {
        // clearDataButton's visibility is the shown/hidden state. Each show posts its own 30-second
        // hide, and timers from earlier shows still run.
        if (clearDataButton.getVisibility() == View.GONE) {
            rotateButton.setVisibility(View.VISIBLE);
            clearDataButton.setVisibility(View.VISIBLE);
            hideButtonsAfter30Seconds();
        } else {
            hideButtons();
        }
    }
    // 关闭控制按钮
    public void hideButtons(){
        gb_ts = "关闭";
        rotateButton.setVisibility(View.GONE);
        clearDataButton.setVisibility(View.GONE);
    }
    // 30秒后关闭控制按钮
    private void hideButtonsAfter30Seconds() {
        // Handler() binds to the calling thread's looper, which is the main thread here. Timers
        // are never removed, so an older one can hide buttons that were shown again less than 30
        // seconds ago.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            hideButtons();
        }, 30000);
    }
//按按钮文字切换旋转方向，并保存
    public void rotate(SharedPreferences preferences, int widthPixels, int heightPixels) {
        // The label is the state: 不旋转 sets 0, 旋转270度 sets 270, 旋转90度 sets 90. Each case stores the
        // label for the next step, giving the cycle 0, 270, 90, 0. Any other label matches no
        // case, so the layout and saved values stay as they are but the page still reloads.
        String label = rotateButton.getText().toString();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webView.getLayoutParams();

        SharedPreferences.Editor editor = preferences.edit();
        switch (label) {
            case "不旋转": //原尺寸
                rotateButton.setText("旋转270度");
                webView.setRotation(0);
                descText.setRotation(0);
                editor.putInt("Rotation",0);
                editor.putString("Rotation_text","旋转270度");
                layoutParams.width = widthPixels;
                layoutParams.height = heightPixels;
                break;
            case "旋转270度":
                rotateButton.setText("旋转90度");
                webView.setRotation(270);
                descText.setRotation(270);
                editor.putInt("Rotation",270);
                editor.putString("Rotation_text","旋转90度");
                layoutParams.width = heightPixels;
                layoutParams.height = widthPixels;
                break;
            case "旋转90度":
                rotateButton.setText("不旋转");
                webView.setRotation(90);
                descText.setRotation(90);
                editor.putInt("Rotation",90);
                editor.putString("Rotation_text","不旋转");
                layoutParams.width = heightPixels;
                layoutParams.height = widthPixels;
                break;

        }
        // New sizes are applied and cookies restored before the reload, so the page loads into the
        // turned view with its session.
        webView.setLayoutParams(layoutParams);
        setCookies(url_zcai);
        webView.loadUrl(url_zcai);
        // apply writes the new rotation and label to disk in the background; they are read again
        // at the next onCreate.
        editor.apply();
    }
    //判断网络是否成功
    public static boolean isNetworkConnected(Context context) {
        //  获得网络连接服务
        boolean flag = false;
        // Returns false when the service is unavailable or there is no active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                flag = networkInfo.isConnected();
            }
        }
        return flag;
    }
//启动APP时延迟请求网页
    private void DelayExecution() {
        // Posted on the main thread, so run already executes there and runOnUiThread updates the
        // text immediately.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            // These are fields of the anonymous Runnable, and the retry reposts this same
            // instance, so the count and message carry across attempts.
            int attempts = 0 ;
            String message="";
            @Override
            public void run() {
                // attempts counts checks; a retry is posted only while attempts < 5, so at most
                // five checks run, at 1, 6, 11, 16 and 21 seconds. A successful check posts no
                // further retry.
                attempts +=1;
                //本代码的功能为判断是否网络连通，如连接后刷新一下url_zcai
                //如网络不通，间隔五秒后再次验证并显示网络状态，最多5次
                if (isNetworkConnected(context)) {
                    statusText.setVisibility(View.GONE);
                    //连接网络正常后刷新页面
                    setCookies(url_zcai);
                    webView.loadUrl(url_zcai);
                } else {
                    statusText.setVisibility(View.VISIBLE);
                    // When offline throughout, checks one to four show "...第1次" through "...第4次"
                    // and repost; the fifth shows the final message and stops.
                    if (attempts < 5) {
                        handler.postDelayed(this, 5000);
                        message = "网络未连接，重新请求第" +attempts+ "次！";
                    } else {
                        message = "\n网络未连接,请检查网络.\n\n确保网络正常后重新打开【示例电子图APP】！\n";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusText.setText(message);
                        }
                    });
                }
            }
        }, 1000); // 延迟1秒
    }
//清除所有数据,包括初始显示方向;然后重启APP
    public void delete_data() {
        // commit writes synchronously, so the cleared preferences are on disk before the restart
        // exits the process. Only the "zcai" file is cleared; "cookie" is a separate file.
        preferences.edit().clear().commit();  //--删除所有数据；包括初始显示方向,下次使用默认方向
        CookieManager.getInstance().removeAllCookie();
        // Runs clearCookiesALL in the loaded page; it only has an effect if the page defines that
        // function.
        webView.loadUrl("javascript:clearCookiesALL()");
        statusText.setVisibility(View.VISIBLE);
        statusText.setText("清除数据完成,马上重启APP...");
        // 延迟3秒执行，执行重启APP
        new Handler().postDelayed(() -> restartApplication(context), 3000);
    }
	//重启APP
    public static void restartApplication(Context context) {
        // getLaunchIntentForPackage returns an intent already flagged to start a new task, so it
        // can be started from the application context.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
        // The process exits even when no launch intent was found, in which case nothing is
        // restarted.
        System.exit(0);
    }

}
