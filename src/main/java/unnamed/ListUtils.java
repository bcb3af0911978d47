package unnamed;

import java.util.List;

/**
 * Counting from the end of a list: 1 is the last element, 2 the one before it.
 */
public final class ListUtils
{
    private ListUtils()
    {
    }

    public static Object getFromEnd(int fromEnd, List<?> list)
    {
        return list.get(list.size() - fromEnd);
    }
}
