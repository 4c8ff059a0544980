/*
 * Application object that sets up process-wide state before any activity runs: it wraps the prior
 * default uncaught-exception handler in LoggingExceptionHandler, registers lifecycle logging,
 * requests a home-screen shortcut once, and creates the shared TonePlayer and Random that
 * activities fetch through the getters.
 */
package com.valtavik.tekcarestaff;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.util.Random;

/*
 * The main application object.
 * At start, the app creates a tone player and installs a logging
 * exception handler.
 * The tone player is made available to the app.
 */
public class TekCAREApplication extends Application {
    /**
     * Six distinct public message codes, 1 to 6.
     */
    public static final int COMMAND_MSG = 1;
    public static final int TIMED_FAULT_MSG = 2;
    public static final int TIMED_CONNECT_MSG = 3;
    public static final int CONNECTING_MSG = 4;
    public static final int CONNECT_FAILED_MSG = 5;
    public static final int TIMED_DISCOVERY_MSG = 6;
    private TonePlayer tonePlayer;
    private Random generator;

    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first so exceptions from the later setup steps on this thread reach it too.
        Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

        registerActivityLifecycleCallbacks(new LifecycleCallbacksLogger());

        if(!LocalSettings.getInstance(this).getLauncherCreated()){
            Log.v("App", "Adding launcher.");
            addHomeScreenLauncher();
        }

        tonePlayer = new TonePlayer(this);
        generator = new Random();
    }

    @Override
    public void onTerminate() {
        LoggingExceptionHandler.resetLogging();
        super.onTerminate();
    }

    public TonePlayer getTonePlayer() {
        return tonePlayer;
    }

    public Random getRandomGenerator() {
        return generator;
    }


    /**
     * Broadcasts a launcher install-shortcut request that opens MainActivity as a new task with
     * any activities above it cleared. The flag is stored before sending, so the request is made
     * at most once even if no launcher handles it.
     */
    private void addHomeScreenLauncher(){
        LocalSettings.getInstance(this).setLauncherCreated(true);

        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), getApplicationInfo().icon));

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // Asks the launcher not to add the shortcut again if one already exists.
        addIntent.putExtra("duplicate", false);
        sendBroadcast(addIntent);

    }
}
