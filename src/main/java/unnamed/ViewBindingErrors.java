package unnamed;

/**
 * Failures of view binding: a required view is absent from the inflated layout. Every form throws
 * NullPointerException with the message, as generated view binding does.
 */
public final class ViewBindingErrors
{
	private ViewBindingErrors()
	{
	}

	public static void reportMissingView(String message)
	{
		throw new NullPointerException(message);
	}

	public static void report(String message)
	{
		reportMissingView(message);
	}

	public static void reportError(String message)
	{
		reportMissingView(message);
	}

	public static void fail(String message)
	{
		reportMissingView(message);
	}

	public static void missingView(String message)
	{
		reportMissingView(message);
	}

	public static void missingRequiredView(String message)
	{
		reportMissingView(message);
	}

	public static void throwMissingView(String message)
	{
		reportMissingView(message);
	}
}
