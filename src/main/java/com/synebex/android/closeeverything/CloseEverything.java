/*
 * Closes background processes by filling this app's own heap until the system runs short of
 * memory, then reports which processes disappeared. Pressing the close button starts a worker
 * thread that takes a snapshot of /proc and /proc/meminfo, allocates large buffers, frees them and
 * forces garbage collection, and then takes a second snapshot. The two process maps are compared
 * into a Changes object, which is posted to a UI-thread Handler that updates the buttons, the
 * progress bar and the help text. A second dialog lists the running processes, gathered on a
 * background thread each time it is shown.
 */
package com.synebex.android.closeeverything;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import dalvik.system.VMRuntime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One activity holds the whole program: the /proc readers, the snapshot comparison, the button
 * wiring and the dialogs.
 */
public class CloseEverything extends Activity {
    private static final String TAG = "CloseEverything";
    /**
     * Snapshot of one process. The only construction shown passes 0 for rss and vsize, so only
     * user, name and pid carry data.
     */
    class ProcessInfo {
        String user;
        String name;
        long pid;
        long rss;
        long vsize;
        public ProcessInfo(String user, String name, long pid, long rss, long vsize) {
            this.user = user;
            this.name = name;
            this.pid = pid;
            this.rss = rss;
            this.vsize = vsize;
        }
        /**
         * Produces user, pid, vsize, rss and name in a ps-like order, used only for the debug log
         * of closed processes.
         */
        public String toString() {
            return user + " " + pid + " " + vsize + " " + rss + " " + name;
        }
    }
    /**
     * Result of comparing two snapshots. The memory fields are filled by the caller, not by
     * compareProcessLists.
     */
    class Changes {
        ArrayList<ProcessInfo> closedProcesses;
        ArrayList<ProcessInfo> openedProcesses;
        long oldMemory;
        long newMemory;
    }
    /**
     * Values are in kB, as read from /proc/meminfo. available holds MemTotal, not the available
     * figure.
     */
    class MemoryInfo {
        long available;
        long free;
    }
    
    /**
     * Handler message codes: START locks the UI, END unlocks it, and CHANGES carries a Changes
     * object in msg.obj.
     */
    final int MESSAGE_START = 0;
    final int MESSAGE_END = 1;
    final int MESSAGE_CHANGES = 2;
    /**
     * A one-element array whose single entry is compared against each process's user field.
     * Processes that match are left out of both change lists.
     */
    final String[] thisUser = { "" };
    
