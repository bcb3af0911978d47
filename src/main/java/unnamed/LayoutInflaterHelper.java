package unnamed;

/**
 * String helper despite its name: joins the parts of a URL.
 */
public final class LayoutInflaterHelper
{
    private LayoutInflaterHelper()
    {
    }

    public static String concat(String first, String second)
    {
        return String.valueOf(first).concat(String.valueOf(second));
    }
}
