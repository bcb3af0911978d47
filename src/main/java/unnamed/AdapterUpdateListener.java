package unnamed;

/**
 * Callback object held by several screens' adapters, built as new AdapterUpdateListener(owner,
 * (byte) N); adapters read the owner back. One clearly separated case per owner.
 */
public final class AdapterUpdateListener
{
    public final Object owner;
    public final byte selector;

    // --- store area: PurchaseActivity (selector 9); PurchaseAdapter reads the activity from owner ---
    public AdapterUpdateListener(Object owner, byte selector)
    {
        this.owner = owner;
        this.selector = selector;
    }
}
