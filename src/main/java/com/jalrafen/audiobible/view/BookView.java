/*
 * Shows a vertical list of verses, using a LinearLayoutManager and its own inner adapter, which
 * are set up in the constructor. setVerses, setCurrentVerseIndex and setTextStyle write the
 * adapter's fields or the view's style fields and then notify the adapter. Rows read all of these
 * fields only when they are bound, so every change needs a matching notify before it shows on
 * screen. Taps reach verseClickListener through the position stored in each row's tag.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.data.bible.Verse;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the verses of the reader, one row a verse, with the current (playing or selected) verse
 * marked. Verses with a highlight color get that color as their background.
 */
public class BookView extends RecyclerView {

    /**
     * Receives the adapter position that was stored in the tapped row's tag when the row was last
     * bound.
     */
    public interface OnVerseClickListener {
        void onVerseClicked(int index);
    }

    /**
     * Holds the verse list, the highlight colors and the current index; the outer setters write
     * these fields directly.
     */
    public final VersesAdapter adapter = new VersesAdapter();

    public OnVerseClickListener verseClickListener;

    public int textColor = Color.BLACK;
    /**
     * Read as sp units when a row is bound.
     */
    public int textSize = 16;
    public int currentVerseColor = 0x40808080;
    public Typeface typeface = Typeface.DEFAULT;
    public int currentVerseTextColor = Color.BLACK;
    public int currentVerseStyle = STYLE_HIGHLIGHT;

    /** How the current verse is marked, as the reading settings offer it. */
    public static final int STYLE_NONE = 0, STYLE_HIGHLIGHT = 1, STYLE_UNDERLINE = 2, STYLE_BOLD = 3;

    public BookView(Context context) {
        this(context, null);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout manager is set before the adapter, so rows lay out in a single vertical
        // column.
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
    }

    /**
     * Replaces the shown verses. highlightColors holds one color a verse (0 for none), or is null.
     */
    public final void setVerses(List<Verse> verses, int[] highlightColors, int currentIndex) {
        // Copies the elements into the adapter's own list, so later edits to the caller's list do
        // not show until setVerses is called again.
        adapter.verses.clear();
        adapter.verses.addAll(verses);
        // The array is kept by reference; rows past its end get no highlight.
        adapter.highlightColors = highlightColors;
        adapter.currentIndex = currentIndex;
        adapter.notifyDataSetChanged();

        // An index of -1, or any index outside the list, marks no row and leaves the scroll
        // position unchanged.
        if (currentIndex >= 0 && currentIndex < verses.size()) {
            scrollToPosition(currentIndex);
        }
    }

    public final List<Verse> getVerses() {
        return adapter.verses;
    }

    public final int getCurrentVerseIndex() {
        return adapter.currentIndex;
    }

    /**
     * Moves the current-verse mark; the old and the new row are rebound.
     */
    public final void setCurrentVerseIndex(int index, boolean smoothScroll) {
        // Moving the mark from 3 to 4 rebinds only rows 3 and 4; passing -1 clears the mark and
        // does not scroll.
        int previous = adapter.currentIndex;
        adapter.currentIndex = index;
        if (previous >= 0 && previous < adapter.verses.size()) {
            adapter.notifyItemChanged(previous);
        }
        if (index >= 0 && index < adapter.verses.size()) {
            adapter.notifyItemChanged(index);
            if (smoothScroll) {
                smoothScrollToPosition(index);
            } else {
                scrollToPosition(index);
            }
        }
    }

    /**
     * Reading settings: text color, size in sp, the current-verse indicator color, the font, the background color,
     * the current verse's text color and how the current verse is marked (STYLE_*).
     */
    public final void setTextStyle(int textColor, int textSize, int currentVerseColor, Typeface typeface, int backgroundColor,
                                   int currentVerseTextColor, int currentVerseStyle) {
        this.textColor = textColor;
        this.textSize = textSize;
        this.currentVerseColor = currentVerseColor;
        this.typeface = typeface;
        this.currentVerseTextColor = currentVerseTextColor;
        this.currentVerseStyle = currentVerseStyle;
        // This color is applied to the list itself; rows stay transparent unless they are
        // highlighted.
        setBackgroundColor(backgroundColor);
        // Every row is rebound because each one copies these fields only during binding.
        adapter.notifyDataSetChanged();
    }

    public static class VerseViewHolder extends RecyclerView.ViewHolder {
        public final TextView textView;

        public VerseViewHolder(TextView textView) {
            super(textView);
            this.textView = textView;
        }
    }

    /**
     * An inner class, so binding can read the outer view's style fields and clicks can reach
     * verseClickListener.
     */
    public class VersesAdapter extends RecyclerView.Adapter<VerseViewHolder> implements View.OnClickListener {
        public final ArrayList<Verse> verses = new ArrayList<>();
        public int[] highlightColors;
        /**
         * -1 means no current verse, since it matches no position.
         */
        public int currentIndex = -1;

        @Override
        public int getItemCount() {
            return verses.size();
        }

        @NonNull
        @Override
        public VerseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Converts 8dp to pixels. For example, at a density of 2, pad is 16px, giving 32px
            // side padding and 8px top and bottom padding.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, parent.getResources().getDisplayMetrics());
            textView.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
            textView.setGravity(Gravity.START);
            // A single listener, the adapter, serves all rows and tells them apart by their tags.
            textView.setOnClickListener(this);
            return new VerseViewHolder(textView);
        }

        @Override
        public void onBindViewHolder(@NonNull VerseViewHolder holder, int position) {
            Verse verse = verses.get(position);
            holder.textView.setText(Html.fromHtml(verse.html, Html.FROM_HTML_MODE_COMPACT));
            boolean current = position == currentIndex;
            holder.textView.setTextColor(current ? currentVerseTextColor : textColor);
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            holder.textView.setTypeface(typeface, current && currentVerseStyle == STYLE_BOLD ? Typeface.BOLD : Typeface.NORMAL);
            // The underline flag is cleared first because holders are reused; a recycled row that
            // was once current would otherwise keep its underline.
            int flags = holder.textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG;
            holder.textView.setPaintFlags(current && currentVerseStyle == STYLE_UNDERLINE ? flags | Paint.UNDERLINE_TEXT_FLAG : flags);
            holder.textView.setTag(position);

            // Starting from transparent stops a recycled row from keeping an old highlight.
            int background = Color.TRANSPARENT;
            if (highlightColors != null && position < highlightColors.length) {
                background = highlightColors[position];
            }
            // The current verse mark wins over a highlight.
            if (current && currentVerseStyle == STYLE_HIGHLIGHT) {
                background = currentVerseColor;
            }
            holder.textView.setBackgroundColor(background);
            // The row is marked selected for every style, including STYLE_NONE.
            holder.textView.setSelected(current);
        }

        @Override
        public void onClick(View view) {
            // The tag check skips a view that has not been bound yet.
            if (verseClickListener != null && view.getTag() instanceof Integer) {
                verseClickListener.onVerseClicked((Integer) view.getTag());
            }
        }
    }
}
