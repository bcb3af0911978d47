/*
 * STAND-IN (stubs/): the Play Billing library (com.android.billingclient:billing) is not published on
 * Maven Central and cannot be had on these machines, so this helper family is a plain stand-in.
 * It talks to no store: every result says "billing unavailable" and nothing is ever purchased.
 */
package com.jalrafen.googlebilling.util;

/**
 * Outcome of an in-app billing operation: a response code and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() { return mMessage; }
    public int getResponse() { return mResponse; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
