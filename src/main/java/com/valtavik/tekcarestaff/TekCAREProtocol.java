/*
 * Holds the protocol constants and builds the outgoing text commands for the server, each ending
 * in a newline. It also parses incoming lines and maps the server's numeric icon and tone ids to
 * app resources. TekCAREConnection takes the port, timeouts and handshake from here, and
 * TonePlayer takes the tone ids and resources. parseLine calls DBScanJNI twice: first with format
 * "YR" to split a line into a command and the rest, then on the rest with the format that
 * getFormatForCommand picks for that command.
 */
package com.valtavik.tekcarestaff;

import android.text.TextUtils;
import android.util.Log;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Carries out TekCare network related operations.
 *
 */
public class TekCAREProtocol {
    private static final String TAG = TekCAREProtocol.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * TonePlayer.playTone returns without playing for NO_TONE_ID, which is not a key in TONE_MAP.
     */
    public static final int NO_TONE_ID = 255;
    public static final int BACKGROUND_BUTTON_ID = 254;
    public static final int FAULT_TONE_ID = 0;

    /**
     * Both are milliseconds, as Socket.connect and setSoTimeout expect them.
     */
    public static final int RESPONSE_TIMEOUT = 1000;
    public static final int PORT = 50070;
    public static final int HEARTBEAT_RATE = 45000;
    /**
     * Joined with spaces, so the handshake carries "[ 1 2 ]".
     */
    public static final String[] PROTOCOL_VERSIONS = {"1", "2"};

    /**
     * The initial capacities equal the entry counts: icon ids run 1 to 22 and tone ids 0 to 9.
     */
    private static final Map<Integer, Integer> ICON_MAP = new HashMap<Integer, Integer>(22);
    private static final Map<Integer, Integer> TONE_MAP = new HashMap<Integer, Integer>(10);

    static {
        ICON_MAP.put(1, R.drawable.cog);
        ICON_MAP.put(2, R.drawable.error);
        ICON_MAP.put(3, R.drawable.resultset_up);
        ICON_MAP.put(4, R.drawable.resultset_down);
        ICON_MAP.put(5, R.drawable.magnifier);
        ICON_MAP.put(6, R.drawable.arrow_left);
        ICON_MAP.put(7, R.drawable.cancel_circle);
        ICON_MAP.put(8, R.drawable.key);
        ICON_MAP.put(9, R.drawable.check_box);
        ICON_MAP.put(10, R.drawable.check_box_uncheck);

        ICON_MAP.put(11, R.drawable.accept_button);
        ICON_MAP.put(12, R.drawable.email);
        ICON_MAP.put(13, R.drawable.email_unread);
        ICON_MAP.put(14, R.drawable.location_pin_red);
        ICON_MAP.put(15, R.drawable.location_pin_detected);
        ICON_MAP.put(16, R.drawable.user_gray);
        ICON_MAP.put(17, R.drawable.user);
        ICON_MAP.put(18, R.drawable.user_green);
        ICON_MAP.put(19, R.drawable.user_orange);
        ICON_MAP.put(20, R.drawable.user_yellow);

        ICON_MAP.put(21, R.drawable.equipment_cart);
        ICON_MAP.put(22, R.drawable.phone_handset);
    }

    static {
        TONE_MAP.put(0, R.raw.track0);
        TONE_MAP.put(1, R.raw.track1);
        TONE_MAP.put(2, R.raw.track2);
        TONE_MAP.put(3, R.raw.track3);
        TONE_MAP.put(4, R.raw.track4);
        TONE_MAP.put(5, R.raw.track5);
        TONE_MAP.put(6, R.raw.track6);
        TONE_MAP.put(7, R.raw.track7);
        TONE_MAP.put(8, R.raw.track8);
        TONE_MAP.put(9, R.raw.track9);
    }

    /**
     * Unknown ids throw instead of returning null; getIcon(0) throws, because icon ids start at 1.
     */
    public static int getIcon(int id) throws IllegalArgumentException {
        Integer result = ICON_MAP.get(id);
        if(result == null) {
            throw new IllegalArgumentException("No resource available for icon #" + id);
        }

        return result;
    }

    public static int getTone(int id) throws IllegalArgumentException {
        Integer result = TONE_MAP.get(id);
        if(result == null) {
            throw new IllegalArgumentException("No resource available for tone #" + id);
        }

        return result;
    }

