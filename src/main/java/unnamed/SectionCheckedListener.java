package unnamed;

import android.widget.CompoundButton;

import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;

/**
 * Switch listener of a list row. RemoteMessagingOptionsActivity's selector 2: the user turned a
 * notification topic on or off, which subscribes or unsubscribes it.
 */
public final class SectionCheckedListener implements CompoundButton.OnCheckedChangeListener
{
    public final Object item;
    public final byte selector;

    public SectionCheckedListener(MessageTopics.Topic item, byte selector)
    {
        this.item = item;
        this.selector = selector;
    }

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
            // region RemoteMessagingOptionsActivity (developer "loginui")
            case 2:
            {
                MessagingManager manager = MessagingManager.getInstance();
                if (manager != null)
                    ManagerHelper.runWorker(new TopicSubscribeTask(manager, ((MessageTopics.Topic) item).arn, isChecked ? (byte) 0 : (byte) 1), false);
                break;
            }
            // endregion RemoteMessagingOptionsActivity
        }
    }
}
