/*
 * Settings screen where a device ID and a server IPv4 address are entered, checked and stored
 * through LocalSettings before MainActivity is started. On each start it runs an mDNS browse with
 * JmDNS bound to the Wi-Fi address, and turns resolved services into a sorted list of addresses,
 * with echo services prefixed by "ECHOTEST ", which fills the server field when tapped. The JmDNS
 * reference, the resolved-services map and the displayed list are shared between the UI thread,
 * AsyncTask background threads and JmDNS listener threads, so the collections are synchronized and
 * the fields are volatile. Creation also checks the lock choice, screen size, battery-optimization
 * exemption and audio permission, prompting for each that is not set and asking again after a
 * refusal.
 */
package com.valtavik.tekcarestaff;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class SettingsActivity extends AppCompatActivity{
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Browsed together with ECHO_SERVICE_TYPE through one listener; the list tells echo entries
     * apart by service name, not by this type.
     */
    private static final String SERVICE_TYPE = "_tekcare._tcp.local.";
    private static final String ECHO_SERVICE_TYPE = "_tekcarertpecho._udp.local.";
    /**
     * Request codes that route answers to onActivityResult and onRequestPermissionsResult.
     */
    private static final int IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_ID = 72;
    private static final int AUDIO_PERMISSIONS_REQUEST_ID = 73;

    private EditText deviceIdText;
    private EditText serverIpText;
    private Button connectButton;
    private Button refreshButton;
    private LocalSettings settings;

    /**
     * Kept so onStop can cancel the browse started in onStart.
     */
    StartDiscoveryTask startDiscoveryTask;
    ArrayAdapter<String> discoveredServersAdapter;
    /**
     * Assigned on a background thread in doInBackground and read on the UI thread in onPostExecute
     * and onStop, so volatile makes the latest reference visible to both.
     */
    volatile JmDNS jmdns;
    /**
     * Service name to resolved host addresses; written by JmDNS listener threads and cleared on
     * the UI thread before each browse.
     */
    volatile Map<String,String[]> resolvedServices = Collections.synchronizedMap(new HashMap<String,String[]>());
    /**
     * Backing list of discoveredServersAdapter; it is changed only on the UI thread, each change
     * followed by notifyDataSetChanged.
     */
    volatile List<String> discoveredServersList = Collections.synchronizedList(new ArrayList<String>());

    /**
     * One listener for both service types, replaced by a new object on each successful browse.
     */
    ServiceListener mDiscoveryListener;

    private static boolean isValidIP4Address(String ip) {
        //set valid pattern
        // [0-9] >> 0,1,2,3,4,5,6,7,8,9,   {x} >> repeat x times
        String pattern = "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";
        if (ip.matches(pattern)) {
            // The pattern guarantees four non-empty segments, so indices 0 to 3 are always in
            // range.
            String[] segments = ip.split("\\.");
            //string >> integer
            for (int i = 0; i <= 3; i++) {
                String segment = segments[i];
                if (segment == null || segment.length() <= 0) {
                    return false;
                }
                try {
                    int segmentValue = Integer.parseInt(segment);
                    if (segmentValue > 255) {
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Stores both values only when both are valid; otherwise shows one toast naming each bad field
     * and stores neither. Non-numeric input leaves deviceId at -1, so it is reported as bad like
     * any value outside 0..255.
     */
    private void saveValues() {
        int deviceId = -1;
        boolean ok = true;
        String toastMsg = "";

        String deviceIdStr = deviceIdText.getText().toString();
        try {
            deviceId = Integer.parseInt(deviceIdStr);
        } catch(NumberFormatException e){
            //Ignore.
        }
        if(deviceId < 0 || deviceId > 255) {
            toastMsg += "Bad Device ID: " + deviceIdStr;
            ok = false;
        }

        String serverIp = serverIpText.getText().toString();
        if(!isValidIP4Address(serverIp)) {
            // A line break is added only when a device-ID error is already in the message.
            toastMsg += !toastMsg.isEmpty() ? "\n" : "";
            toastMsg += "Bad Server IP: " + serverIp;
            ok = false;
        }
        if(ok) {
            settings.setDeviceId(deviceId);
            settings.setServerIp(serverIp);
        } else {
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The lock dialog, battery request and permission request are asynchronous, so several can be
     * pending at once; their answers arrive through the dialog listeners, onActivityResult and
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = LocalSettings.getInstance(this);

        if(!settings.getLockedIsSet()){
            promptForLockedSetting();
        }

        setContentView(R.layout.activity_setting);
        // Measured once and stored; later starts reuse the stored size while it stays valid.
        if(!settings.validSize()) {
            Point size = calculateScreenSize();
            settings.setSize(size);
        }

        if(!settings.validBatterySettings()){
            Log.e(TAG, "Not ignoring battery optimizations");
            promptToTurnOffBatteryOptimizations();
        }

        if(!settings.validAudioPermissions()){
            Log.e(TAG, "Does not have audio permissions");
            promptForAudioPermissions();
        }

        deviceIdText = (EditText)findViewById(R.id.deviceId);
        // The field stays empty until a valid ID has been stored.
        if(settings.validDeviceId()) {
            deviceIdText.setText("" + settings.getDeviceId());
        }

        serverIpText = (EditText)findViewById(R.id.ipAddress);
        serverIpText.setText(settings.getServerIp());

        connectButton = (Button)findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Connect to echo test.
                String entered = serverIpText.getText().toString();
                if(entered.startsWith("ECHOTEST ")){
                    //Do not save values when doing echo test.
                    Intent intent = new Intent(SettingsActivity.this, EchoTestActivity.class);
                    intent.putExtra("ip", entered.replace("ECHOTEST ", ""));
                    startActivity(intent);
                    return;
                }

                saveValues();

                // readyToUse is checked on the stored settings after saving; only then is the
                // offline flag cleared and MainActivity started.
                if(settings.readyToUse()) {
                    settings.setOffline(false);
                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                    startActivity(intent);
                    // finish removes this screen so Back from MainActivity does not return here.
                    finish();
                }
            }
        });

        refreshButton = (Button)findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap runs a new browse, which first closes any current JmDNS instance.
                new StartDiscoveryTask().execute();
            }
        });

        discoveredServersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, discoveredServersList);
        ListView serversList = (ListView)findViewById(R.id.discovered_servers);
        serversList.setAdapter(discoveredServersAdapter);
        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are simple_list_item_1 TextViews, so the row text is the address or echo
                // entry itself.
                String address = ((TextView)view).getText().toString();

                // A plain address re-enables the device-ID field in case an echo entry disabled
                // it.
                if(SettingsActivity.isValidIP4Address(address)){
                    serverIpText.setText(address);
                    deviceIdText.setEnabled(true);
                    return;
                }

                // Echo entries are copied whole, prefix included, so the connect button routes
                // them to the echo test; other rows such as "Loading..." are ignored.
                if(address.startsWith("ECHOTEST ")){
                    serverIpText.setText(address);
                    //Echo test does not need this.
                    deviceIdText.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        startDiscoveryTask = new StartDiscoveryTask();
        startDiscoveryTask.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // cancel(false) lets a running doInBackground finish; AsyncTask then calls onCancelled
        // instead of onPostExecute, so no listener is added.
        if(startDiscoveryTask != null){
            startDiscoveryTask.cancel(false);
        }

        // The reference is cleared at once while the instance itself is closed on a background
        // thread.
        if(jmdns != null){
            jmdns.removeServiceListener(SERVICE_TYPE, mDiscoveryListener);
            new StopDiscoveryTask().execute(jmdns);
        }
        jmdns = null;
    }

    /**
     * Listener callbacks run on JmDNS threads, so they touch only the synchronized map and let
     * updateDiscoveredServersList post list changes to the UI thread. Added services are only
     * logged; an entry appears once serviceResolved stores its addresses.
     */
    public void initializeDiscoveryListener() {
        // Instantiate a new DiscoveryListener
        mDiscoveryListener = new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                Log.w("JMDNS", "Service added: " + event.getInfo());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
                Log.w("JMDNS", "Service removed: " + event.getInfo());
                // Keyed by service name like serviceResolved, so removing a service drops all of
                // its addresses.
                resolvedServices.remove(event.getName());

                updateDiscoveredServersList();
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                Log.w("JMDNS", "Service resolved: " + event.getInfo());

                // A repeat resolution under the same name replaces the earlier addresses.
                resolvedServices.put(event.getName(), event.getInfo().getHostAddresses());

                updateDiscoveredServersList();
            }

        };
    }

    /**
     * Called from onPreExecute on the UI thread, showing a single "Loading..." row until the first
     * rebuild.
     */
    private void loadingDiscoveredServersList(){
        synchronized (discoveredServersList) {
            discoveredServersList.clear();
            discoveredServersList.add("Loading...");
            Log.v("JMDNS", "Updating servers");
            discoveredServersAdapter.notifyDataSetChanged();
        }
    }

    private void updateDiscoveredServersList(){
        ThreadingHelper.logThread("Running updateDiscoveredServersList.");

        final List<String> tempList = new ArrayList<>();
        // A synchronized map is iterated only while holding its lock.
        synchronized (resolvedServices) {
            for(Map.Entry<String,String[]> service: resolvedServices.entrySet()){
                String serviceName = service.getKey();
                String[] serviceAddresses = service.getValue();

                if(serviceName.contains("RTPECHO")){
                    for(String address: serviceAddresses){
                        String echoName = "ECHOTEST " + address;
                        tempList.add(echoName);
                    }
                } else {
                    tempList.addAll(Arrays.asList(serviceAddresses));
                }
            }
        }

        Collections.sort(tempList);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (discoveredServersList) {
                    // Unchanged contents skip the clear and redraw. An empty result leaves the
                    // list empty, which also removes the "Loading..." row.
                    if(!discoveredServersList.equals(tempList)) {
                        discoveredServersList.clear();
                        if(!tempList.isEmpty()) {
                            discoveredServersList.addAll(tempList);
                        }
                        Log.v("JMDNS", "Updating servers");
                        discoveredServersAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Not cancelable, so the user must answer Yes or No, and either answer is stored through
     * setLocked.
     */
    private void promptForLockedSetting(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Should this device be locked to the server?").setTitle("Lock Device");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.setLocked(true);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                settings.setLocked(false);
            }
        });

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the system to exempt this package from battery optimizations; the answer returns to
     * onActivityResult.
     */
    private void promptToTurnOffBatteryOptimizations(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_ID);
    }

    /**
     * Shown after a refusal; its only button reopens the system request, so the user cycles
     * between the two until accepting.
     */
    private void promptExplainBatteryOptimization(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Explanation of Battery Optimizations");
        builder.setMessage("In order for TekCARE Staff to maintain a stable connection to the server, the user must allow battery optimizations to be ignored for this app.");
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promptToTurnOffBatteryOptimizations();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * The answer returns to onRequestPermissionsResult under AUDIO_PERMISSIONS_REQUEST_ID.
     */
    private void promptForAudioPermissions(){
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSIONS_REQUEST_ID);
    }

    private void promptExplainAudioPermissions(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Explanation of Audio Permissions");
        builder.setMessage("In order for TekCARE Staff to make audio connections user must allow audio for this app.");
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                promptForAudioPermissions();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "RequestPermissionsResult");
        switch (requestCode) {
            case AUDIO_PERMISSIONS_REQUEST_ID:
                // An empty result array counts as a refusal and shows the explanation, whose
                // button asks again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "User chose to fix audio permissions. Good user.");
                } else {
                    Log.e(TAG, "User chose not to fix audio permissions. Bad user.");
                    promptExplainAudioPermissions();
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "ActivityResult");
        switch(requestCode){
            case IGNORE_BATTERY_OPTIMIZATIONS_REQUEST_ID:
                // Only RESULT_CANCELED leads to the explanation dialog; RESULT_OK is just logged.
                if (resultCode == RESULT_CANCELED){
                    Log.v(TAG, "User chose not to ignore battery optimization. Bad user.");
                    promptExplainBatteryOptimization();
                }
                if (resultCode == RESULT_OK){
                    Log.v(TAG, "User chose to ignore battery optimization. Good user.");
                    //Nothing to do here.
                }
                break;
        }
    }

    /**
     * Returns the display size less the status bar height, e.g. 1080x1920 with a 63 px bar gives
     * 1080x1857; if the platform dimension is not found, getIdentifier returns 0 and the full
     * height is kept.
     */
    private Point calculateScreenSize(){
        // Find status bar height
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        size.y -= statusBarHeight;

        return size;
    }

    /**
     * One browse cycle: clear results and show "Loading..." on the UI thread, create JmDNS in the
     * background, then attach the listener back on the UI thread. If creation throws, the error is
     * logged and the list is still rebuilt.
     */
    private class StartDiscoveryTask extends AsyncTask<Void, Void, Void> {

        //Preempt in the foreground.
        @Override
        protected void onPreExecute() {
            resolvedServices.clear();
            loadingDiscoveredServersList();
        }

        //Finish in the background.
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An instance from an earlier browse, such as one started by the refresh button,
                // is closed before a new one is made.
                if(jmdns != null){
                    try{
                        jmdns.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Caught " + e.getMessage(), e);
                    }
                }

                // Obtain a WifiManager
                WifiManager wifiManager = (WifiManager) SettingsActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // The Wi-Fi address int holds the first octet in its low byte, so bytes are taken
                // lowest first; 0x0A01A8C0 gives C0 A8 01 0A, i.e. 192.168.1.10.
                byte[] addressBytes = new byte[]{(byte) (connectionInfo.getIpAddress() & 0xff) , (byte) (connectionInfo.getIpAddress() >> 8 & 0xff), (byte) (connectionInfo.getIpAddress() >> 16 & 0xff), (byte) (connectionInfo.getIpAddress() >> 24 & 0xff)};
                InetAddress wifiAddress = InetAddress.getByAddress(addressBytes);
                Log.v("JMDNS", "Listening on " + wifiAddress);
                jmdns = JmDNS.create(wifiAddress);
            } catch (IOException e) {
                Log.e(TAG, "Caught " + e.getMessage(), e);
            }

            // Runs even after a failure, replacing the "Loading..." row with whatever
            // resolvedServices holds.
            updateDiscoveredServersList();
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if(jmdns != null) {
                new StopDiscoveryTask().execute(jmdns);
            }
        }

        //Add the listeners.
        @Override
        protected void onPostExecute(Void aVoid) {
            // mDiscoveryListener ends up pointing at the newest listener, which is the one onStop
            // removes.
            if(jmdns != null) {
                initializeDiscoveryListener();
                jmdns.addServiceListener(SERVICE_TYPE, mDiscoveryListener);
                jmdns.addServiceListener(ECHO_SERVICE_TYPE, mDiscoveryListener);
            }
        }
    }

    /**
     * Closes each given instance off the UI thread; an IOException is logged and the loop goes on
     * to the rest.
     */
    private class StopDiscoveryTask extends AsyncTask<JmDNS,Void,Void> {

        @Override
        protected Void doInBackground(JmDNS... params) {
            for(JmDNS jmdns: params) {
                try {
                    jmdns.close();
                } catch (IOException e) {
                    Log.e(TAG, "Caught " + e.getMessage(), e);
                }
            }

            return null;
        }
    }
}
