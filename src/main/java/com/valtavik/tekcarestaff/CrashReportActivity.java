/*
 * Shows crash log files and lets the user read, share or delete them, in one of two modes chosen
 * by the boolean "showLogs" extra. Without the extra, onCreate only shows a dialog. The dialog
 * either relaunches this same intent with the extra set, clears all logs, or returns to
 * MainActivity with "skipLogsPrompt" set. With the extra, the layout is built and the list is
 * filled from LoggingExceptionHandler.getAvailableLogs; tapping an entry loads it through
 * updateSelectedFile. clearSelectedFile resets the selection and refreshes the list, and the share
 * and delete buttons stay disabled whenever no file is loaded.
 */
package com.valtavik.tekcarestaff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CrashReportActivity extends AppCompatActivity {
    private static final String TAG = CrashReportActivity.class.getSimpleName();

    /**
     * Replaces the list contents with the current log files and notifies the adapter. The adapter
     * must already exist, so onCreate creates it before the first call.
     */
    private void updateAvailableLogsFiles() {
        availableLogsList.clear();
        availableLogsList.addAll( Arrays.asList(LoggingExceptionHandler.getAvailableLogs(this)) );
        availableLogsAdapter.notifyDataSetChanged();
    }

    /**
     * Backed directly by availableLogsList, so changes to that list show only after
     * notifyDataSetChanged; each row displays the File's toString, which is its path.
     */
    ArrayAdapter<File> availableLogsAdapter;
    volatile List<File> availableLogsList = Collections.synchronizedList(new ArrayList<File>());

    private TextView selectedLogText;
    private EditText crashText;
    private ScrollView crashTextScroller;
    private Button shareButton;
    private Button deleteButton;
    /**
     * The file whose contents are shown in crashText; it is null when nothing is loaded, which
     * keeps the delete handler from acting.
     */
    private File selectedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!getIntent().getBooleanExtra("showLogs", false)){
            promptViewCrashLogs();
            // Returning before setContentView leaves every view field null in this mode, so none
            // of the setup below may run while only the prompt is shown.
            return;
        }

        setContentView(R.layout.activity_crash_report);

        availableLogsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, availableLogsList);

        updateAvailableLogsFiles();

        ListView listView = (ListView) findViewById(R.id.crashLogs);
        listView.setAdapter(availableLogsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateSelectedFile( (File) parent.getAdapter().getItem(position) );
            }
        });

        selectedLogText = (TextView) findViewById(R.id.selectedLogText);
        crashText = (EditText) findViewById(R.id.crashText);
        crashTextScroller = (ScrollView) findViewById(R.id.crashTextScoller);

        shareButton = (Button) findViewById(R.id.shareButton);
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String textToShare = crashText.getText().toString();
                // A 150000-character text gives substring(50000), which starts exactly 100000
                // characters before the end, so the end of the log is what gets shared.
                if(textToShare.length() > 100000) // share only the last 100000 characters
                    textToShare = textToShare.substring(textToShare.length() - 100000);

                Intent shareIntent = ShareCompat.IntentBuilder.from(CrashReportActivity.this)
                        .setType("text/plain")
                        .setText(textToShare)
                        .getIntent();

                // Without an app that accepts text/plain, startActivity would throw
                // ActivityNotFoundException, so in that case the share is skipped silently.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(shareIntent);
                }
            }
        });

        deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedFile != null) {
                    selectedFile.delete();

                    // Resets the view and refreshes the list, so the row of the deleted file
                    // disappears and both buttons are disabled again.
                    clearSelectedFile();
                }
            }
        });
    }

    /**
     * Reads the whole file line by line and appends '\n' after each line, so the text always ends
     * with a newline even if the file did not. On success both buttons are enabled; on IOException
     * the selection is reset and an error message is shown instead.
     */
    private void updateSelectedFile(File newFile) {
        selectedFile = newFile;

        selectedLogText.setText(getString(R.string.selectedLogText) + " - " + selectedFile);

        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader( new FileReader(selectedFile) );

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            br.close();

            crashText.setText(sb);

            // The 100 ms delay lets the new text be laid out before scrolling, so the view lands
            // at the end of the log.
            crashTextScroller.postDelayed(new Runnable() {

                @Override
                public void run() {
                    crashTextScroller.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 100
            );


            deleteButton.setEnabled(true);
            shareButton.setEnabled(true);

        } catch (IOException e) {
            // clearSelectedFile empties crashText, so the error message has to be set after it and
            // not before.
            clearSelectedFile();

            crashText.setText("Unable to load crash log.");
        }
    }
    private void clearSelectedFile() {
        updateAvailableLogsFiles();

        selectedFile = null;
        selectedLogText.setText(getString(R.string.selectedLogText));
        crashText.setText("");

        deleteButton.setEnabled(false);
        shareButton.setEnabled(false);
    }

    /**
     * The "No" button calls dialog.cancel(), which runs the cancel listener just as a back press
     * does because the dialog is cancelable, so both return to MainActivity with skipLogsPrompt
     * set. "Yes" restarts this activity with the same intent plus "showLogs".
     */
    private void promptViewCrashLogs() {
        new AlertDialog.Builder(this)
                .setTitle("Crash Logs Present")
                .setMessage("Do you want to view crash logs?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                Intent intent = getIntent();
                                intent.putExtra("showLogs", true);
                                // Finishing this instance before starting the new one leaves only
                                // the log viewer, not the prompt, on the back stack.
                                finish();
                                startActivity(intent);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        })
                .setNeutralButton("Clear Logs", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoggingExceptionHandler.clearLogs(CrashReportActivity.this);

                        Intent intent = new Intent(CrashReportActivity.this, MainActivity.class);
                        intent.putExtra("skipLogsPrompt", true);
                        finish();
                        startActivity(intent);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(CrashReportActivity.this, MainActivity.class);
                        intent.putExtra("skipLogsPrompt", true);
                        finish();
                        startActivity(intent);
                    }
                })
                .setCancelable(true)
                .show();
    }
}
