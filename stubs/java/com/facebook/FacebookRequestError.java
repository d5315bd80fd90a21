// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError.
package com.facebook;

public class FacebookRequestError {

    /**
     * Holds only LOGIN_RECOVERABLE; the SDK's Category enum defines several more.
     */
    public enum Category {
        LOGIN_RECOVERABLE
    }

    private final Category category;
    private final String errorMessage;

    FacebookRequestError(Category category, String errorMessage) {
        this.category = category;
        this.errorMessage = errorMessage;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
