/*
 * A TextAppearanceSpan under its own type; the constructor passes every argument unchanged to the
 * superclass.
 */
package com.brilerix.ui.controls;

import android.content.res.ColorStateList;
import android.text.style.TextAppearanceSpan;

public class HintSpan extends TextAppearanceSpan {

    public HintSpan(String family, int style, int textSize, ColorStateList color, ColorStateList linkColor) {
        super(family, style, textSize, color, linkColor);
    }
}
