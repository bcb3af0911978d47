package unnamed;

/**
 * Listener objects built as new AdapterUpdateListener(owner, (byte) N) that adapters hold and read
 * their owner back from.
 */
public final class AdapterUpdateListener
{
    public final Object owner;
    public final Object fragment;
    public final byte selector;

    // region PlaylistEditorActivity (developer "ucui"): selector 7, held as the editor adapter's
    // updateListener.
    public AdapterUpdateListener(Object owner, byte selector)
    {
        this.owner = owner;
        this.fragment = owner;
        this.selector = selector;
    }
    // endregion
}
