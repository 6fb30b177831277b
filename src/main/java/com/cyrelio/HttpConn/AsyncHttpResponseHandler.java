package com.cyrelio.HttpConn;

/**
 * The handler every CommManager call takes: loopj's, whose onSuccess(String),
 * onSuccess(int, String) and onFailure(Throwable, String) the screens override. It is created on
 * the UI thread, so the callbacks arrive there.
 */
public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
