/*
 * Lists the bibles installed on the device and lets the user make one current or remove it. load
 * fills a BiblesOnDeviceAdapter from the library and passes any card or select tap to the
 * inherited selectBible. It runs once the view exists and again on each "bibleChanged" broadcast
 * handled by BiblesFragment. The adapter highlights the current bible and disables its select
 * button. It offers deletion behind a confirmation dialog and removes the bible on a background
 * task.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import java.util.Locale;

public class BiblesOnDeviceFragment extends BiblesFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The first load happens here; later loads come from the base class's "bibleChanged"
        // receiver.
        if(!getActivity().isFinishing())
            load();
    }

    @Override
    protected void load ()
    {
        Activity activity = getActivity();

        // A new adapter is built on every load, so the list always reflects the library at that
        // moment.
        BiblesOnDeviceAdapter adapter = new BiblesOnDeviceAdapter(activity);

        adapter.setItems(Managers.get(Library.class).getBibles());
        // The clicked view id is ignored, so tapping the card or its select button both select
        // that bible.
        adapter.setOnItemClickListener(new BiblesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int id, int position, Object bible) {
                selectBible((Bible) bible);
            }
        });

        setAdapter(adapter);
    }

    protected static class BiblesOnDeviceAdapter extends BiblesAdapter<Bible>
    {
        public BiblesOnDeviceAdapter (Context context)
        {
            super(context);
        }

        @Override
        public void onBindViewHolder(BibleViewHolder holder, int position) {

            final Bible bible = items.get(position);

            // A bad language code clears the label instead of failing the bind.
            try
            {
                Locale locale = new Locale(bible.getLanguage());
                holder.languageTextView.setText(locale.getDisplayLanguage());
            }
            catch(Exception ex)
            {
                holder.languageTextView.setText("");
            }

            // The current bible is found by comparing with equals against the library's current
            // bible.
            boolean bCurrentBible = bible.equals(Managers.get(Library.class).getCurrentBible());

            if(bCurrentBible)
            {
                // The current bible gets a bordered card and a disabled "selected" button, so it
                // cannot be selected again.
                Drawable d = context.getResources().getDrawable(R.drawable.card_border);

                holder.itemHighlightIndicator.setBackgroundDrawable(d);
                holder.selectButton.setText(R.string.selected);
                holder.selectButton.setEnabled(false);
            }
            else
            {
                holder.itemHighlightIndicator.setBackgroundDrawable(null);
                holder.selectButton.setText(R.string.select);
                holder.selectButton.setEnabled(true);
            }

            holder.titleTextView.setText(bible.getName());
            holder.translationTextView.setText(bible.getTranslation());
            holder.descriptionTextView.setText(bible.getDescription());
            // The logo is decoded from its local file path on each bind.
            holder.imageView.setImageDrawable(BitmapDrawable.createFromPath(bible.getLogo()));
            holder.updatedTextView.setVisibility(View.GONE);
            holder.purchaseRequiredContainer.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);

            // Deletion is offered only when more than one bible is listed, so the last installed
            // bible cannot be removed; with exactly one, the button is hidden.
            if(getItemCount() > 1)
            {
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bible.getIdentifier();

                        new AlertDialog.Builder(context)
                                .setMessage(context.getString(R.string.ask_to_remove_bible_message, bible.getName()))
                                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removal starts only after the user confirms with yes; no
                                        // does nothing.
                                        deleteBible(bible);
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.no), null)
                                .show();
                    }
                });
            }
            else
            {
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }

            holder.setTag(bible);
        }

        /**
         * Shows a blocking spinner and removes the bible from the library on a background task.
         */
        private void deleteBible(final Bible bible)
        {
            final ProgressDialog deleteProgress = new ProgressDialog(context);
            deleteProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            deleteProgress.setMessage(context.getString(R.string.removing_bible_message_format, bible.getName()));
            deleteProgress.setIndeterminate(true);
            deleteProgress.setCancelable(false);
            deleteProgress.show();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    Managers.get(Library.class).removeBible(bible);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Only the dialog is closed here; this adapter does not change its own items.
                    deleteProgress.dismiss();
                }
            }.execute();
        }
    }
}
