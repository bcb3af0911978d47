/*
 * Sends the organization tapped in the picker's list back to whoever started the picker. The
 * tapped row's JSON object is copied into a result intent, and then the picker activity finishes.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity;

import org.json.JSONObject;

/**
 * Row of FSLoginOrgPickerActivity's list: the picked organization goes back to the caller (extras
 * "orgID", "name", "smallImageUrl", "description") and the picker closes.
 */
public final class OrgItemClickListener implements AdapterView.OnItemClickListener
{
    /**
     * This is the picker that owns the list; it receives the result and is finished when a row
     * holding a JSONObject is tapped.
     */
    public final FSLoginOrgPickerActivity activity;

    public OrgItemClickListener(FSLoginOrgPickerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Object item = parent.getItemAtPosition(position);
        // A row whose item is not a JSONObject does nothing, and the picker stays open.
        if (item instanceof JSONObject)
        {
            JSONObject org = (JSONObject) item;
            Intent data = new Intent();
            // optString gives an empty string for a key the row lacks, so each of the four extras
            // is set even when the JSON omits it.
            data.putExtra("orgID", org.optString("orgID"));
            data.putExtra("name", org.optString("name"));
            data.putExtra("smallImageUrl", org.optString("smallImageUrl"));
            data.putExtra("description", org.optString("description"));
            // The result is set before finish() so that the caller gets RESULT_OK together with
            // these extras.
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }
}
