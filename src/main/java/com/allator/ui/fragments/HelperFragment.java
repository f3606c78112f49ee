package com.allator.ui.fragments;

import androidx.fragment.app.Fragment;

import com.allator.ui.InterchangeListener;

/**
 * A fragment that shows data of type T and reports changes of type L to one listener. Set the data
 * and the listener before the view is created; showData redraws after a later setData.
 */
public abstract class HelperFragment<T, L> extends Fragment {
    protected T data;
    protected InterchangeListener<L> listener;

    public void setData(T data) {
        this.data = data;
    }

    public void addListener(InterchangeListener<L> listener) {
        this.listener = listener;
    }

    public abstract void showData();
}
