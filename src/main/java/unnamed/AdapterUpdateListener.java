package unnamed;

/**
 * Listener built as new AdapterUpdateListener(owner, (byte) N) and held by adapters, which read the
 * owner back from its public fields. Each owner's cases are kept in their own section.
 */
public final class AdapterUpdateListener
{
    public final Object owner;
    public final Object fragment;
    public final byte selector;

    public AdapterUpdateListener(Object owner, byte selector)
    {
        this.owner = owner;
        this.fragment = owner;
        this.selector = selector;
    }

    // --- media: StackedItemsListFragment{14} (CategoriesAdapter.itemClickListener: the adapter
    // calls fragment.onFeedItemClicked itself) ---
}
