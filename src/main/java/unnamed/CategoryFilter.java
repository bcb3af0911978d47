package unnamed;

import com.google.common.base.Predicate;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;

/**
 * Predicate built as new CategoryFilter((byte) N); the selector chooses the test for each owner.
 * Each owner's cases are kept in their own section.
 */
@SuppressWarnings("rawtypes")
public final class CategoryFilter implements Predicate
{
    public final byte selector;

    public CategoryFilter(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public boolean apply(Object item)
    {
        switch (selector)
        {
            // --- media: StackedItemsListFragment.createAdapter, enabled categories only ---
            case 18:
                return item instanceof CategoryItem && ((CategoryItem) item).enabled;
        }
        return true;
    }
}
