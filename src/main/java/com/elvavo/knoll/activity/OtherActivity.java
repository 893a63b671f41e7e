/*
 * Shows one web page full screen and locked to portrait, with the screen kept on, using the same
 * WebView settings and static activeInstance tracking as the machine page. On each onCreate it
 * also fills the public static adId, packageName and version, and binds a close button. Every exit
 * path (empty URL, close button, back press with no history) goes through finishWithResult, which
 * sets RESULT_OK and finishes at most once.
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
import androidx.appcompat.widget.AppCompatImageView;

import com.elvavo.knoll.R;
import com.elvavo.knoll.internal.ActivityResolver;
import com.elvavo.knoll.internal.OtherActivityWebViewClient;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.SpUtil;

/**
 * 其他 HTML 页面。
 */
public class OtherActivity extends AppCompatActivity {

    // 当前其他页实例，用于获取当前其他页地址等信息
    private static OtherActivity activeInstance;

    /**
     * These are overwritten on each onCreate and keep their values after the activity is
     * destroyed.
     */
    public static String adId;
    public static String packageName;
    public static String version;

    /**
     * Differs from MachineActivity's 1002, so results from the two pages can be told apart.
     */
    public static final int REQUEST_CODE = 1001;
    public static final String KEY_URL = "url";
    WebView webView;
    private AppCompatImageView closeButton;
    /**
     * 防止重复关闭；close 时置 true，第二次直接忽略。
     */
    private boolean resultSent;


    /**
     * Enabled from construction; registered in onCreate before the page loads.
     */
    private final OtherActivityBackCallback backCallback = new OtherActivityBackCallback(this);

    public static Activity getContext() {
        return activeInstance;
    }

    /**
     * 获取当前其他页 WebView 地址。
     */
    public static String getPageUrl() {
        // Copied to a local so the checks and getUrl() see one instance; an empty URL is returned
        // as null.
        OtherActivity instance = activeInstance;
        if (instance != null && instance.webView != null) {
            String url = instance.webView.getUrl();
            return TextUtils.isEmpty(url) ? null : url;
        }
        return null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongConstant", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        activeInstance = this;
        getOnBackPressedDispatcher().addCallback(backCallback);
        // Read before the WebView is configured, so these values are in place before any page
        // loads.
        adId = SpUtil.getString(this, SpUtil.ADJUST_AD_ID_KEY);
        packageName = getPackageName();
        version = AppUtil.getAppVersion(this);
        webView = findViewById(R.id.web_view);
        closeButton = findViewById(R.id.iv_close);
        // Must run after closeButton is looked up on the line above.
        bindCloseButton();

        AppUtil.setFullScreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtil.setScreenOrientation(this, Configuration.ORIENTATION_PORTRAIT);

        String url = getIntent().getStringExtra(KEY_URL);
        LogUtil.d("OtherActivity url: " + url);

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

        webView.setWebViewClient(new OtherActivityWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Going through finishWithResult here sets resultSent, so a later close tap or back press
        // does nothing.
        if (TextUtils.isEmpty(url)) {
            LogUtil.e("OtherActivity url 为空，关闭页面");
            finishWithResult();
            return;
        }

        webView.loadUrl(url);
    }

    /**
     * 绑定关闭按钮点击回退事件
     */
    @SuppressLint("WrongConstant")
    private void bindCloseButton() {
        // Repeated taps are harmless because finishWithResult returns early after the first call.
        closeButton.setOnClickListener(v -> {
            LogUtil.d(" 退出充值页");
            finishWithResult();
        });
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
            // Reuses the existing params and changes only width and height, keeping their type and
            // margins; if there are none, it only requests a new layout.
            android.view.ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                webView.setLayoutParams(layoutParams);
            }
            webView.requestLayout();
        }
    }


    @Override
    protected void onDestroy() {
        if (ActivityResolver.currentActivity == this) {
            ActivityResolver.currentActivity = null;
        }
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Teardown order: stop loading, clear history, detach both clients, remove the view from
        // its parent, then destroy it and null the field, so the static getter and the back
        // callback see null.
        if (webView != null) {
            //停止网页加载
            webView.stopLoading();
            //清除网页访问历史
            webView.clearHistory();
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
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Package-private so OtherActivityBackCallback can share the once-only guard. For example, if
     * the close button is tapped and back is pressed before teardown, the first call sets
     * resultSent and finishes, and the second returns at the check.
     */
    void finishWithResult() {
        if (resultSent || isFinishing() || isDestroyed()) {
            return;
        }
        resultSent = true;
        setResult(Activity.RESULT_OK);
        finish();
    }
}
