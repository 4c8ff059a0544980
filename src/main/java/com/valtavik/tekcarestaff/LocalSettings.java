/*
 * Keeps the app's persistent device settings in the default SharedPreferences through one shared
 * instance, usually with a getter, setter and reset or validity check per key. getInstance must be
 * called first because it sets the context and preferences that the other methods read, and every
 * write is committed synchronously. readyToUse combines the stored checks with
 * battery-optimization and microphone-permission state, and readyToUseMessage lists which of them
 * fail. getAllowOffline and getAllowForgetServer combine the lock flag with whether a connection
 * was ever recorded.
 */
package com.valtavik.tekcarestaff;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.UUID;

public class LocalSettings {
    /**
     * Its context and preferences stay null until the first getInstance call fills them in.
     */
    private static LocalSettings instance = new LocalSettings();

    public static LocalSettings getInstance(Context context) {
        // Compares by identity with the application context, so callers from any activity share
        // one preferences object, and it is reloaded only if the application context changes.
        // Keeping the application context rather than the caller avoids holding on to an activity.
        if (instance.context != context.getApplicationContext()) {
            instance.context = context.getApplicationContext();
            instance.preferences = PreferenceManager.getDefaultSharedPreferences(instance.context);
        }

        return instance;
    }

    private Context context;
    private SharedPreferences preferences;

    private LocalSettings() {

    }


    // server_ip
    private static String SERVER_IP_KEY = "serverIp";
    private static String SERVER_IP_DEFAULT = "";

