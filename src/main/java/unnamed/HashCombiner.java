package unnamed;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Helpers for building text and reading elements of lists or arrays.
 */
public final class HashCombiner
{
    private HashCombiner()
    {
    }

    /**
     * Appends each value in order, as StringBuilder.append(Object) does.
     */
    public static StringBuilder appendAll(StringBuilder builder, Object... values)
    {
        for (Object value : values)
            builder.append(value);

        return builder;
    }

    /**
     * The element at index of a List or an array; null when the index is out of range.
     */
    public static Object getElement(int index, Object listOrArray)
    {
        if (listOrArray instanceof List)
        {
            final List<?> list = (List<?>) listOrArray;
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }

        if (listOrArray != null && listOrArray.getClass().isArray())
            return index >= 0 && index < Array.getLength(listOrArray) ? Array.get(listOrArray, index) : null;

        return null;
    }
}
