package com.lordavia.core.base;

import android.support.v7.app.AppCompatActivity;

/**
 * AppCompat base of the app's activities: support fragments and the support action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
