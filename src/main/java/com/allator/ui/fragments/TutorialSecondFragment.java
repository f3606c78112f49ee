/*
 * Inflates the second tutorial page and loads its drawable into the page's image view through
 * Glide. The load is tied to this fragment's lifecycle, so it is dropped when the fragment goes
 * away.
 */
package com.allator.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.allator.R;

public class TutorialSecondFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View            view           = inflater.inflate(R.layout.fragment_tutorial_2, container, false);
        ImageView       imageView      = view.findViewById(R.id.imageViewTut2);
        Glide.with(this).load(R.drawable.tutor2).into(imageView);
        return view;
    }


}
