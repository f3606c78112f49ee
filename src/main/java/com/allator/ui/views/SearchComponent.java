/*
 * Subclasses supply doSearch, and init must run once root holds editTextSearch, as the listeners
 * are attached only there. A search typed and then confirmed reaches doSearch twice: on each text
 * change and again, with the same text, on the keyboard action.
 */
package com.allator.ui.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.allator.R;

/**
 * Wires the search field (editTextSearch) inside root: every change of the text and the
 * keyboard's search action hand the text to doSearch. The keyboard action also hides the keyboard.
 */
public abstract class SearchComponent {
    private Activity activity;
    private View root;

    public SearchComponent(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    public void init() {
        final EditText editTextSearch = root.findViewById(R.id.editTextSearch);
        editTextSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Other editor actions return false, so the field's default handling still runs.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
            doSearch(textView.getText().toString());
            return true;
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, clearing the field and text set from code included, so
                // doSearch also gets the empty string.
                doSearch(editable.toString());
            }
        });
    }

    public abstract void doSearch(String text);
}
