/*
 * Covers both sign-in paths. One is the OAuth page, driven through AuthorizeActivity's WebView and
 * the test server's real redirect. The other is user credentials registered directly, which
 * service calls then carry. setUp starts the SDK before each test.
 */
package com.jd.smartcloudmobilesdk.authorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jd.smartcloudmobilesdk.TestSdk;
import com.jd.smartcloudmobilesdk.scene.SceneManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AuthorizeManagerTest {

    @Rule
    public final TestSdk.Cloud cloud = new TestSdk.Cloud();
    private Application app;
    private String code;
    private String state;

    @Before
    public void setUp() {
        app = TestSdk.start();
    }

    @Test
    public void signInPageRedirectHandsTheCodeToTheCallback() throws Exception {
        // A state containing a space checks that the value survives URL encoding on the way out
        // and decoding on the way back.
        AuthorizeManager.getInstance().authorize("key-9", "https://app.example/done", "s 1", (c, s) -> {
            code = c;
            state = s;
        });
        // authorize starts an activity instead of returning a result; the code arrives later
        // through the callback.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), intent.getComponent().getClassName());
        // The redirect uri travels to the activity as an intent extra.
        assertEquals("https://app.example/done", intent.getStringExtra("redirectUri"));

        AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is the third child of the activity's layout, so reordering that layout
        // breaks this lookup.
        WebView webView = (WebView) layout.getChildAt(2);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("/oauth/authorize", page.getPath());
        assertEquals("key-9", page.getQueryParameter("client_id"));
        assertEquals("https://app.example/done", page.getQueryParameter("redirect_uri"));
        assertEquals("s 1", page.getQueryParameter("state"));

        // The test calls the activity's WebViewClient directly to feed it urls.
        AuthorizeActivity$1 client = (AuthorizeActivity$1) shadowOf(webView).getWebViewClient();
        // A url at the redirect uri without a code neither calls back nor finishes the activity.
        client.shouldOverrideUrlLoading(webView, "https://app.example/done?state=s+1");
        assertNull(code);
        assertFalse(activity.isFinishing());

        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the response shows the server's 302 and its Location
        // header.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String redirect = connection.getHeaderField("Location");
        // True means the client handled this url itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, redirect));
        assertEquals(Uri.parse(redirect).getQueryParameter("code"), code);
        // The state arrives decoded, exactly as it was passed to authorize.
        assertEquals("s 1", state);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedUserCredentialsLetServiceCallsThrough() throws Exception {
        // With the token cleared, the call can only go through on the user credentials that
        // authorize registers.
        AuthorizeManager.getInstance().registerAccessToken(null);
        AuthorizeManager.getInstance().authorize("open-id-1", "token-2", "account-3");
        TestSdk.Reply reply = new TestSdk.Reply();
        SceneManager.getSceneList(new HashMap<>(), reply);
        // Status 0 is the server's acceptance.
        assertEquals(0, reply.json().getInt("status"));
    }
}
