package com.jalrafen.audiobible.login;

/**
 * Checked exception carrying only a message and optional cause.
 */
public class UserNotLoggedInException extends Exception {
    public UserNotLoggedInException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
    }
}
