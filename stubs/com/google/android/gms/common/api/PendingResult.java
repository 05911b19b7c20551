/*
 * Stand-in for Play services' PendingResult: the stand-in services answer at once, so await()
 * returns the result it holds.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }
}
