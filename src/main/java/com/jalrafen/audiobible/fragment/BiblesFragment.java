/*
 * Shared base for the bible list screens. Once the view exists it registers a local receiver for
 * "bibleChanged", calls the overridable load on each such broadcast, and unregisters in onDestroy.
 * selectBible makes a bible current on a background task and then opens ContentsActivity.
 * BibleViewHolder and the generic BiblesAdapter bind the card_bible layout. They route clicks on
 * the card, select and download buttons to one listener, passing the view id, the position and the
 * tagged item.
 */
package com.jalrafen.audiobible.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ContentsActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.FSImageView;

public class BiblesFragment extends CardListFragment
{
    /**
     * Non-null only while registered, which lets onDestroy tell whether there is anything to
     * unregister.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Empty here; subclasses fill it to rebuild their adapter, and the broadcast receiver calls
     * it.
     */
    protected void load ()
    {
    }

    /**
     * Shows a blocking spinner, sets the current bible off the UI thread, then leaves this screen
     * for the contents screen.
     */
    protected void selectBible(final Bible bible)
    {
        if(getActivity().isFinishing())
            return;

        final ProgressDialog loadingProgress = new ProgressDialog(getActivity());
        loadingProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingProgress.setMessage(getActivity().getString(R.string.loading_bible_message_format, bible.getName()));
        loadingProgress.setIndeterminate(true);
        loadingProgress.setCancelable(false);
        loadingProgress.show();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Uses the bible's id field directly as the key for the library's current bible.
                Managers.get(Library.class).setCurrentBible(bible.id);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loadingProgress.dismiss();
                // Opening ContentsActivity and finishing the host means Back does not return to
                // this list after a switch.
                startActivity(new Intent(getActivity(), ContentsActivity.class));
                getActivity().finish();
            }
        }.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // No receiver is registered while the activity is finishing, which leaves the field null
        // for onDestroy.
        if(!getActivity().isFinishing())
        {
            _localBroadcastReceiver = new LocalBroadcastReceiver();

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

            // Any "bibleChanged" broadcast from elsewhere in the app makes the subclass reload its
            // list.
            lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The null check covers views created while finishing; clearing the field stops a second
        // unregister.
        if(_localBroadcastReceiver != null)
        {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());

            lbm.unregisterReceiver(_localBroadcastReceiver);

            _localBroadcastReceiver = null;
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only "bibleChanged" is handled, which matches the single action in the registered
            // filter.
            switch (action)
            {
                case "bibleChanged":
                    load();
                    break;
            }
        }
    }

    /**
     * Caches the card's child views once per holder so binding does not repeat findViewById.
     */
    protected static class BibleViewHolder extends RecyclerView.ViewHolder
    {
        public View itemHighlightIndicator;
        public FSImageView imageView;
        public TextView titleTextView;
        public TextView translationTextView;
        public TextView languageTextView;
        public TextView updatedTextView;
        public TextView descriptionTextView;
        public Button selectButton;
        public Button downloadButton;
        public ImageButton deleteButton;
        public View purchaseRequiredContainer;

        public BibleViewHolder(View itemView) {

            super(itemView);

            itemHighlightIndicator = itemView.findViewById(R.id.bible_card_layout);
            imageView = (FSImageView)itemView.findViewById(R.id.bible_card_image_view);
            titleTextView = (TextView)itemView.findViewById(R.id.bible_card_title_text_view);
            translationTextView = (TextView) itemView.findViewById(R.id.bible_card_translation_text_view);
            languageTextView = (TextView)itemView.findViewById(R.id.bible_card_language_text_view);
            updatedTextView = (TextView)itemView.findViewById(R.id.bible_card_updated_text_view);
            descriptionTextView = (TextView)itemView.findViewById(R.id.bible_card_description_text_view);
            selectButton = (Button)itemView.findViewById(R.id.bible_card_select_button);
            downloadButton = (Button)itemView.findViewById(R.id.bible_card_download_button);
            deleteButton = (ImageButton) itemView.findViewById(R.id.bible_card_delete_button);
            purchaseRequiredContainer = itemView.findViewById(R.id.bible_card_purchase_required_container);
        }

        /**
         * The same object goes on the card and all three buttons, so whichever view is clicked,
         * onClick can read the item back from its tag.
         */
        public void setTag(Object o)
        {
            itemView.setTag(o);
            selectButton.setTag(o);
            downloadButton.setTag(o);
            deleteButton.setTag(o);
        }
    }

    /**
     * Generic over the item type so one click path serves both remote content items and installed
     * bibles; subclasses supply onBindViewHolder.
     */
    protected static class BiblesAdapter<T> extends AnimatedRecyclerViewAdapter<T, BibleViewHolder> implements View.OnClickListener
    {
        private LayoutInflater _inflater;
        private OnItemClickListener _itemClickListener;

        public interface OnItemClickListener<T>
        {
            public void onItemClick(int id, int position, T item);
        }

        public BiblesAdapter (Context context)
        {
            super(context);

            _inflater = LayoutInflater.from(context);
        }

        /**
         * Takes a raw listener, so callers receive the item as Object and cast it themselves.
         */
        public void setOnItemClickListener(OnItemClickListener listener)
        {
            _itemClickListener = listener;
        }

        @Override
        public BibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View view = _inflater.inflate(R.layout.card_bible, viewGroup, false);

            BibleViewHolder holder = new BibleViewHolder(view);

            // The adapter listens on the card, select and download buttons; the delete button is
            // not wired here and subclasses set their own handler.
            holder.itemView.setOnClickListener(this);
            holder.selectButton.setOnClickListener(this);
            holder.downloadButton.setOnClickListener(this);

            return holder;
        }

        /**
         * Binds nothing; each subclass overrides this to fill the holder.
         */
        @Override
        public void onBindViewHolder(BibleViewHolder holder, int position) {
        }

        @Override
        public void onClick(View v) {
            // The id is the clicked view's resource id, so a listener could tell the card from a
            // button; the tag is cast unchecked to T.
            notifyClick(v.getId(), (T)v.getTag());
        }

        protected void notifyClick(int id, T bible)
        {
            if(_itemClickListener != null)
            {
                // The position is found by looking the item up in items rather than taken from the
                // holder.
                _itemClickListener.onItemClick(id, items.indexOf(bible), bible);
            }
        }
    }
}
