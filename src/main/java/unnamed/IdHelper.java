package unnamed;

/**
 * Ids made of a prefix and an index, e.g. "tv0", "tv1".
 */
public final class IdHelper
{
    private IdHelper()
    {
    }

    public static String buildId(int index, String prefix)
    {
        return prefix + index;
    }
}
