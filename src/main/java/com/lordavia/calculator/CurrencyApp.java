/*
 * Application class whose onCreate only runs the inherited ad startup.
 */
package com.lordavia.calculator;

public class CurrencyApp extends AdBaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
