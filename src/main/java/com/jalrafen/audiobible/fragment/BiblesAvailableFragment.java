/*
 * Lists bibles that can be downloaded and installs the one the user taps. load asks LoginManager
 * for app content of type "application/fs.bible". loadData then drops items already installed at
 * the same or a newer version, as well as purchase-required and discontinued items, and sets the
 * adapter. A tap starts downloadBible, which drives a progress dialog from the download callbacks
 * and installs the file on a background AsyncTask. It then reloads the list and offers to make the
 * new bible current through the inherited selectBible.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BiblesAvailableFragment extends BiblesFragment
{
    /**
     * Spinner created lazily by showLoadingIndicator and reused on later loads; null until the
     * first load.
     */
    private ProgressBar _loadingProgress;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Skip fetching when the host activity is closing, since loadData would discard the result
        // anyway.
        if(!getActivity().isFinishing())
            load();
    }

    /**
     * Overrides the base load; it also runs after each install and on every "bibleChanged"
     * broadcast handled by BiblesFragment.
     */
    @Override
    protected void load ()
    {
        // The indicator stays up until loadData finishes or the request fails; both paths hide it.
        showLoadingIndicator();

        Managers.get(LoginManager.class).getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>>() {
            @Override
            public void onSuccess(List<BibleAppContentItem> result) {
                loadData(result);
            }

            @Override
            public void onError(int nErrorCode, String error) {
            // On error the current list is left as it was; only the spinner is hidden and no
            // message is shown.
            hideLoadingIndicator();
            }
        });
    }

    private void loadData (List<BibleAppContentItem> result)
    {
        // The response can arrive after the fragment has left its activity, so stop before
        // building an adapter or touching views.
        if(getActivity() == null || getActivity().isFinishing())
            return;

        BiblesOnAvailableAdapter adapter = new BiblesOnAvailableAdapter(getActivity());

        List<BibleAppContentItem> availableBibles = new ArrayList<>();
        List<Bible> onDeviceBibles = Managers.get(Library.class).getBibles();

        // Each remote item is checked against every bible on the device, so the cost grows with
        // remote count times installed count.
        for(BibleAppContentItem availableBibleContent : result)
        {
            boolean bAddToList = true;
            for(Bible bible : onDeviceBibles)
           {
                // Identifiers match ignoring case, and an item is hidden when the installed copy
                // is at least as new. For example, installed "abc" version 3 hides remote "ABC"
                // version 3, but remote version 4 is still offered.
                if(bible.getIdentifier().equalsIgnoreCase(availableBibleContent.getId()) && bible.getVersion() >= availableBibleContent.getVersionNumber())
                {
                    bAddToList = false;
                    break;
                }
            }

            if(!bAddToList)
                continue;

            // Only items that need no purchase to download and are not discontinued are kept;
            // purchasable items can still pass and get the purchase badge in the adapter.
            if(!availableBibleContent.requiresPurchaseToDownload() && !availableBibleContent.isDiscontinued())
                availableBibles.add(availableBibleContent);
        }

        adapter.setItems(availableBibles);
        // The listener ignores the clicked view id, so a tap on the card or on its download button
        // both start the download.
        adapter.setOnItemClickListener(new BiblesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int id, int position, Object bible) {
                downloadBible((BibleAppContentItem) bible);
            }
        });

        setAdapter(adapter);

        hideLoadingIndicator();
    }

    /**
     * Drives one dialog through three phases: preparing, downloading with percent progress, then
     * an indeterminate spinner while installing.
     */
    private void downloadBible(final BibleAppContentItem bible)
    {
        final ProgressDialog _downloadProgressDialog = new ProgressDialog(getActivity());
        _downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _downloadProgressDialog.setMessage(getActivity().getString(R.string.preparing_to_download_bible_msg));
        _downloadProgressDialog.setIndeterminate(false);
        _downloadProgressDialog.setCancelable(false);
        // Progress is on a 0 to 100 scale; setCancelable(false) keeps the user from closing the
        // dialog while work is still running.
        _downloadProgressDialog.setMax(100);
        _downloadProgressDialog.show();

        Managers.get(LoginManager.class).getAppContentItemAsync(bible.getId(), new ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>() {
            @Override
            public void onStart(Object object) {
                // The callback's object is cast to BibleAppContentItem to show the name of the
                // item being fetched.
                _downloadProgressDialog.setMessage(getActivity().getString(R.string.downloading_bible_message_format, ((BibleAppContentItem) object).getName()));
            }

            @Override
            public void onProgress(Object object, float progress) {
                // The float is truncated, so 42.9 shows as 42.
                _downloadProgressDialog.setProgress((int)progress);
            }

            @Override
            public void onSuccess(final BibleAppContentItem result ) {

                // The download is complete; the dialog switches to an indeterminate spinner
                // because installation reports no progress.
                _downloadProgressDialog.setMessage(getActivity().getString(R.string.installing_new_bible_format, result.getName()));
                _downloadProgressDialog.setProgress(100);
                _downloadProgressDialog.setIndeterminate(true);
                _downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                // Installation runs off the UI thread in an AsyncTask, and the analytics event is
                // sent from that same background step.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        AnalyticsTracker.Tracker().sendEventWithCategory("available bibles", "download", result.getName(), 0L);

                        // Installs from the local file held by the result item, not by the list
                        // item that was tapped.
                        Managers.get(Library.class).installBible(result.getLocalFile());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Dismiss first so the dialog closes even when the fragment has lost its
                        // activity just below.
                        _downloadProgressDialog.dismiss();

                        if (getActivity() == null)
                            return;

                        // Reloading refetches the list, so the just-installed bible is now
                        // filtered out as already current on the device.
                        load();

                        /* select bible */
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.change_bible_title))
                                .setMessage(getActivity().getString(R.string.set_this_bible_as_current, bible.getName()))
                                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The bible is looked up in the library by id so
                                        // selectBible receives the installed Bible, not the
                                        // content item.
                                        Library lib = Managers.get(Library.class);
                                        if (lib != null)
                                            selectBible(lib.getBible(bible.getId()));
                                    }
                                })
                                .setNegativeButton(getActivity().getString(R.string.no), null)
                                .show();
                    }
                }.execute();
            }

            @Override
            public void onError(int nErrorCode, String error) {
                // Same order as on success: dismiss, stop if detached, otherwise show the error
                // text passed to the callback.
                _downloadProgressDialog.dismiss();
                if (getActivity() == null)
                    return;
                new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.error_downloading_bible))
                    .setMessage(error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getActivity().getString(R.string.ok), null)
                    .show();
            }
        });
    }

    /**
     * Creates the spinner once, centered with wrap-content size, and appends it to the root view;
     * later calls only make it visible again.
     */
    public void showLoadingIndicator() {
        if(_loadingProgress == null) {
            _loadingProgress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLargeInverse);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            _loadingProgress.setLayoutParams(layoutParams);
            _loadingProgress.setIndeterminate(true);
            _loadingProgress.setVisibility(View.VISIBLE);

            if (getView() != null) {
                // The root view is cast to LinearLayout, so the fragment layout must be one for
                // this to succeed.
                LinearLayout vg = (LinearLayout) getView();
                vg.addView(_loadingProgress);
            }
        }

        _loadingProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoadingIndicator() {
        if(_loadingProgress != null) {
            // INVISIBLE keeps the bar's space in the layout; the view itself is never removed.
            _loadingProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds remote content items into the shared card layout; the click wiring comes from
     * BiblesAdapter.
     */
    protected static class BiblesOnAvailableAdapter extends BiblesAdapter<BibleAppContentItem>
    {
        public BiblesOnAvailableAdapter (Context context)
        {
            super(context);
        }

        @Override
        public void onBindViewHolder(BibleViewHolder holder, int position) {

            BibleAppContentItem contentItem = items.get(position);
            boolean bAlreadyInstalled = Managers.get(Library.class).bibleInstalled(contentItem.getId());

            // The item's language code is turned into a display name for the device locale, such
            // as "en" becoming "English".
            Locale locale = new Locale(contentItem.getLanguage());
            holder.titleTextView.setText(contentItem.getName());
            holder.translationTextView.setText(contentItem.getTranslation());
            holder.languageTextView.setText(locale.getDisplayLanguage());
            // Shows the updated label only for items the library already reports as installed.
            holder.updatedTextView.setVisibility(bAlreadyInstalled ? View.VISIBLE : View.GONE);
            holder.descriptionTextView.setText(contentItem.getDescription());
            // The purchase badge follows isPurchasable, which is separate from the
            // requiresPurchaseToDownload check used when filtering.
            holder.purchaseRequiredContainer.setVisibility(contentItem.isPurchasable() ? View.VISIBLE : View.GONE);
            // Delete and select do not apply to items not yet on the device, so both are hidden;
            // the download button stays.
            holder.deleteButton.setVisibility(View.GONE);
            holder.selectButton.setVisibility(View.GONE);

            // Only web URLs are loaded; any other value leaves the image view as it was.
            if(NetworkUtils.isWebUrl(contentItem.getLargeImageUrl()))
            {
                holder.imageView.setImageURL(contentItem.getLargeImageUrl());
            }

            // Tagging the card and its buttons lets BiblesAdapter.onClick hand this item to the
            // click listener.
            holder.setTag(contentItem);
        }
    }
}
