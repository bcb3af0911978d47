/*
 * Adds to the card list fragment a CompositeDisposable that lives for the whole fragment rather
 * than its view and is disposed in onDestroy.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;

public abstract class ContentsFragment extends CardListFragment {

    public final CompositeDisposable disposables;

    public ContentsFragment() {
        new ArrayList<>();
        disposables = new CompositeDisposable();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        this.disposables.dispose();
    }
}
