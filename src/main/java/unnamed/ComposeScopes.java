package unnamed;

/**
 * String helpers.
 */
public final class ComposeScopes
{
    private ComposeScopes()
    {
    }

    public static String concat(String first, String second)
    {
        return first + second;
    }

    /**
     * The prefix followed by the number, e.g. withPrefix(3, "Unsupported type: ") gives
     * "Unsupported type: 3".
     */
    public static String withPrefix(int value, String prefix)
    {
        return prefix + value;
    }

    /**
     * Appends the index and then the extension to the builder and returns its text, e.g. "Name_"
     * with ".pl2" and 2 gives "Name_2.pl2".
     */
    public static String buildIndexedName(StringBuilder builder, String extension, int index)
    {
        return builder.append(index).append(extension).toString();
    }
}
