/*
 * Carries an IabResult as a checked exception, so billing steps can throw a code and message that
 * IabHelper then hands to listeners.
 */
package com.google.android.billing;

/** A billing call that failed, with its result. */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() { return mResult; }
}
