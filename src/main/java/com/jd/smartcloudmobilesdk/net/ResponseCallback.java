/*
 * An abstract class rather than an interface, so onStart can have an empty default that subclasses
 * may skip.
 */
package com.jd.smartcloudmobilesdk.net;

/**
 * Hears one request. onStart runs on the request's thread as it starts; onSuccess gets the reply's
 * text when the server answers 200, onFailure the reply or the error's message otherwise.
 */
public abstract class ResponseCallback {

    public void onStart() {
        // Nothing to do by default; subclasses override it and call super.
    }

    /**
     * Called on the request's pool thread, like onFailure.
     */
    public abstract void onSuccess(String response);

    public abstract void onFailure(String response);
}
