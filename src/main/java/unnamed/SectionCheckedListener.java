package unnamed;

import android.widget.CompoundButton;

import com.jalrafen.audiobible.data.usercontent.PlaylistSection;

/**
 * Check boxes built as new SectionCheckedListener(item, (byte) N).
 */
public final class SectionCheckedListener implements CompoundButton.OnCheckedChangeListener
{
    public final Object item;
    public final byte selector;

    // region PlaylistsSectionsFragment (developer "ucui")
    /** Selector 1: the completed box of a playlist section marks the section; the list saves it. */
    public SectionCheckedListener(PlaylistSection section, byte selector)
    {
        this.item = section;
        this.selector = selector;
    }
    // endregion

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch (selector)
        {
            // region PlaylistsSectionsFragment (developer "ucui")
            case 1:
                ((PlaylistSection) item).completed = isChecked;
                break;
            // endregion
        }
    }
}
