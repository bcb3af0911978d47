package unnamed;

import android.view.View;
import android.widget.Toast;

import com.jalrafen.audiobible.view.StudyTreeView;

/**
 * Long-click listener. Selector 1 (StudyTreeView's title bar) shows the whole title, which the bar
 * may cut short.
 */
public final class ViewLongClickListener implements View.OnLongClickListener
{
    public final byte selector;

    // region rest: StudyTreeView, selector 1
    public StudyTreeView studyTreeView;

    public ViewLongClickListener(StudyTreeView studyTreeView, byte selector)
    {
        this.studyTreeView = studyTreeView;
        this.selector = selector;
    }
    // endregion

    @Override
    public boolean onLongClick(View v)
    {
        switch (selector)
        {
            // region rest: StudyTreeView
            case 1:
                CharSequence title = studyTreeView.titleView.getText();
                if (title == null || title.length() == 0)
                {
                    return false;
                }
                Toast.makeText(studyTreeView.getContext(), title, Toast.LENGTH_SHORT).show();
                return true;
            // endregion
        }
        return false;
    }
}
