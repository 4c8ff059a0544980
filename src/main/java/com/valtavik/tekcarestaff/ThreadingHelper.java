/*
 * Debug helpers that write to the verbose log under the THREADING tag: either the current thread's
 * name and group, or the count and names of all live threads. The message overloads first log the
 * text framed as "-- message --".
 */
package com.valtavik.tekcarestaff;

import android.util.Log;

import java.util.Set;

public class ThreadingHelper {
    private static String TAG = "THREADING";
    public static void logThread(String message){
        Log.v(TAG, "-- " + message + " --");
        logThread();
    }

    public static void logThread(){
        Log.v(TAG, "Thread " + Thread.currentThread().getName() + " in " + Thread.currentThread().getThreadGroup().getName());
    }

    public static void listThreads(String message) {
        Log.v(TAG, "-- " + message + " --");
        listThreads();
    }

    public static void listThreads() {
        // The key set holds every live thread at the moment of the call.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        Log.v(TAG, "Total threads: " + threads.size());

        for (Thread t : threads) {
            Log.v(TAG, t.getName());
        }
    }
}