    /**
     * This is the map's key set view, not a copy, so removing from it would remove tones from
     * TONE_MAP.
     */
    public static Set<Integer> getAllToneIds() {
        return TONE_MAP.keySet();
    }

    /**
     * The locked flag comes before width and height, unlike the parameter order. Device 7, guid
     * "abc", 800 by 480 and locked give CLIENT ANDROID [ 1 2 ] 7 "abc" 1 800 480 followed by a
     * newline.
     */
    public static String getInitializationCommand(int deviceId, String guid, int width, int height, boolean isLocked) {
        return String.format("CLIENT ANDROID [ %s ] %d \"%s\" %d %d %d\n",
                TextUtils.join(" ", PROTOCOL_VERSIONS), deviceId, guid, isLocked ? 1 : 0, width, height);
    }

    public static String getButtonPressCommand(int buttonId) {
        return String.format("B %d\n", buttonId);
    }

    public static String getNotificationPressCommand(int index, int count) {
        return String.format("N %d %d\n", index, count);
    }

    public static String getAudioResponseCommand(int id) {
        return String.format("AUNE %d\n", id);
    }

    /**
     * Every "|" becomes the hostname, so "a|b" with hostname "h" gives "ahb"; a URL without "|" is
     * returned unchanged.
     */
    public static String decodeUrl(String url, String hostname) {
        if (url.contains("|")) {
            return url.replace("|", hostname);
        }
        return url;
    }

    /**
     * An ERROR line yields two strings, "ERROR" and the text after one separator, using the same
     * rule as TekCAREConnection.connect. Any other line yields its command followed by the parsed
     * fields of its data. The list is empty when the first scan finds nothing or a
     * ProtocolException is thrown, such as for an unknown command.
     */
    public static ArrayList<DBScanJNI.OutputObject> parseLine(String line) {
        final DBScanJNI db = new DBScanJNI();
        if (line.startsWith("ERROR")) {
            ArrayList<DBScanJNI.OutputObject> errResult = new ArrayList<DBScanJNI.OutputObject>();
            errResult.add(new DBScanJNI.OutputString("ERROR"));
            errResult.add(new DBScanJNI.OutputString(line.substring(Math.min(line.length(), "ERROR".length() + 1))));

            return errResult;
        } else {
            try {
                ArrayList<DBScanJNI.OutputObject> cmdAndDataResult = db.DBScanResult(line, "YR");
                if (cmdAndDataResult.isEmpty()) {
                    return cmdAndDataResult;
                }

                // The casts require the first scan to return the command and the rest of the line
                // as OutputString values.
                String command = ((DBScanJNI.OutputString) cmdAndDataResult.get(0)).getValue();
                String data = ((DBScanJNI.OutputString) cmdAndDataResult.get(1)).getValue();

                // Keeps the command first and replaces the raw data string with its parsed fields.
                ArrayList<DBScanJNI.OutputObject> result = new ArrayList<>();
                result.add(cmdAndDataResult.get(0));
                result.addAll(db.DBScanResult(data, getFormatForCommand(command)));
                return result;
            } catch (ProtocolException e) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Matching is case-sensitive, and some commands share a format. Any other command is logged
     * and raises ProtocolException, which parseLine turns into an empty result.
     */
    private static String getFormatForCommand(String command) throws ProtocolException {
        switch (command) {
            case "B":
                //noinspection SpellCheckingInspection
                return "NNNNNNSNNNR";
            case "B2":
                return "NNNNNNSSNNNNR";
            case "B4":
                return "NNNNNNSSSSNNNNR";
            case "U":
                return "SR";
            case "N":
                return "NNNNSR";
            case "F":
                return "R";
            case "P":
                return "R";
            case "C":
                return "NR";
            case "O":
                return "NR";
            case "I":
                return "NNNNNSNR";
            case "X":
                return "R";
            case "R":
                return "NNNNNNR";
            case "AUFE":
                return "NR";
            case "AUC":
                return "R";
            case "AUEND":
                return "R";
        }
        Log.e(TAG, "Unknown command received: " + command);
        throw new ProtocolException("Unknown command received from server.");
    }

    public static String getGoOfflineCommand() {
        return "X\n";
    }

    public static String getHideScreenCommand() { return "H\n"; }

    public static String getRefreshScreenCommand() { return "R\n"; }
}
