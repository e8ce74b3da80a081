/*
 * Shows the cloud's authorization page in a WebView under a title bar with a cancel button, all
 * built in code without layout resources. onCreate builds the views, configures the WebView, reads
 * appKey, redirectUri and state from the intent, and loads a signed authorize URL.
 * AuthorizeActivity$1 then catches the redirect, hands the code to AuthorizeManager and finishes
 * the activity. Cancel, or back with no page history, closes it without any callback.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.utils.TimestampUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AuthorizeActivity extends Activity {

    private final String TAG = "AuthorizeActivity";

    private WebView webView;

    private String appKey;
    /**
     * Package-visible so that AuthorizeActivity$1 can compare each navigated URL against it.
     */
    String redirectUri;
    private String state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundColor(0xFFEDF0F2);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout titleBar = new RelativeLayout(context);
        titleBar.setBackgroundColor(Color.WHITE);
        // The title bar is 56 dp high, converted to pixels with dpToPx.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(context, 56));
        titleBar.setLayoutParams(titleParams);

        TextView titleText = createTextView(context, "授权登录", 18);
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleBar.addView(titleText, titleTextParams);

        TextView cancelText = createTextView(context, "取消", 16);
        int padding = dpToPx(context, 16);
        cancelText.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBar.addView(cancelText, cancelParams);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View lineView = new View(context);
        lineView.setBackgroundColor(0xFFD5D5D5);
        lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        webView = new WebView(context);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        layout.addView(titleBar);
        layout.addView(lineView);
        layout.addView(webView);

        setContentView(layout);

        if (webView != null) {

            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setBuiltInZoomControls(false);

            // The user agent has the form "cloudsdk;android;<Android release>;<app version
            // name>;<device UUID>".
            StringBuffer sb = new StringBuffer();
            sb.append("cloudsdk");
            sb.append(";");
            sb.append("android");
            sb.append(";");
            sb.append(Build.VERSION.RELEASE);
            sb.append(";");
            sb.append(AppManager.getInstance().getVersionName());
            sb.append(";");
            sb.append(AppManager.getInstance().getDeviceUUID());
            webView.getSettings().setUserAgentString(sb.toString());

            //  安全策略，关闭从文件 URL 访问本地文件的能力
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webView.getSettings().setAllowFileAccessFromFileURLs(false);
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            //  安全策略，Android4.4+ 关闭 webview 远程debug
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false);
            }

            // This client intercepts every navigation; see AuthorizeActivity$1.
            webView.setWebViewClient(new AuthorizeActivity$1(this));

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                }
            });
        }

        // The extras must be read before buildAuthorizeUrl, which puts state, appKey and
        // redirectUri into the query.
        Intent intent = getIntent();
        if (intent != null) {
            state = intent.getStringExtra("state");
            appKey = intent.getStringExtra("appKey");
            redirectUri = intent.getStringExtra("redirectUri");
        }

        loadUrl(buildAuthorizeUrl("https://cloud-api.example/oauth/authorize"));
    }

    @Override
    public void onBackPressed() {

        // Back walks the page history first and closes the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before it is destroyed.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    final void loadUrl(String url) {

        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Returns "" for an empty base URL. Otherwise each parameter is URL-encoded and joined with
     * "&", and the trailing "&" is cut. The query goes after "?", or after "&" if the URL already
     * has a query. Parameter order follows HashMap iteration and is not fixed.
     */
    private String buildAuthorizeUrl(String mUrl) {

        if (TextUtils.isEmpty(mUrl)) {

            return "";

        } else {

            String timestamp = TimestampUtil.getTimestamp();

            Map<String, String> reqParams = new HashMap<>();
            reqParams.put("plat", "Android");
            reqParams.put("hard_platform", Build.MODEL);
            reqParams.put("plat_version", Build.VERSION.RELEASE);
            reqParams.put("app_version", AppManager.getInstance().getVersionName());
            reqParams.put("device_id", AppManager.getInstance().getDeviceUUID());
            reqParams.put("channel", AppManager.getInstance().getChannel());

            // Asks for an OAuth 2.0 authorization code, with read scope and the wap view.
            reqParams.put("response_type", "code");
            reqParams.put("scope", "read");
            reqParams.put("view", "wap");

            reqParams.put("state", state);
            reqParams.put("client_id", appKey);
            reqParams.put("redirect_uri", redirectUri);

            // identity and signature are derived from the same timestamp that is sent alongside
            // them.
            reqParams.put("timestamp", timestamp);
            reqParams.put("identity", AppManager.getInstance().getAuthIdentity(timestamp));
            reqParams.put("signature", AppManager.getInstance().getAuthSignature(timestamp));

            StringBuilder sb = new StringBuilder();
            String urlbodyEncode;
            for (Map.Entry<String, String> entry : reqParams.entrySet()) {
                sb.append(entry.getKey() + "=");
                sb.append(URLEncoder.encode(entry.getValue())).append("&");
            }
            urlbodyEncode = sb.substring(0, sb.length() - 1);
            if (!urlbodyEncode.equals("")) {
                if (mUrl.contains("?")) {
                    mUrl += "&";
                } else {
                    mUrl += "?";
                }

                mUrl += urlbodyEncode;
            }
            return mUrl;
        }
    }

    private static TextView createTextView(Context context, String text, int textSizeSp) {

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(0xFF4A4A4A);

        return textView;
    }

    /**
     * Rounds to the nearest pixel: 56 dp at density 3.0 gives 168.5, truncated to 168.
     */
    private static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

}
