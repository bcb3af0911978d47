package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrafen.audiobible.util.PixelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of titled sections. Each section is a title row (not clickable; none for a null
 * title) and its item rows, an icon (when iconRes is above 0) and a title. The item's id is the
 * row id passed to the click listeners. With showHeaderAsFooter the title row follows the items.
 */
public class SectionedListAdapter extends BaseAdapter
{
    /**
     * One item row; subclasses carry what their screen needs.
     */
    public static class ItemInfo
    {
        public String title;
        /** The row text, same as title (RelatedMaterialListFragment reads it as text). */
        public String text;
        public int iconRes;
        public long id;

        public ItemInfo(String title, int iconRes, long id)
        {
            this.title = title;
            this.text = title;
            this.iconRes = iconRes;
            this.id = id;
        }

        public ItemInfo(String title, int iconRes, int id)
        {
            this(title, iconRes, (long) id);
        }
    }

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_HEADER = 1;

    public final Context context;
    /**
     * The rows in order: a String for a section title row, an ItemInfo for an item row.
     */
    public final ArrayList<Object> items = new ArrayList<>();
    public boolean showHeaderAsFooter;

    public SectionedListAdapter(Context context)
    {
        this.context = context;
    }

    public void addSection(String title, List<? extends ItemInfo> sectionItems)
    {
        if (title != null && !showHeaderAsFooter)
            items.add(title);
        items.addAll(sectionItems);
        if (title != null && showHeaderAsFooter)
            items.add(title);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    /**
     * The ItemInfo of an item row, null for a title row.
     */
    @Override
    public Object getItem(int position)
    {
        Object row = items.get(position);
        return row instanceof ItemInfo ? row : null;
    }

    @Override
    public long getItemId(int position)
    {
        Object row = items.get(position);
        return row instanceof ItemInfo ? ((ItemInfo) row).id : -1L;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position) instanceof ItemInfo ? VIEW_TYPE_ITEM : VIEW_TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return items.get(position) instanceof ItemInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView view = convertView instanceof TextView ? (TextView) convertView : null;
        Object row = items.get(position);
        int padding = PixelUtils.toPixels(12);
        if (row instanceof ItemInfo)
        {
            ItemInfo item = (ItemInfo) row;
            if (view == null)
            {
                view = new TextView(context);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setMinHeight(PixelUtils.toPixels(48));
                view.setPadding(padding, padding, padding, padding);
                view.setCompoundDrawablePadding(padding);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            view.setText(item.title);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes > 0 ? item.iconRes : 0, 0, 0, 0);
        }
        else
        {
            if (view == null)
            {
                view = new TextView(context);
                view.setPadding(padding, padding, padding, padding / 2);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                view.setTypeface(Typeface.DEFAULT_BOLD);
                view.setAllCaps(true);
            }
            view.setText((String) row);
        }
        return view;
    }
}
