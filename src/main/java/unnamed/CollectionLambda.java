package unnamed;

import com.google.common.base.Predicate;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;

/**
 * Predicate built as new CollectionLambda((byte) N); the selector chooses the test for each owner.
 * Each owner's cases are kept in their own section.
 */
public final class CollectionLambda implements Predicate<Object>
{
    public final byte selector;

    public CollectionLambda(byte selector)
    {
        this.selector = selector;
    }

    @Override
    public boolean apply(Object item)
    {
        switch (selector)
        {
            // --- media: ItemsListCategoriesFragment.createAdapter, disabled categories are left out ---
            case 6:
                return !(item instanceof CategoryItem) || ((CategoryItem) item).enabled;
        }
        return true;
    }
}
