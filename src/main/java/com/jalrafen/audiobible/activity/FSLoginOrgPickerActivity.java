/*
 * Lets the user pick an organization from a list fetched from the login service, shown as one
 * scrolling list split into lettered sections. onCreate builds the layout, shows a loading dialog
 * and starts the fetch, or reports the offline error through the same callback. On success the
 * callback sorts the returned objects and puts a synthetic default organization in an untitled
 * first section. It groups the rest by the upper-cased first letter of their name into
 * OrgSectionAdapter instances and installs a GroupedListAdapter over them. GroupedListAdapter
 * flattens those sections into one position space where each section contributes a header row
 * followed by its items.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.databinding.OrgPickerBinding;
import com.jalrafen.audiobible.databinding.OrgPickerItemBinding;
import com.jalrafen.audiobible.databinding.SectionHeaderBinding;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dortefen.lcmbible.R;

import unnamed.BookmarkComparator;
import unnamed.LoginManagerTask;
import unnamed.OrgItemClickListener;
import unnamed.ViewBindingErrors;

public class FSLoginOrgPickerActivity extends BaseLoginActivity {

    @SuppressWarnings("WeakerAccess")
    public static final int defaultSelection = 0;

    /**
     * Assigned in onCreate before any fetch starts, because the success callback reads the list
     * view from it; when a required view is missing, onCreate returns early and no fetch runs, so
     * the callback never sees it unset.
     */
    public OrgPickerBinding binding;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips all setup when the activity is already finishing after the base class's onCreate.
        if (!isFinishing()) {
            screenName = "User Organization Chooser";

            Intent intent = getIntent();
            if (null != intent) {
                intent.getStringExtra("orgFilter");
            }

            // Inflated without a parent and checked by hand, as generated view binding would be,
            // so a missing id is reported through ViewBindingErrors and onCreate stops before
            // setContentView. Only the list view is kept in the binding; the background and
            // toolbar only have to exist.
            View view = getLayoutInflater().inflate(R.layout.org_picker, null, false);
            if (ViewBindings.findChildViewById(view, R.id.loginBackground) == null) {
                ViewBindingErrors.fail("Missing required view with ID: " + view.getResources().getResourceName(R.id.loginBackground));
                return;
            }
            ListView orgListView = ViewBindings.findChildViewById(view, R.id.orgListView);
            if (orgListView == null) {
                ViewBindingErrors.fail("Missing required view with ID: " + view.getResources().getResourceName(R.id.orgListView));
                return;
            }
            if (ViewBindings.findChildViewById(view, R.id.toolbar) == null) {
                ViewBindingErrors.fail("Missing required view with ID: " + view.getResources().getResourceName(R.id.toolbar));
                return;
            }
            binding = new OrgPickerBinding((RelativeLayout) view, orgListView);
            setContentView(view);

            setTitle(R.string.account_available_org_selector_title);
            showLoadingDialog("Retrieving available organizations.");

            LoginManager lm = Managers.get(LoginManager.class);
            // Receives the organization fetch; both the network result and the offline error below
            // are delivered through this one object.
            ManagerHelper.CallbackUIWithResult<JSONArray> callback = new ManagerHelper.CallbackUIWithResult<JSONArray>() {

                @Override
                public void onSuccess(JSONArray organizations) {
                    // Dismissed before the finishing check so the dialog does not outlive a result
                    // that arrives after the user has left.
                    hideLoadingDialog();

                    if (!isFinishing()) {
                        ArrayList<JSONObject> orgsArray = new ArrayList<>();
                        if (organizations != null) {
                            for (int pos = 0; pos < organizations.length(); pos++) {
                                orgsArray.add(organizations.optJSONObject(pos));
                            }
                            // The grouping loop below only merges neighbouring entries, so this
                            // sort order decides which names share a letter section; a null or
                            // empty array leaves only the default section.
                            orgsArray.sort(new BookmarkComparator((byte) 11));
                        }

                        ListView listView_ = binding.listView;
                        GroupedListAdapter groupedListAdapter = new GroupedListAdapter();
                        // Entry for the app's own default organization, filled from organization
                        // settings with a resource fallback for the name; any failure while
                        // filling it is swallowed and the entry is shown with whatever fields were
                        // set.
                        JSONObject defaultOrg = new JSONObject();
                        try {
                            String strDefaultName = OrganizationSettings.Companion.getOrgSetting("OrgSettingsDefaultOrgNameKey");
                            if (strDefaultName == null || strDefaultName.isEmpty()) {
                                strDefaultName = getString(R.string.default_org_name);
                            }

                            defaultOrg.put("name", strDefaultName);
                            defaultOrg.put("orgID", "default");
                            defaultOrg.put("description", OrganizationSettings.Companion.getOrgSetting("OrgSettingsDynamicMenuDefaultsDescription"));
                            defaultOrg.put("smallImageUrl", OrganizationSettings.Companion.getOrgSetting("OrgSettingsDefaultOrgSmallImageKey"));
                        } catch (Exception e) {
                            // ignore error
                        }

                        ArrayList<JSONObject> arr = new ArrayList<>();
                        arr.add(defaultOrg);

                        // The default entry gets its own section with an empty title, so it is the
                        // first section: its header sits at flat position 0 and the entry at
                        // position 1.
                        OrgSectionAdapter defaultAdapter = new OrgSectionAdapter(FSLoginOrgPickerActivity.this, "", arr);
                        groupedListAdapter.sections.add(defaultAdapter);

                        String curSectionLetter = null;
                        ArrayList<JSONObject> curSectionArray = null;
                        // Builds sections in one pass: a new OrgSectionAdapter starts whenever the
                        // first letter changes, and curSectionArray is the same list that adapter
                        // was given, so later adds fill that section. Entries with an empty name
                        // are skipped. For sorted names "Alpha", "apex", "Beta" the letters are A,
                        // A, B, giving section "A" with two entries and "B" with one.
                        for (JSONObject obj : orgsArray) {
                            String objName = obj.optString("name");
                            if (!objName.isEmpty()) {
                                String nextSectionLetter = objName.substring(0, 1).toUpperCase();
                                if (curSectionLetter == null || !curSectionLetter.equals(nextSectionLetter)) {
                                    curSectionArray = new ArrayList<>();
                                    OrgSectionAdapter adapter = new OrgSectionAdapter(FSLoginOrgPickerActivity.this, nextSectionLetter, curSectionArray);
                                    groupedListAdapter.sections.add(adapter);

                                    curSectionLetter = nextSectionLetter;

                                    // Checked only for an entry that opens a new letter section.
                                    // Its name, description and image overwrite the synthetic
                                    // default entry, which the first section's adapter still
                                    // references. The entry itself is also added to its letter
                                    // section below.
                                    if (obj.optString("orgID").equalsIgnoreCase("default")) {
                                        try {
                                            defaultOrg.put("name", obj.optString("name"));
                                            defaultOrg.put("orgID", "default");
                                            defaultOrg.put("description", obj.optString("description"));
                                            defaultOrg.put("smallImageUrl", obj.optString("smallImageUrl"));
                                        } catch (JSONException e) {
                                        }
                                    }
                                }
                                curSectionArray.add(obj);
                            }
                        }

                        listView_.setAdapter(groupedListAdapter);
                        binding.listView.setOnItemClickListener(itemClickListener);
                        // Fast scroll is shown at all times so long lists can be jumped through by
                        // letter section.
                        binding.listView.setFastScrollAlwaysVisible(true);
                        binding.listView.setFastScrollEnabled(true);
                    }
                }

                @Override
                public void onError(@SuppressWarnings("unused") int errorCode, String errorMessage) {
                    showErrorDialog("Account Error", errorMessage, true);
                }
            };
            if (NetworkUtils.isNetworkAvailable()) {
                ManagerHelper.execute(new LoginManagerTask(lm, callback, (byte) 2), false);
                return;
            }
            // When offline no task is started; the LoginManager is handed error code 1000 with the
            // network message for the same callback, whose onError shows the error dialog.
            lm.postError(callback, 1000, BibleApplication.getInstance().getString(R.string.network_not_available));
        }
    }

    /**
     * A field initializer runs during construction, before onCreate, so this listener exists by
     * the time the fetch callback attaches it to the list.
     */
    public final OrgItemClickListener itemClickListener = new OrgItemClickListener(this);

    /**
     * One section of the grouped list: an ArrayAdapter of the section's items plus a title and a
     * header builder that GroupedListAdapter places before those items.
     */
    public abstract static class GroupAdapter<T> extends ArrayAdapter<T> {

        public String sectionTitle;

        public GroupAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        abstract public TextView getHeaderView(View convertView, ViewGroup parent);
    }

    public static class OrgSectionAdapter extends GroupAdapter<JSONObject> {

        public OrgSectionAdapter(Context context, String sectionTitle, ArrayList<JSONObject> data) {
            super(context, 0, data);

            this.sectionTitle = sectionTitle;
        }

        @Override
        public final TextView getHeaderView(View view, ViewGroup parent) {
            SectionHeaderBinding headerBinding;

            // The tag holds the header binding, so a recycled header is reused without inflating;
            // a null view or a view of another kind gets a fresh section_header layout.
            if ((view == null) || !(view.getTag() instanceof SectionHeaderBinding)) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                View rootView = inflater.inflate(R.layout.section_header, parent, false);
                if (null == rootView) {
                    ViewBindingErrors.fail("rootView");
                    return null;
                } else {
                    TextView tv = (TextView) rootView;
                    headerBinding = new SectionHeaderBinding(tv, tv);

                    tv.setBackgroundColor(Color.TRANSPARENT);
                    rootView.setTag(headerBinding);
                }
            } else {
                headerBinding = (SectionHeaderBinding) view.getTag();
            }

            headerBinding.subtitleTextView.setText(sectionTitle);

            return headerBinding.titleTextView;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            OrgPickerItemBinding binding;

            View view = convertView;
            // Same reuse rule as headers: only a view tagged with an item binding is recycled,
            // otherwise org_picker_item is inflated and its three child views are checked before
            // binding.
            if ((view == null) || !(view.getTag() instanceof OrgPickerItemBinding)) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View rootView = inflater.inflate(R.layout.org_picker_item, parent, false);

                FSImageView itemImage = ViewBindings.findChildViewById(rootView, R.id.orgItemImage);
                if (null == itemImage) {
                    ViewBindingErrors.fail("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.orgItemImage));
                    return null;
                }

                TextView subTextView = ViewBindings.findChildViewById(rootView, R.id.orgItemSubTitle);
                if (null == subTextView) {
                    ViewBindingErrors.fail("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.orgItemSubTitle));
                    return null;
                }
                TextView mainTextView = ViewBindings.findChildViewById(rootView, R.id.orgItemTitle);
                if (null == mainTextView) {
                    ViewBindingErrors.fail("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.orgItemTitle));
                    return null;
                }

                binding = new OrgPickerItemBinding((RelativeLayout) rootView, itemImage, subTextView, mainTextView);

                rootView.setTag(binding);
            } else {
                binding = (OrgPickerItemBinding) view.getTag();
            }

            JSONObject jsonObject = getItem(position);
            if (null != jsonObject) {
                binding.orgItemTitle.setText(jsonObject.optString("name"));

                String descriptionText = jsonObject.optString("description", "");
                // A description whose text reads "null" in any letter case is shown blank instead.
                if (descriptionText.equalsIgnoreCase("null")) {
                    descriptionText = "";
                }
                binding.orgItemSubTitle.setText(descriptionText);

                String imageUrlString = jsonObject.optString("smallImageUrl");
                binding.orgItemImage.loadUriWithPlaceholder(Uri.parse(imageUrlString), -1, -1, 0, null);
            }

            return binding.rootLayout;
        }
    }

    /**
     * Flattens its sections into one list where each section takes getCount() + 1 positions, its
     * header first. With sections of 1 and 2 items, getCount gives 5: position 0 is the empty
     * default header, 1 the default org, 2 header "A", and 3 and 4 the A entries.
     */
    public static class GroupedListAdapter extends BaseAdapter {

        public final ArrayList<GroupAdapter<?>> sections = new ArrayList<>();

        @Override
        public final int getCount() {
            int total = 0;
            for (GroupAdapter<?> adapter : sections) {
                total += adapter.getCount() + 1;
            }
            return total;
        }

        @Override
        public final Object getItem(int position) {
            // Walks the sections, subtracting each section's span. In the example above, position
            // 3 skips the first span of 2, becomes 1 in the second section and returns that
            // section's item 0. A header position returns the section title string rather than a
            // JSONObject, and a position past the end gives null.
            for (GroupAdapter<?> adapter : sections) {
                int size = adapter.getCount() + 1;
                if (position == 0) return adapter.sectionTitle;
                if (position < size) return adapter.getItem(position - 1);
                position -= size;
            }
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            // Each ArrayAdapter section reports its own type count, so three sections give 4,
            // which covers the two types getItemViewType hands out.
            for (GroupAdapter<?> section : this.sections)
                total += section.getViewTypeCount();
            return total;
        }

        @Override
        public final int getItemViewType(int position) {
            // Type 0 marks a header and 1 an item of any section; a position past the end gives
            // -1.
            for (GroupAdapter section : this.sections) {
                int size = section.getCount() + 1;
                if (position == 0) return 0;
                if (position < size) return 1;
                position -= size;
            }
            return -1;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            for (GroupAdapter<?> section : this.sections) {
                int size = section.getCount() + 1;
                // Headers go to the section's getHeaderView; items go to its getView with one
                // subtracted for the header row.
                if (position == 0) return section.getHeaderView(convertView, parent);
                if (position < size) return section.getView(position - 1, convertView, parent);
                position -= size;
            }
            return null;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public final boolean isEnabled(int position) {
            // Items are resolved to their section and asked there. For position 3 with sections of
            // 1 and 2 items, 3 is not <= 1, so 2 is subtracted; 1 <= 2 picks the second section
            // with sectionPosition 1, and that section's item 0 is queried.
            if (this.getItemViewType(position) != 0) {
                // have to find the 'real' position for the correct section
                int sectionIndex = -1;
                int sectionPosition = -1;
                int findposition = position;
                int idx = 0;
                for (GroupAdapter adapter : this.sections) {
                    int count = adapter.getCount();
                    if (findposition <= count) {
                        sectionIndex = idx;
                        sectionPosition = findposition;
                        break;
                    }
                    findposition -= count + 1;
                    idx++;
                }

                GroupAdapter sectionAdapter = this.sections.get(sectionIndex);
                // assuming the ListAdapter isEnabled correctly for that position
                return sectionAdapter.isEnabled(sectionPosition - 1);

            } else {
                // all section headers are disabled
                return false;
            }
        }
    }
}
