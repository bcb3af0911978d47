package com.jalrafen.audiobible.fragment;

import android.content.Context;

import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Keeps an adapter that may be set before the fragment has an activity, and passes it to the
 * leanback base class immediately when an activity exists or again in onAttach.
 */
public class TVResourceDetailsFragment extends DetailsSupportFragment {
    public ObjectAdapter adapter;

    @Override
    public final void setAdapter(ObjectAdapter adapter) {
        this.adapter = adapter;

        if (getActivity() != null)
            super.setAdapter(this.adapter);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Replays an adapter that was stored earlier while no activity existed.
        if (adapter != null && getActivity() != null)
            setAdapter(adapter);
    }
}