    /**
     * Scans every line of /proc/meminfo and keeps only MemTotal and MemFree. If either line is
     * missing, its field stays 0. Returns null if opening, reading or closing the file throws.
     */
    public MemoryInfo getMemoryInfo() {
        MemoryInfo memInfo = new MemoryInfo();
        // For "MemFree:   12345 kB", group 1 is "MemFree" and group 2 is "12345". Lines that do
        // not end in kB fail the whole-line match and are ignored.
        Pattern pattern = Pattern.compile("([^:]+): *([0-9]+) kB");
        
        InputStreamReader isr = null;
        FileInputStream fis = null;
        BufferedReader br = null;
        String line;
        
        try {
            fis = new FileInputStream("/proc/meminfo");
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr, 512);
            do {
                line = br.readLine();
                if (line != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.matches()) {
                        String key = m.group(1);
                        long value = Long.parseLong(m.group(2), 10);
                        if ("MemTotal".equals(key)) {
                            memInfo.available = value;
                        } else if ("MemFree".equals(key)) {
                            memInfo.free = value;
                            Log.d(TAG, "Free = " + value);
                        }
                    }
                }
            } while(line != null); 
        } catch (IOException e) {
            Log.e(TAG, "Error getting memory info", e);
            // Returning from catch still runs the finally block, so the streams are closed before
            // null reaches the caller.
            return null;
        } finally {
            // Each close is guarded against null because the constructor that failed leaves the
            // later references unset.
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error getting memory info", e);
                return null;
            }
        }
        return memInfo;
    }
    
    /**
     * Returns only the first line of the file, or null if the file is empty. Open and read
     * exceptions go to the caller, and the streams are closed on every path.
     */
    public String readLineFromFile(String filename) throws FileNotFoundException, IOException {
        InputStreamReader isr = null;
        FileInputStream fis = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(filename);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr, 512);
            return br.readLine();
        } finally {
            if (br != null) {
                br.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        
    }
    
    /**
     * Builds a map from pid to ProcessInfo, with one entry for each numeric directory under /proc
     * that could be read.
     */
    public HashMap<Long, ProcessInfo> getProcessList() {
        HashMap<Long, ProcessInfo> processes = new HashMap<Long, ProcessInfo>();

        // Open up the proc directory
        File procDir = new File("/proc");
        
        // Only match names that start with a digit
        // That way we will only see the process IDs
        File[] processDirs = procDir.listFiles(new FilenameFilter() {
            // Keeps only entries that start with a digit, so "self" and the other non-pid entries
            // of /proc are skipped.
            public boolean accept(File dir, String filename) {
                // Only accept a leading digit
                char c = filename.charAt(0);
                return (c >= '0' && c <= '9');
            }
        });
        
        // Go through all the numeric-named directories
        for (File processDir : processDirs) {
            // Any exception for one directory, including a process that exits between the listing
            // and the reads, drops only that process.
            try {
                // Find the process details from
                // /proc/<pid>/cmdline and /proc/<pid>/stat,
                // reading just the first line of each
                String line = readLineFromFile(processDir.getAbsolutePath() + "/cmdline");
                // The stat line is split on single spaces, so the field indexes below assume no
                // spaces earlier in the line.
                String details = readLineFromFile(processDir.getAbsolutePath() + "/stat");
                String[] bits = details.split(" ");
                
                String name;
                // An empty cmdline makes readLineFromFile return null. The name then comes from
                // stat's second field with its first and last characters removed, so "(kthreadd)"
                // becomes "kthreadd".
                if (line == null) {
                    name = bits[1];
                    name = name.substring(1,name.length() - 1);
                } else {
                    // cmdline separates arguments with NUL bytes. "/system/bin/app\0-x\0" becomes
                    // "/system/bin/app -x" and is then cut at the first space to
                    // "/system/bin/app".
                    name = line.replace('\0',' ').trim();
                    int space = name.indexOf(" ");
                    if (space > -1) {
                        name = name.substring(0,space);
                    }
                }
                // The fifth space-separated field of stat is what gets stored as user and later
                // compared with thisUser[0].
                String user = bits[4];
                // The pid comes from the directory name, which the filter guaranteed starts with a
                // digit. A name with a later non-digit would throw here and be skipped.
                long pid = Long.parseLong(processDir.getName());
                processes.put(pid, new ProcessInfo(user, name, pid, 0, 0));
            } catch (Exception e) {
                // If a process can't be read, ignore it
            } 
        }
        return processes;
    }
    
    /**
     * Compares two snapshots by pid in both directions, and skips processes whose user matches
     * thisUser[0]. With old pids {1,5,9} and new pids {1,9,12}, pid 5 goes to closedProcesses and
     * pid 12 goes to openedProcesses.
     */
    public Changes compareProcessLists(HashMap<Long, ProcessInfo> oldProcesses, HashMap<Long, ProcessInfo> newProcesses) {
        ArrayList<ProcessInfo> closedProcesses = new ArrayList<ProcessInfo>();
        ArrayList<ProcessInfo> openedProcesses = new ArrayList<ProcessInfo>();
        Log.d(TAG, "Closed processes:");
        for (ProcessInfo oldProcess : oldProcesses.values()) {
            // Skip processes belonging to this user
            if (!oldProcess.user.equals(thisUser[0])) {
                // Check this process existed before, and is now gone
                if (!newProcesses.containsKey(oldProcess.pid)) {
                    // We killed this one
                    closedProcesses.add(oldProcess);
                    Log.d(TAG, oldProcess.toString());
                }
            }
        }
        Log.d(TAG, "Opened processes:");
        for (ProcessInfo newProcess : newProcesses.values()) {
            // Skip processes belonging to this user
            if (!newProcess.user.equals(thisUser[0])) {
                // A pid that is absent from the old map counts as opened, even if it simply
                // started during the run.
                if (!oldProcesses.containsKey(newProcess.pid)) {
                    // We killed this one, but it restarted anyway
                    openedProcesses.add(newProcess);
                }
            }
        }
        // oldMemory and newMemory are left at 0 here, and the worker thread sets them afterwards.
        Changes c = new Changes();
        c.closedProcesses = closedProcesses;
        c.openedProcesses = openedProcesses;
        return c;
    }
    
    /**
     * Leaving the screen for any reason ends the whole process, so no worker thread or cached
     * dialog outlives the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        System.exit(0);
    }
    
    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROCESSES = 0;
    private static final int DIALOG_ABOUT = 1;
        
    /**
     * Wires the buttons. All UI changes made by the worker thread go through the Handler created
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final Button killButton = (Button)findViewById(R.id.CloseButton);
        final Button exitButton = (Button)findViewById(R.id.ExitButton);
        final Button processButton = (Button)findViewById(R.id.ProcessButton);
        final Button aboutButton = (Button)findViewById(R.id.AboutButton);
        final Button upgradeButton = (Button)findViewById(R.id.UpgradeButton);
        final TextView textView = (TextView)findViewById(R.id.TextView01);
        final TextView helpTextView = (TextView)findViewById(R.id.helpTextView);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
        
        // Created on the UI thread, so handleMessage runs there even when the worker thread sends
        // the message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The buttons are disabled so a second run cannot start while one is in
                    // progress. The exit and upgrade buttons stay enabled.
                    case MESSAGE_START:
                        progressBar.setVisibility(View.VISIBLE);
                        textView.setText("Closing Applications...");
                        killButton.setEnabled(false);
                        processButton.setEnabled(false);
                        aboutButton.setEnabled(false);
                        break;
                    // Sent before the after-snapshot is taken, so the UI is unlocked while the
                    // comparison still runs.
                    case MESSAGE_END:
                        progressBar.setVisibility(View.INVISIBLE);
                        killButton.setEnabled(true);
                        processButton.setEnabled(true);
                        aboutButton.setEnabled(true);
                        textView.setText("Applications Closed.");
                        break;
                    // Only process names are listed. The memory figures stored in the Changes
                    // object are not displayed.
                    case MESSAGE_CHANGES:
                        StringBuilder sb = new StringBuilder();
                        Changes changes = (Changes)msg.obj;
                        if (changes.closedProcesses.size() > 0) {
                            sb.append("These processes were closed:\n");
                            for (ProcessInfo process : changes.closedProcesses) {
                                sb.append(process.name + "\n");
                            }
                        } else {
                            sb.append("Nothing closed this time.\n");
                        }
                        if (changes.openedProcesses.size() > 0) {
                            // These are the pids that exist in the new snapshot but not in the old
                            // one.
                            sb.append("\nThese processes were closed, but android restarted them:\n");
                            for (ProcessInfo process : changes.openedProcesses) {
                                sb.append(process.name + "\n");
                            }
                        }
                        helpTextView.setText(sb.toString());
                        break;
                    default:
                        Log.w(TAG, "Unknown message: " + msg.what);
                }
            }
        };
        
        processButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_PROCESSES);
            }
        });
        
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_ABOUT);
            }
        });
        
        // If no activity can handle the view intent, the exception is swallowed and the click does
        // nothing.
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("market://search?q=pname:com.synebex.android.closeeverything2");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch(ActivityNotFoundException anfe) {
                }
            }
        });

        // Create the dialogs up front
        onCreateDialog(DIALOG_PROCESSES);
        // Calling onCreateDialog directly fills the dialog and aboutDialog caches before any
        // button is pressed. Later showDialog calls reuse them.
        onCreateDialog(DIALOG_ABOUT);
        
        killButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Allocation runs off the UI thread, because each useMemory call can block for
                // about five seconds.
                Thread t = new Thread(new Runnable() {
                    // This is a per instance variable
                    // so we don't have to make them all final
                    long i;
                    ArrayList<StringBuffer> a;
            
                    /**
                     * Create strings for up to five seconds,
                     * or until we run out of memory.
                     * @param size the size of each string
                     */
                    public void useMemory(int size) {
                        try {
                            Log.d(TAG, "Adding "+size+" char strings ----------------------------------------------------");
                            long start = SystemClock.uptimeMillis();
                            // The loop stops on the five-second limit measured with uptimeMillis,
                            // or earlier when an allocation throws OutOfMemoryError.
                            while (SystemClock.uptimeMillis()-start < 5000) {
                                a.add(new StringBuffer(size));
                                i++;
                            }
                        } catch (OutOfMemoryError e) {
                            // OutOfMemoryError is the expected way out. Everything already
                            // allocated stays in a until run clears it, and the next, smaller size
                            // then fills the space that is left.
                            return;
                        }
                    }
                    // The order matters. Snapshots are taken before any allocation, memory is
                    // released before END is sent, and the after-snapshot is taken once collection
                    // is done.
                    public void run() {
                        handler.sendMessage(Message.obtain(handler, MESSAGE_START, 0));
                        
                        // Taken before any allocation so the pressure does not alter the baseline.
                        HashMap<Long, ProcessInfo> oldProcesses = getProcessList();
                        MemoryInfo oldMemoryInfo = getMemoryInfo();
                        
                        i = 0;
                        a = new ArrayList<StringBuffer>();
                        
                        // The sizes count chars, not bytes. For example, 1024 * 1000 gives a
                        // capacity of 1,024,000 chars. The large sizes fill the heap quickly and
                        // the smaller ones fill the gaps they leave.
                        useMemory(1024 * 1000);                 // Use 1M
                        useMemory(100 * 1024);                  // Use 100k
                        useMemory(10 * 1024);                   // Use 10k
                        useMemory(1024);                        // Use 1k
                        useMemory(102);                         // Use 102
                        useMemory(1024 * 1000);                 // Use 1M
                        useMemory(100 * 1024);                  // Use 100k
                        // Nuke all the objects - Note, this copes with
                        // if the object didn't allocate at all
                        a.clear();
                        // clear, trimToSize and then dropping the reference leaves no path to the
                        // buffers, so the following gc can reclaim them.
                        a.trimToSize();
                        a = null;
                        Log.d(TAG, "Clearing memory");
                        System.gc();
                        // Force a little bit more recovery 
                        VMRuntime.getRuntime().setTargetHeapUtilization(0.01f);
                        // A very low target utilization lets the VM shrink the heap after
                        // collection. Running finalizers synchronously before the second gc frees
                        // objects that were waiting on finalization.
                        VMRuntime.getRuntime().runFinalizationSync();
                        System.gc();
                        
                        // The 1 passed as obj is not read by the handler. Only the what code
                        // matters.
                        handler.sendMessage(Message.obtain(handler, MESSAGE_END, 1));
                                
                        HashMap<Long, ProcessInfo> newProcesses = getProcessList();
                        MemoryInfo newMemoryInfo = getMemoryInfo();
                        Changes changes = compareProcessLists(oldProcesses, newProcesses);
                        // Only the free figures are copied. If either getMemoryInfo call returned
                        // null, this line throws on the worker thread.
                        changes.oldMemory = oldMemoryInfo.free;
                        changes.newMemory = newMemoryInfo.free;
                        handler.sendMessage(Message.obtain(handler, MESSAGE_CHANGES, changes));
                    }
                });
                t.start();
            }
        });
        
        // Ends the process directly instead of calling finish.
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.exit(0);
            }
        });
    }
    
    /**
     * Cached dialogs. Each is built once and reused on every showDialog.
     */
    Dialog dialog = null;
    Dialog aboutDialog = null;
    
    
    /**
     * Builds each dialog lazily and returns the cached instance after that. It is also called
     * directly from onCreate.
     */
    @Override
    protected Dialog onCreateDialog(int id)  {
        Dialog result = null;
        switch (id) {
        case DIALOG_PROCESSES:
            if (dialog == null) {
                dialog = new Dialog(this);
                dialog.setContentView(R.layout.processes);
                dialog.setTitle("Process List");
            }
            result = dialog;
            break;
        case DIALOG_ABOUT:
            if (aboutDialog == null) {
                // The Go To Market button starts the same view intent as the upgrade button.
                // Cancel has an empty handler, and the AlertDialog dismisses itself.
                aboutDialog = new AlertDialog.Builder(this)
                .setTitle("About Close Everything")
                .setMessage(
                           "IMPORTANT: Closed processes will still show when you press and hold the " +
                           "home key. " +
                           "Android automatically restarts background services when they are closed.\n\n" +
                           "This version of Close Everything should work on Android 1.5 (cupcake), " +
                           "but it still uses the old system of closing processes. If you have Android 1.5, " +
                           "you can buy 'Close Everything 2' on the Market which shows a list of running " +
                           "processes and allows you to either choose to close an individual process, " +
                           "or close all of them instantly. You can also tell Close Everything 2 to " +
                           "close all processes except certain ones which you want to be kept open.\n\n" +
                           "Copyright \u00a9 2009 Alex Example"
                )
                .setPositiveButton("Go To Market", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Uri uri = Uri.parse("market://search?q=pname:com.synebex.android.closeeverything2");
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch(ActivityNotFoundException anfe) {
                        }
                    }
                })

                /* Negative Button: Cancel the dialog */
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel the dialog
                    }
                })

                .create();
            }
            result = aboutDialog;
            break;
        }
        // Any id other than the two constants returns null.
        return result;
    }
    
    /**
     * Runs on every showDialog of the process list, so the list is rebuilt from /proc each time
     * the dialog opens.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
        case DIALOG_PROCESSES:
            super.onPrepareDialog(id, dialog);
            // Created on the UI thread so that the worker below can hand it the finished text to
            // place in the dialog.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    final StringBuilder sb = (StringBuilder)msg.obj;
                    TextView textView = (TextView)dialog.findViewById(R.id.processListTextView);
                    textView.setText(sb.toString());
                }
            };
    
            Thread t = new Thread(new Runnable() {
                public void run() {
                    HashMap<Long, ProcessInfo> processes = getProcessList();
                    StringBuilder sb = new StringBuilder();
                    
                    sb.append("PID\tPROCESS\n");
                    // The TreeSet orders pids numerically, so 2, 10 and 100 appear in that order
                    // and not as strings.
                    SortedSet<Long> sortedPids = new TreeSet<Long>(processes.keySet());
                    for (Long pid : sortedPids) {
                        // For each pid, add on the process name
                        sb.append(pid);
                        sb.append("\t");
                        sb.append(processes.get(pid).name);
                        sb.append("\n");
                    }
                    // The StringBuilder travels in msg.obj. The what value 0 is not checked by
                    // this handler.
                    handler.sendMessage(Message.obtain(handler, 0, sb));
                }
            });
            t.start();
            break;
        }
    }
}
