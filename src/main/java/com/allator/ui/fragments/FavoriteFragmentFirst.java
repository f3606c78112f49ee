package com.allator.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.allator.R;

/**
 * First page of the favourites master: what it is for. Its button calls the host's
 * FavoriteMasterActivity.doEnter (android:onClick), which opens FavoriteFragmentMain.
 */
public class FavoriteFragmentFirst extends Fragment {

    public FavoriteFragmentFirst() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fav_first, container, false);
    }
}
