package com.jalrafen.audiobible.login;

/**
 * Unchecked exception carrying only a message and optional cause (thrown by
 * LoginManagerHelper.checkUserLoggedIn without a throws clause).
 */
public class UserNotLoggedInException extends RuntimeException {
    public UserNotLoggedInException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
