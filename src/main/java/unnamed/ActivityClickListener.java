package unnamed;

import android.view.View;

import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.widget.ColorButton;

/**
 * Click listeners built as new ActivityClickListener(owner, (byte) N). The selector picks what
 * the click does for that owner.
 */
public final class ActivityClickListener implements View.OnClickListener
{
    public final Object owner;
    public final byte selector;

    // region ColorButton / PlaylistEditorActivity (developer "ucui")
    /** Selector 0: a click on the swatch goes on to the listener set on the ColorButton. */
    public ActivityClickListener(ColorButton button, int selector)
    {
        this.owner = button;
        this.selector = (byte) selector;
    }

    /** Selector 15: the tags footer opens the tag picker. */
    public ActivityClickListener(PlaylistEditorActivity activity, byte selector)
    {
        this.owner = activity;
        this.selector = selector;
    }
    // endregion

    @Override
    public void onClick(View v)
    {
        switch (selector)
        {
            // region ColorButton (developer "ucui")
            case 0:
                if (owner instanceof ColorButton)
                {
                    final ColorButton button = (ColorButton) owner;
                    if (button.onClickListener != null)
                    {
                        button.onClickListener.onClick(button);
                    }
                }
                break;
            // endregion
            // region PlaylistEditorActivity (developer "ucui")
            case 15:
                ((PlaylistEditorActivity) owner).showTagPicker();
                break;
            // endregion
        }
    }
}
