package unnamed;

/**
 * Stops the caller with an IllegalStateException carrying the message.
 */
public final class ErrorHelper
{
    private ErrorHelper()
    {
    }

    public static void fail(String message)
    {
        throw new IllegalStateException(message);
    }
}
