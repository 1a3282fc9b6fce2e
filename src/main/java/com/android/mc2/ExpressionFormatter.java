package com.android.mc2;

/**
 * Turns the displayed operators into plain ones and back. Each operator is one character either
 * way, so the text keeps its length.
 */
public class ExpressionFormatter {
    private static final String DISPLAYED = "\u2212\u00d7\u00f7";
    private static final String PLAIN = "-*/";

    public String normalize(String text) {
        return translate(text, DISPLAYED, PLAIN);
    }

    public String format(String text) {
        return translate(text, PLAIN, DISPLAYED);
    }

    private static String translate(String text, String from, String to) {
        StringBuilder result = new StringBuilder(text);
        for (int i = 0; i < result.length(); i++) {
            int index = from.indexOf(result.charAt(i));
            if (index != -1) {
                result.setCharAt(i, to.charAt(index));
            }
        }
        return result.toString();
    }
}