    public String getServerIp() {
        return preferences.getString(SERVER_IP_KEY, SERVER_IP_DEFAULT);
    }
    public void setServerIp(String serverIp) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SERVER_IP_KEY, serverIp);

        // commit writes synchronously on the calling thread and returns whether it succeeded; as
        // in the other setters, that result is not used.
        editor.commit();
    }
    public void resetServerIp() {
        setServerIp(SERVER_IP_DEFAULT);
    }
    /**
     * False until a server IP other than the default has been stored; resetServerIp makes it false
     * again.
     */
    public boolean validServerIp() {
        return !getServerIp().equals(SERVER_IP_DEFAULT);
    }


    // device_id
    private static String DEVICE_ID_KEY = "deviceId";
    /**
     * validDeviceId compares against -1, so a stored ID of -1 reads the same as no ID.
     */
    private static int DEVICE_ID_DEFAULT = -1;

    public int getDeviceId() {
        return preferences.getInt(DEVICE_ID_KEY, DEVICE_ID_DEFAULT);
    }
    public void setDeviceId(int deviceId) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(DEVICE_ID_KEY, deviceId);

        editor.commit();
    }
    public void resetDeviceId() {
        setDeviceId(DEVICE_ID_DEFAULT);
    }
    public boolean validDeviceId() {
        return getDeviceId() != DEVICE_ID_DEFAULT;
    }


    // lastConnection
    private static String LAST_CONNECTION_KEY = "lastConnection";
    /**
     * -1 means "never connected", as getAllowOffline and getAllowForgetServer read it.
     */
    private static long LAST_CONNECTION_DEFAULT = -1;

    public long getLastConnection() {
        return preferences.getLong(LAST_CONNECTION_KEY, LAST_CONNECTION_DEFAULT);
    }
    public void setLastConnection(long lastConnection) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(LAST_CONNECTION_KEY, lastConnection);

        editor.commit();
    }
    public void resetLastConnection() {
        setLastConnection(LAST_CONNECTION_DEFAULT);
    }

    /**
     * Also makes getAllowOffline and getAllowForgetServer true again, because the last connection
     * then reads as never connected.
     */
    public void forgetServer() {
        resetServerIp();
        resetDeviceId();
        resetLastConnection();
    }


    // guid
    private static String GUID_KEY = "guid";
    private static String GUID_DEFAULT = "";

    /**
     * Creates and stores an upper-case random UUID on the first call, so later calls return that
     * same value until the preferences are cleared. Testing with contains rather than comparing to
     * the default means any stored value is returned as it is.
     */
    public String getGuid() {
        String guid;

        if(preferences.contains(GUID_KEY)) {
            guid = preferences.getString(GUID_KEY, GUID_DEFAULT);
        } else {
            SharedPreferences.Editor editor = preferences.edit();

            guid = UUID.randomUUID().toString().toUpperCase();
            editor.putString(GUID_KEY, guid);

            editor.commit();
        }

        return guid;
    }


    // locked
    private static String LOCKED_KEY = "locked";
    private static boolean LOCKED_DEFAULT = false;

    public boolean getLocked() {
        return preferences.getBoolean(LOCKED_KEY, LOCKED_DEFAULT);
    }
    /**
     * Also sets lockedIsSet to true in the same commit, so getLockedIsSet tells whether setLocked
     * has ever been called, even with false.
     */
    public void setLocked(boolean locked) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(LOCKED_KEY, locked);
        editor.putBoolean(LOCKED_IS_SET_KEY, true);

        editor.commit();
    }


    // locked_is_set
    private static String LOCKED_IS_SET_KEY = "lockedIsSet";
    private static boolean LOCKED_IS_SET_DEFAULT = false;

    public boolean getLockedIsSet() {
        return preferences.getBoolean(LOCKED_IS_SET_KEY, LOCKED_IS_SET_DEFAULT);
    }


    // allow_locked_offline
    private static String ALLOW_LOCKED_OFFLINE_KEY = "allowLockedOffline";
    private static boolean ALLOW_LOCKED_OFFLINE_DEFAULT = false;

    /**
     * Private; read only through getAllowOffline.
     */
    private boolean getAllowLockedOffline() {
        return preferences.getBoolean(ALLOW_LOCKED_OFFLINE_KEY, ALLOW_LOCKED_OFFLINE_DEFAULT);
    }
    public void setAllowLockedOffline(boolean allowLockedOffline) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(ALLOW_LOCKED_OFFLINE_KEY, allowLockedOffline);

        editor.commit();
    }

    /**
     * If locked, with allowLockedOffline false and a last connection recorded, this gives false;
     * the same settings with no connection ever recorded give true.
     */
    public boolean getAllowOffline() {
        // work offline if the settings aren't locked or lockedAllowOffline is set, or if we've never connected before
        return !getLocked() || getAllowLockedOffline() || getLastConnection() == LAST_CONNECTION_DEFAULT;
    }
    public boolean getAllowForgetServer() {
        // allow the user to forget the server as long as there is no lock or we've never connected before
        return !getLocked() || getLastConnection() == LAST_CONNECTION_DEFAULT;
    }


    // size
    private static String SIZE_X_KEY = "size_x";
    private static String SIZE_Y_KEY = "size_y";
    private static int SIZE_DEFAULT = -1;

    /**
     * Each coordinate is -1 when unset; validSize requires both coordinates to be set.
     */
    public Point getSize() {
        return new Point(preferences.getInt(SIZE_X_KEY, SIZE_DEFAULT),
                preferences.getInt(SIZE_Y_KEY, SIZE_DEFAULT)
        );
    }
    public void setSize(Point size) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(SIZE_X_KEY, size.x);
        editor.putInt(SIZE_Y_KEY, size.y);

        editor.commit();
    }
    public boolean validSize() {
        return preferences.getInt(SIZE_X_KEY, SIZE_DEFAULT) != SIZE_DEFAULT
                && preferences.getInt(SIZE_Y_KEY, SIZE_DEFAULT) != SIZE_DEFAULT;
    }


    // launcher_created
    private static String LAUNCHER_CREATED_KEY = "launcherCreated";
    private static boolean LAUNCHER_CREATED_DEFAULT = false;

    public boolean getLauncherCreated() {
        return preferences.getBoolean(LAUNCHER_CREATED_KEY, LAUNCHER_CREATED_DEFAULT);
    }
    public void setLauncherCreated(boolean launcherCreated) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(LAUNCHER_CREATED_KEY, launcherCreated);

        editor.commit();
    }

    // offline
    private static String OFFLINE_KEY = "offline";
    private static boolean OFFLINE_DEFAULT = false;

    public boolean getOffline() {
        return preferences.getBoolean(OFFLINE_KEY, OFFLINE_DEFAULT);
    }
    public void setOffline(boolean offline) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(OFFLINE_KEY, offline);

        editor.commit();
    }


    /**
     * isIgnoringBatteryOptimizations exists only from API 23 (Android M), so older versions always
     * pass this check.
     */
    public boolean validBatterySettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            return powerManager.isIgnoringBatteryOptimizations( context.getPackageName() );
        }

        return true;
    }
    public boolean validAudioPermissions() {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * The checks short-circuit, so once one fails the later ones, including the system calls, are
     * not made.
     */
    public boolean readyToUse() {
        return validServerIp() && validDeviceId()
                && validBatterySettings() && validAudioPermissions()
                && validSize();
    }
    /**
     * Lists each failing check on its own tab-indented line under a header; for example, a missing
     * server IP and a missing size give two lines.
     */
    public String readyToUseMessage() {
        if( readyToUse() )
            return "All local settings are valid.";

        String message = "The following settings are invalid:\n";

        if(! validServerIp())
            message += "\t Server IP\n";

        if(! validDeviceId())
            message += "\t Device ID\n";

        if(! validBatterySettings())
            message += "\t Battery Optimizations\n";

        if(! validAudioPermissions())
            message += "\t Audio Permissions\n";

        if(! validSize())
            message += "\t Screen Size\n";

        return message;
    }
    public void toastReadyToUseMessage() {
        Toast.makeText(context, readyToUseMessage(), Toast.LENGTH_SHORT).show();
    }
}
