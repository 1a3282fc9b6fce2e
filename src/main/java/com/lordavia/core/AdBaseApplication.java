/*
 * Detects when the app leaves and returns to the foreground by counting activities between
 * onActivityStarted and onActivityStopped. When the count drops to zero the app is marked as
 * having opened an ad. When the next activity starts from zero, that mark turns into a pending
 * flag that other code reads and clears. The ad-flow flags change only through the public methods,
 * and resetAdState clears the flow flags and the opened mark but not the pending flag.
 */
package com.lordavia.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.lordavia.ad.AdManager;

/**
 * 广告处理的基类应用程序
 * <p>
 * 注意！也许你会根据点击广告后的跳转判断应用是否推到后台，很不幸，这不能准确判断。
 * 应用从前台到后台的时序如下。
 * 点击图标
 * onCreate
 * onStart
 * onResume
 * <p>
 * 点击HOME键
 * onPause
 * onStop   onSaveInstanceState    ---此时已经推到后台了
 * <p>
 * 再点击图标
 * onRestart
 * onStart  onRestoreInstanceState
 * onResume
 * <p>
 * 点击BACK键
 * onPause
 * onStop                 ---此时一切才确定下来，又推到后台了
 * <p>
 * 再次点击
 * onCreate
 * onStart  onRestoreInstanceState
 * onResume
 */
public class AdBaseApplication extends MultiDexApplication {

    private boolean adPending = false;

    private boolean firstLaunch = true;

    private boolean resumeAdBlocked = false;

    /**
     * Set whenever no activity remains started, whatever took the app to the background, and
     * cleared on the next start from zero.
     */
    private boolean adOpened = false;

    /**
     * 标记当前正在进行广告处理
     */
    private boolean adFlowActive = false;

    /**
     * 标记广告流程结束
     */
    private boolean adFlowDone = false;

    /**
     * Only the tracker calls this; outside code only reads and clears the flag.
     */
    private void markAdPending() {
        adPending = true;
    }

    public boolean isAdPending() {
        return adPending;
    }

    public void clearAdPending() {
        adPending = false;
    }

    public void markAdOpened() {
        this.adOpened = true;
    }

    public boolean isAdOpened() {
        return this.adOpened;
    }

    public void clearAdOpened() {
        this.adOpened = false;
    }

    public void markAdFlow() {
        adFlowActive = true;
    }

    /**
     * The done flag stays true until resetAdState is called.
     */
    public void finishAdFlow() {
        adFlowActive = false;
        adFlowDone = true;
    }

    public boolean isAdFlowActive() {
        return adFlowActive;
    }

    public boolean isAdFlowDone() {
        return adFlowDone;
    }

    public void resetAdState() {
        Log.d("AdBaseApplication", "ad base application reset- skip for some activity");
        this.adFlowActive = false;
        this.adOpened = false;
        this.adFlowDone = false;
        this.resumeAdBlocked = false;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        AdManager.getInstance().setLoadListener(new AdManager.AdLoadListener() {
        });
        // 初始化应用前后台检测
        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);

    }

    private ActivityTracker activityTracker;

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Counts activities started but not yet stopped; zero means none is visible.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: Home takes the count from 1 to 0 and sets adOpened. Tapping the icon then
            // starts an activity at count 0, which turns that mark into adPending and clears it.
            // On first launch adOpened is false, so nothing becomes pending.
            if (startedCount == 0) {
                // 前台先判断之前是否进行过了广告处理，之前是进行过了广告处理，那么从后台到了前台，显然是从广告返回的
                if (isAdOpened()) {
                    markAdPending();
                }
                clearAdOpened();
            }
            startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) {
                //无此界面了标记广告已打开
                markAdOpened();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }


    @Override
    public void onTerminate() {
        if (activityTracker != null) {
            unregisterActivityLifecycleCallbacks(activityTracker);
        }
        super.onTerminate();
    }
}
