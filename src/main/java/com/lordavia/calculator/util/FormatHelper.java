/*
 * Formats numbers, dates and streamed text for display. formatDecimal works from the shortest text
 * form of a double. It truncates the mantissa of scientific forms and rounds plain forms to fit a
 * 12-character budget, then drops trailing zeros. The other methods use the default locale's
 * date-time and number formats, or read a whole stream as UTF-8 text.
 */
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
        // Double.toString is used, so magnitudes of 10^7 and above, and nonzero ones below 10^-3,
        // arrive in exponent form such as "1.25e10".
        String text = String.format(Locale.ENGLISH, "%s", value).toLowerCase();

        // the text is lower case here, so "nan" is matched by "n"
        if (text.indexOf("n") < 0) {
            if (value * 2 == value && value + 1 == value) {
                text = "Error";
            } else {
                int maxLength;
                maxLength = 12;

                int exponentIndex = text.indexOf("e");

                if (exponentIndex >= 0) {
                    String zero = "";

                    String exponent = text.substring(exponentIndex + 1, text.length());
                    // The mantissa is cut, not rounded, to at most 11 characters. Example:
                    // "1.2345678901234e20" keeps "1.234567890", loses the trailing zero, and gives
                    // "1.23456789E20".
                    String mantissa = text.substring(0, exponentIndex <= maxLength - 1 ? exponentIndex : maxLength - 1);

                    if (mantissa.indexOf(".") < 0) {
                        text = mantissa + "." + zero;
                    } else {
                        int end = mantissa.length() - 1;
                        for (; end >= 0 && mantissa.charAt(end) == '0'; end--) {
                        }

                        end++;

                        mantissa = mantissa.substring(0, end);
                        text = mantissa;
                    }
                    text = text + "E" + exponent;

                } else {
                    // Only reached below 10^7, so the integer part has at most 7 digits and
                    // decimals ends between 4 and 10.
                    boolean negative = false;

                    if (value < 0) {
                        value = -value;
                        negative = true;
                    }

                    long integerPart = (long) Math.floor(value);
                    double fraction = value - integerPart;
                    // Decimal places left. For 3.14159 the integer part has one digit, so decimals =
                    // 12 - 1 - 1 = 10 and scale below is 10^10.
                    int decimals = maxLength - ("" + integerPart).length();

                    decimals -= 1;

                    String scaleText = " 1000000000000000000";
                    // Takes a 1 followed by decimals zeros, that is 10^decimals. For decimals 10
                    // this is "10000000000".
                    scaleText = scaleText.substring(1, decimals + 2);

                    long scale;
                    if (TextUtils.isEmpty(scaleText.replaceAll("\\s",""))) {
                        scale = 1;
                    } else {
                        scale = Long.parseLong(scaleText);
                    }

                    // scaledFraction is the fraction scaled to decimals digits, and rounded is the
                    // rounded value integer-divided by scale. A fraction that rounds up to 1 carries
                    // into rounded and leaves decimals zeros in fractionDigits.
                    long scaledFraction = (long) Math.floor(0.5 + fraction * scale);
                    long rounded = (long) Math.floor(0.5 + value * scale);
                    rounded = (long) Math.floor(rounded / scale);

                    if (negative) {
                        // The sign is applied to the rounded magnitude, so -2.5 becomes "-2" here
                        // and "-2.5" once the digits below are appended.
                        text = "-" + rounded;
                    } else {
                        text = "" + rounded;
                    }

                    // Fourteen zeros covers the widest case of 10 decimals.
                    String zero = "00000000000000";
                    String fractionDigits;
                    fractionDigits = zero + scaledFraction;
                    // Left-pads scaledFraction to exactly decimals digits, so 0.05 gives
                    // scaledFraction = 500000000, padded to "0500000000".
                    fractionDigits = fractionDigits.substring(fractionDigits.length() - decimals, fractionDigits.length());
                    int lastDigit = fractionDigits.length() - 1;

                    for (; lastDigit >= 0 && fractionDigits.charAt(lastDigit) == '0'; lastDigit--) {
                    }

                    // Trailing zeros are dropped. For 3.14159, "1415900000" becomes "14159" and
                    // the result is "3.14159", while an all-zero fraction leaves no decimal point
                    // at all.
                    fractionDigits = fractionDigits.substring(0, lastDigit + 1);

                    if (lastDigit >= 0) {
                        text += "." + fractionDigits;
                    }
                }
            }
        } else {
            text = "Error";
        }

        return text;
    }


    /**
     * Values of zero or below are treated as unset and shown as "-". Other values use the device
     * locale's short date and time.
     */
    public static final String formatDateTime(long dateTime) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String dateTimeText = dateTime > 0 ? format.format(dateTime) : "-";
        return dateTimeText;
    }

    /**
     * Reads to end of stream in 4 KB chunks and decodes the bytes as UTF-8. The stream is left
     * open, so the caller closes it.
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
        // Uses the default locale's grouping and decimal separator, so the output text changes
        // with the device language.
        NumberFormat f = NumberFormat.getNumberInstance(Locale.getDefault());
        return f.format(value);
    }

}
