package com.jalrafen.audiobible.fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

public class TVResourceDetailsFragment extends DetailsSupportFragment {
    public ObjectAdapter adapter;

    @Override
    public final void k2(ObjectAdapter adapter) {
        this.adapter = adapter;

        if (L0() != null)
            super.k2(this.adapter);
    }

    @Override
    public final void p1(AppCompatActivity context) {
        super.p1(context);

        if (adapter != null && j1 != null)
            k2(adapter);
    }
}
