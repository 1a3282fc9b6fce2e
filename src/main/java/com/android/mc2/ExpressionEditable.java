/*
 * Keeps an editable arithmetic expression and filters each single character appended at its end: a
 * leading '+', '*' or '/' is dropped, a new operator replaces trailing operators, and a second dot
 * in one number is refused. All other edits pass through unchanged. The dirty flag ties this to a
 * shown result. While it is false, the first non-empty append that does not set it replaces the
 * whole text instead of extending it. So a digit typed after a result starts fresh, while an
 * operator continues from it.
 */
package com.android.mc2;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

public class ExpressionEditable extends SpannableStringBuilder {

    private final ExpressionFormatter formatter;
    /**
     * False while the text is an untouched value. The first edit sets it, and nothing here clears
     * it.
     */
    private boolean dirty;

    public ExpressionEditable(CharSequence text, ExpressionFormatter formatter, boolean dirty) {
        super(text);
        this.formatter = formatter;
        this.dirty = dirty;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        SpannableStringBuilder result = null;
        // Only filter text appended at the end
        if ((start == length()) && (end == length())) {
            String insert = formatter.normalize(tb.subSequence(tbstart, tbend).toString());
            if (insert.length() == 1) {
                String current = formatter.normalize(toString());
                switch(insert.charAt(0)) {
                    case '+':
                    case '*':
                    case '/':
                        if (start == 0) {
                            // Do not allow starting with ops
                            insert = "";
                        } else {
                            // Consecutive ops: replace the trailing ops with the new one
                            while ((start > 0) && ("+-*/".indexOf(current.charAt(start - 1)) != -1)) {
                                start--;
                            }
                            if ((start > 0) && ("+-".indexOf(current.charAt(start - 1)) != -1)) {
                                start--;
                            }
                            dirty = true;
                        }
                        break;
                    case '-':
                        // A minus replaces a preceding plus or minus
                        if ((start > 0) && ("+-".indexOf(current.charAt(start - 1)) != -1)) {
                            start--;
                        }
                        dirty = true;
                        break;
                    case '.': {
                        // Do not allow more than one dot on a number
                        int dot = current.lastIndexOf('.');
                        if (dot != -1) {
                            // Blocks the dot when only digits follow the last dot, as in "3.14" or
                            // "3." (isDigitsOnly is true for an empty string). It allows the dot
                            // for "3.1+2".
                            if (TextUtils.isDigitsOnly(current.substring(dot + 1, start))) {
                                insert = "";
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
           // With dirty still false, a non-empty insert replaces everything from 0, so "42" plus
           // "7" gives "7". Operators set dirty above and so append, as in "42+".
           if (!dirty && (insert.length() > 0)) {
                dirty = true;
                start = 0;
            }
            insert = formatter.format(insert);
            result = super.replace(start, end, insert, 0, insert.length());
        } else {
            dirty = true;
            result = super.replace(start, end, tb, tbstart, tbend);
        }
        return result;
    }
}
