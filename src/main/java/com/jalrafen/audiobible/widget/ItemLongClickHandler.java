/*
 * Item long-click listener for adapter views whose single callback never returns normally.
 */
package com.jalrafen.audiobible.widget;

import android.view.View;
import android.widget.AdapterView;

class ItemLongClickHandler implements AdapterView.OnItemLongClickListener {
    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        throw null;
    }
}
