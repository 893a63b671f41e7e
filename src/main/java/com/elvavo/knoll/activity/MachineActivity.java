/*
 * Shows one web page full screen and locked to portrait, with the screen kept on. The page URL
 * comes from the intent extra "url", and the page returns RESULT_OK when it closes. A static
 * activeInstance, set in onCreate, lets the static getters expose the live activity and its
 * current URL. onDestroy clears it only if it still points at this instance, so an older page's
 * teardown cannot clear a newer one. Back presses go through MachineBackCallback, which reads the
 * package-private webView field.
 */
package com.elvavo.knoll.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.elvavo.knoll.R;
import com.elvavo.knoll.internal.ActivityResolver;
import com.elvavo.knoll.internal.CustomSchemeWebViewClient;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

/**
 * 机台页面
 */
public class MachineActivity extends AppCompatActivity {

    // 当前机台页实例，用于获取当前机台页地址等信息
    private static MachineActivity activeInstance;

    /**
     * Differs from OtherActivity's 1001, so results from the two pages can be told apart by
     * request code.
     */
    public static final int REQUEST_CODE = 1002;
    public static final String KEY_URL = "url";
    /**
     * Package-private so MachineBackCallback can reach it; set to null in onDestroy, which both
     * the static getter and the callback check for.
     */
    WebView webView;

    /**
     * Created along with the activity and enabled from construction, so it handles back presses as
     * soon as onCreate registers it.
     */
    private final MachineBackCallback backCallback = new MachineBackCallback(this);

    /**
     * Returns null whenever no machine page is alive, so callers must check for null.
     */
    public static Activity getContext() {
        return activeInstance;
    }

    /**
     * 获取当前机台页 WebView 地址。
     */
    public static String getPageUrl() {
        // Copied to a local so the null checks and getUrl() use the same instance even if
        // activeInstance changes in between.
        MachineActivity instance = activeInstance;
        if (instance != null && instance.webView != null) {
            String url = instance.webView.getUrl();
            // An empty URL is turned into null, so callers only need a single null check.
            return TextUtils.isEmpty(url) ? null : url;
        }
        return null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongConstant", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine);
        activeInstance = this;
        getOnBackPressedDispatcher().addCallback(backCallback);
        webView = findViewById(R.id.web_view);

        AppUtil.setFullScreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtil.setScreenOrientation(this, Configuration.ORIENTATION_PORTRAIT);

        // Null when the extra is missing; the empty check below catches that case.
        String url = getIntent().getStringExtra(KEY_URL);
        LogUtil.d("MachineActivity url: " + url);

        WebSettings webSettings = webView.getSettings();
        //允许js代码
        webSettings.setJavaScriptEnabled(true);
        //允许SessionStorage/LocalStorage存储
        webSettings.setDomStorageEnabled(true);
        //禁用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //不阻止网络图片
        webSettings.setBlockNetworkImage(false);
        //设置 WebView 是否允许执行混合模式
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        //设置是否支持变焦
        webSettings.setSupportZoom(false);
        //是否允许访问文件
        webSettings.setAllowFileAccess(true);
        //是否可以访问数据库
        webSettings.setDatabaseEnabled(true);
        //不显示缩放控件
        webSettings.setDisplayZoomControls(false);
        //设置默认的文本编码名称
        webSettings.setDefaultTextEncodingName("utf-8");
        //设置渲染的优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //媒体播放需要用户手势触发
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        //禁止 JS 自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new CustomSchemeWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // A missing or empty URL closes the page at once but still reports RESULT_OK, the same
        // result as a normal exit; the return keeps loadUrl from receiving null.
        if (TextUtils.isEmpty(url)) {
            LogUtil.e("MachineActivity url 为空，关闭页面");
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 记录当前前台 activity
        ActivityResolver.currentActivity = this;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // Replaces the WebView's layout params on every configuration change with new
            // match-parent LinearLayout params, dropping any margins set in the layout.
            android.view.ViewGroup.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
            );
            webView.setLayoutParams(layoutParams);
            webView.requestLayout();
        }
    }


    @Override
    protected void onDestroy() {
        // Each static reference is cleared only if it still points at this activity, so a newer
        // instance that has already registered itself is left alone.
        if (ActivityResolver.currentActivity == this) {
            ActivityResolver.currentActivity = null;
        }
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Teardown order: stop loading, clear history and cache, detach both clients so no
        // callbacks reach a finishing activity, remove the view from its parent, and only then
        // destroy it.
        if (webView != null) {
            //停止网页加载
            webView.stopLoading();
            //清除网页访问历史
            webView.clearHistory();
            //清除网页访问留下的缓存
            webView.clearCache(true);
            // 移除 WebViewClient 和 WebChromeClient
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            // 从父容器中移除 WebView
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            //销毁 WebView
            webView.destroy();
            // Nulling the field makes getPageUrl() return null and makes MachineBackCallback fall
            // through to finishing.
            webView = null;
        }
        // Called last, after the WebView is released.
        super.onDestroy();
    }

}
