/*
 * Routes messages through writeLog, with logMessage supplying the fixed tag "CurrencyExchange".
 */
package com.lordavia.calculator.util;

public final class DebugLog {

    public static void logMessage(String string) {
        writeLog("CurrencyExchange", string);
    }

    public static void logMessageWithTag(String tag, String string) {
    }

    public static void writeLog(String tag, String string) {
    }
}
