/*
 * Writes one debug log line for each activity lifecycle callback: "--- ", then the activity's
 * class name, then the lifecycle method name. This lets activity transitions be traced in the log.
 */
package com.valtavik.tekcarestaff;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public class LifecycleCallbacksLogger implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = LifecycleCallbacksLogger.class.getSimpleName();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // getLocalClassName gives the name relative to the app package, such as
        // "CrashReportActivity".
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onCreate");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onStart");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onResume");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onPause");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onStop");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Logged under the onSaveInstanceState name; the bundle itself is not read.
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onSaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "--- " + activity.getLocalClassName() + " onDestroy");
    }
}
