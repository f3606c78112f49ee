/*
 * Keeps an EditText shaped as the "+7(___)___-__-__" mask. onTextChanged rebuilds the value in
 * valueChars, which has one slot per mask index and uses 0 for an empty slot, writes it back with
 * setText, and moves the cursor. trim removes the empty slots to build the displayed string.
 * Because setText fires onTextChanged again, the comparison with valueString is what stops the
 * recursion.
 */
package com.allator.ui.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.util.Arrays;

/**
 * Форматирует поле для ввода номера телефона по маске,
 * устанавливает курсор при наборе телефона.
 */
public class RuPhoneTextWatcher implements TextWatcher {
    private static final String TAG = RuPhoneTextWatcher.class.getName();

    /**
     * The mask has 16 characters, indices 0 to 15; maxPos is the last index.
     */
    private String mask        = "+7(___)___-__-__";
    private String valueString = "+7(___)___-__-__";

    private EditText editTextPhone;

    /**
     * Maps the index where a digit was typed to the buffer index where it is stored, with one
     * entry per mask index.
     */
    private int[]   positions   = new int[]{3, 3, 3, 3, 4, 5, 7, 7, 8, 9, 11, 11, 12, 14, 14, 15};
    private int maxPos          = 15;
    /**
     * The cursor position applied at the end of every onTextChanged call.
     */
    private int selectedPos     = 0;

    private volatile boolean first = true;

    private char[] valueChars;
    private char[] maskChars;

    public RuPhoneTextWatcher(EditText editText) {
        editTextPhone = editText;

        valueChars      = valueString.toCharArray();
        maskChars       = mask.toCharArray();

        String text = editText.getText().toString();
        if (text.length() > 3 && !text.equals(mask)) {
            valueString = text;
            // Arrays.copyOf pads shorter text with zero chars and cuts longer text to 16, so the
            // buffer always matches the mask length.
            valueChars = Arrays.copyOf(text.toCharArray(), 16);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An edit that starts past the last mask index is undone by restoring the previous string.
        if (start > maxPos) {
            editTextPhone.setSelection(selectedPos);
            editTextPhone.setText(valueString);
        } else if (!s.toString().equals(valueString)) {
            // An insertion of exactly three characters resets the buffer to the "+7(" prefix.
            if (count == 3) {
                Arrays.fill(valueChars, (char) 0);
                valueChars[0] = maskChars[0];
                valueChars[1] = maskChars[1];
                valueChars[2] = maskChars[2];
            } else if (count > 0) {
                char newSym = s.charAt(start);
                // A non-digit leaves the buffer unchanged, so the setText below restores the
                // previous value.
                if (newSym >= '0' && newSym <= '9') {
                    if (this.first) {
                        Log.i(TAG, "first symbol");
                        Log.i(TAG, "parameter first is true");
                        first = false;
                        Log.i(TAG, "parameter first is set to false");
                        start = 3; /* the first digit goes right after the "+7(" prefix */
                    }
                    Log.i(TAG, "parameter first value: " + this.first);
                    // For example, a digit typed at index 6 maps to 7: slot 6 gets ')' back from
                    // the mask, the digit goes to slot 7, and the cursor moves to 8.
                    int newPos = positions[start];
                    if (start != newPos)
                        valueChars[start] = maskChars[start];
                    valueChars[newPos] = newSym;
                    // Here start is at most maxPos, so only start 15 takes the start + 1 branch,
                    // giving cursor 16.
                    selectedPos = (start + 1) <= maxPos ? newPos + 1 : start + 1;
                }
            } else {
                // On deletion, the "+7(" prefix slots are refilled from the mask and every other
                // slot is emptied.
                if (start < 3)
                    valueChars[start] = maskChars[start];
                else
                    valueChars[start] = (char) 0;
                selectedPos = start;
            }
            valueString = trim(valueChars);
            editTextPhone.setText(valueString);
        }
        editTextPhone.setSelection(selectedPos);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Counts the non-zero chars, then copies them in order; for example, '+','7','(','9' followed
     * by zeros gives "+7(9".
     */
    private String trim(char[] chars) {
        int length = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != 0)
                length++;
        }

        char[] newChars = new char[length];

        int pos = 0;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != 0) {
                newChars[pos] = chars[i];
                pos++;
            }
        }

        return String.valueOf(newChars);
    }
}
