// A plain stand-in for the Facebook SDK, written for this project: Facebook sign-in can't be had
// here, so this only carries results delivered to the activity to the registered callback.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
