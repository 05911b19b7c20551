/*
 * Stand-in for Play services' Status: the status code of a result.
 */
package com.google.android.gms.common.api;

public class Status {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
