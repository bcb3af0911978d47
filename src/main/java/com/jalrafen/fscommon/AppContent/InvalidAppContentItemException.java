package com.jalrafen.fscommon.AppContent;

/**
 * Exception to be thrown if unable to create an AppContentItem.
 */
public class InvalidAppContentItemException extends Exception
{
    /**
     * Construct the exception with a message and the throwable which caused this exception to be
     * thrown (if any).
     *
     * @param message The message describing the exception.
     * @param cause   The Throwable which caused this exception to be thrown (if any).
     */
    public InvalidAppContentItemException(String message, Throwable cause)
    {
        // The cause may be null, as initFromJSON passes for a type mismatch.
        super(message, cause);
    }
}
