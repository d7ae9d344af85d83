/*
 * Splits MultiAutoCompleteTextView input on the separator characters given to the package-private
 * constructor. findTokenStart and findTokenEnd bound the token around the cursor, and
 * terminateToken appends a separator and a space unless the token already ends with one.
 */
package com.brilerix.ui.controls;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

public class CharacterTokenizer implements
        MultiAutoCompleteTextView.Tokenizer {

    // - Global variables
    // --------------------------------------------------------------------------
    // Separator characters
    ArrayList<Character> splitChar;

    // - Constructors
    // --------------------------------------------------------------------------
    CharacterTokenizer(char[] chars) {
        splitChar = new ArrayList<Character>(chars.length);
        for (char c : chars) {
            splitChar.add(c);
        }
    }

    // - Override
    // --------------------------------------------------------------------------
    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int subIndex = cursor;

        while (subIndex > 0
                && !(splitChar.contains(text.charAt(subIndex - 1)))) {
            subIndex--;
        }

        // If starts by ' ', push one forward (allow usage after " ,")
        while (subIndex < cursor && text.charAt(subIndex) == ' ') {
            subIndex++;
        }
        return subIndex;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int subIndex = cursor;
        int maxIndex = text.length();

        // Returns the first separator index at or after the cursor, or the text length when none
        // follows.
        while (subIndex < maxIndex) {
            if (splitChar.contains(text.charAt(subIndex))) {
                return subIndex;
            } else {
                subIndex++;
            }
        }
        return subIndex;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        int i = text.length();
        // Trailing spaces are ignored for this check, so "bob, " already counts as terminated.
        while (i > 0 && text.charAt(i - 1) == ' ') {
            i--;
        }

        if (i > 0 && splitChar.contains(text.charAt(i - 1))) {
            return text;
        }

        String now = "";
        // A leading space separator is passed over for the second one, so {' ', ','} appends ", ";
        // the set needs at least one character or get(0) throws.
        if (splitChar.size() > 1 && splitChar.get(0) == ' ')
            now = splitChar.get(1) + " ";
        else
            now = splitChar.get(0) + " ";

        if (text instanceof Spanned) {
            SpannableString sp = new SpannableString(text + now);
            // Keeps the token's spans on the longer string.
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                    Object.class, sp, 0);
            return sp;
        } else {
            return text + now;
        }
    }
}
