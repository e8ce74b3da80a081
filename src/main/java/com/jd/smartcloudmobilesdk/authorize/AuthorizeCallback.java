/*
 * A one-method interface, so callers may pass a lambda.
 */
package com.jd.smartcloudmobilesdk.authorize;

/**
 * Hears the code and state that the sign-in page hands back on its redirect.
 */
public interface AuthorizeCallback {

    void onResponse(String code, String state);
}
