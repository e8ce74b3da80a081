/*
 * Watches the authorization page's navigation and catches the redirect that carries the
 * authorization code.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AuthorizeActivity$1 extends WebViewClient {

    private final AuthorizeActivity activity;

    AuthorizeActivity$1(AuthorizeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    /**
     * Every URL is handled here and true is always returned. An empty URL is dropped. A redirect
     * with a non-empty code passes code and state to AuthorizeManager's callback and closes the
     * activity. Any other URL, including a redirect without a code, is loaded in the activity's
     * WebView. Example: "<redirectUri>?code=abc&state=s" gives onResponse("abc", "s").
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        //  拦截
        if (TextUtils.isEmpty(url)) {

            return true;

        } else {

            if (url.startsWith(activity.redirectUri)) {

                Uri request = Uri.parse(url);
                String extractedCode = request.getQueryParameter("code");
                String extractedState = request.getQueryParameter("state");

                //  实际上传递code，而非token
                if (!TextUtils.isEmpty(extractedCode)) {
                    AuthorizeManager manager = AuthorizeManager.getInstance();
                    if (manager.callback != null) {
                        manager.callback.onResponse(extractedCode, extractedState);
                    }
                    activity.finish();
                    return true;
                }
            }

            activity.loadUrl(url);
        }
        return true;
    }
}
