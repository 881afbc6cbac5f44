// Stand-in for the Facebook Android SDK 3 class com.facebook.FacebookRequestError (a sign-in service).
// Plain stand-in: an error code and message that a run gives a Graph API item (see Request).
package com.facebook;

public final class FacebookRequestError {
    public enum Category {
        AUTHENTICATION,
        PERMISSION,
        OTHER
    }

    private final int mErrorCode;
    private final String mErrorType;
    private final String mErrorMessage;

    public FacebookRequestError(int aErrorCode, String aErrorType, String aErrorMessage) {
        mErrorCode = aErrorCode;
        mErrorType = aErrorType;
        mErrorMessage = aErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Category getCategory() {
        if (mErrorCode == 10 || (mErrorCode >= 200 && mErrorCode <= 299)) {
            return Category.PERMISSION;
        }
        if (mErrorCode == 190 || mErrorCode == 460 || mErrorCode == 463 || mErrorCode == 464) {
            return Category.AUTHENTICATION;
        }
        return Category.OTHER;
    }

    /**
     * Always a plain FacebookException; the SDK gives a FacebookServiceException.
     */
    public FacebookException getException() {
        return new FacebookException(mErrorMessage);
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + mErrorCode + ", errorType: " + mErrorType
                + ", errorMessage: " + mErrorMessage + "}";
    }
}
