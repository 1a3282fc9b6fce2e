package com.lordavia.calculator.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FormatHelper {

    public static final String formatDecimal(double value) {
        String text = String.format(Locale.ENGLISH, "%s", value).toLowerCase();

        // the text is lower case here, so "nan" is matched by "n"
        if (text.indexOf("n") < 0) {
            if (value * 2 == value && value + 1 == value) {
                text = "Error";
            } else {
                int x;
                // Digit budget. A scientific mantissa keeps at most 11 characters, and fixed
                // output gets 12 minus one minus the integer digit count as decimals.
                x = 12;

                int y = text.indexOf("e");

                // Double.toString uses E notation below 1e-3 and from 1e7 upward, so this branch
                // covers those magnitudes.
                if (y >= 0) {
                    String zero = "";

                    String exponent = text.substring(y + 1, text.length());
                    String mantissa = text.substring(0, y <= x - 1 ? y : x - 1);

                    if (mantissa.indexOf(".") < 0) {
                        text = mantissa + "." + zero;
                    } else {
                        int z = mantissa.length() - 1;
                        // Trailing zeros are cut, so "1.0E10" gives "1.E10".
                        for (; z >= 0 && mantissa.charAt(z) == '0'; z--) {
                        }

                        z++;

                        mantissa = mantissa.substring(0, z);
                        text = mantissa;
                    }
                    text = text + "E" + exponent;

                } else {
                    boolean negative = false;

                    if (value < 0) {
                        value = -value;
                        negative = true;
                    }

                    long m = (long) Math.floor(value);
                    double f = value - m;
                    // Decimal places left. For 3.14159 the integer part has one digit, so n = 12 -
                    // 1 - 1 = 10 and l below is 10^10.
                    int n = x - ("" + m).length();

                    n -= 1;

                    String mult = " 1000000000000000000";
                    mult = mult.substring(1, n + 2);

                    long l;
                    if (TextUtils.isEmpty(mult.replaceAll("\\s",""))) {
                        l = 1;
                    } else {
                        l = Long.parseLong(mult);
                    }

                    // z is the fraction scaled to n digits, and q is the rounded value
                    // integer-divided by l. A fraction that rounds up to 1 carries into q and
                    // leaves n zeros in temp.
                    long z = (long) Math.floor(0.5 + f * l);
                    long q = (long) Math.floor(0.5 + value * l);
                    q = (long) Math.floor(q / l);

                    if (negative) {
                        text = "-" + q;
                    } else {
                        text = "" + q;
                    }

                    String zero = "00000000000000";
                    String temp;
                    temp = zero + z;
                    // Left-pads z to exactly n digits, so 0.05 gives z = 500000000, padded to
                    // "0500000000".
                    temp = temp.substring(temp.length() - n, temp.length());
                    int nn = temp.length() - 1;

                    for (; nn >= 0 && temp.charAt(nn) == '0'; nn--) {
                    }

                    temp = temp.substring(0, nn + 1);

                    // An all-zero fraction prints no point, so 3.0 gives "3".
                    if (nn >= 0) {
                        text += "." + temp;
                    }
                }
            }
        } else {
            // Reached for NaN and both infinities, since "infinity" also contains "n".
            text = "Error";
        }

        return text;
    }


    public static final String formatDateTime(long dateTime) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // Zero and negative times print "-".
        String dateTimeText = dateTime > 0 ? format.format(dateTime) : "-";
        return dateTimeText;
    }

    /**
     * Reads to the end and decodes as UTF-8; the stream is not closed here.
     */
    public static final String readStreamAsString(InputStream ins) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int bytesRead;
        while (-1 != (bytesRead = ins.read(buf))) {
            bos.write(buf, 0, bytesRead);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }

    public static final String formatNumber(double value) {
        NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
        return f.format(value);
    }

}
