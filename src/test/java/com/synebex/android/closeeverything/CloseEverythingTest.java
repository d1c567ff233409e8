/*
 * Robolectric tests that drive the CloseEverything activity through its buttons and check what the
 * screen, the dialogs and the started intents show afterwards. Before each test, a fresh activity
 * is built and set up. Button presses go through Launcher.tap, which waits for any threads the
 * click starts and then idles the main looper, so the assertions see the finished state.
 * exitStatus installs a SecurityManager that records the System.exit status and blocks the exit,
 * so the test JVM survives. The remaining tests call compareProcessLists, getMemoryInfo and
 * readLineFromFile directly, and the last two read the host's /proc.
 */
package com.synebex.android.closeeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloseEverythingTest {
    /**
     * Both the About dialog's positive button and the Upgrade button must open this exact URI.
     */
    private static final String MARKET = "market://search?q=pname:com.synebex.android.closeeverything2";
    private ActivityController<CloseEverything> controller;
    private CloseEverything activity;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the views and click handlers exist before any
        // test taps them.
        controller = Robolectric.buildActivity(CloseEverything.class).setup();
        activity = controller.get();
    }

    /**
     * The id must name a TextView, or the cast throws.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void closeEverythingFillsTheHeapThenReports() throws Exception {
        Launcher.tap(activity.findViewById(R.id.CloseButton));
        assertEquals("Applications Closed.", text(R.id.TextView01));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ProgressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.CloseButton).isEnabled());
        assertTrue(activity.findViewById(R.id.ProcessButton).isEnabled());
        assertTrue(activity.findViewById(R.id.AboutButton).isEnabled());
        // (?s) lets .* run across the newline-separated list after the header. Either header is
        // accepted, because what gets closed depends on the host.
        assertTrue(text(R.id.helpTextView).matches("(?s)(These processes were closed:\n|Nothing closed this time\\.\n).*"));
    }

    @Test
    public void processListShowsEveryPidInOrder() throws Exception {
        Launcher.tap(activity.findViewById(R.id.ProcessButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Process List", shadowOf(dialog).getTitle());
        // The first line is the header, and each later line is a pid, a tab, then a name.
        String[] lines = ((TextView) dialog.findViewById(R.id.processListTextView)).getText().toString().split("\n");
        assertEquals("PID\tPROCESS", lines[0]);
        boolean self = false;
        for (int i = 1; i < lines.length; i++) {
            long pid = Long.parseLong(lines[i].split("\t")[0]);
            // Requiring each pid to be strictly larger than the one before proves ascending order
            // with no duplicates. The first data line has nothing before it.
            assertTrue(i == 1 || pid > Long.parseLong(lines[i - 1].split("\t")[0]));
            // The JVM running the test must appear in the list.
            self |= pid == ProcessHandle.current().pid();
        }
        assertTrue(self);
    }

    @Test
    public void aboutGoesToMarketOrCancels() throws Exception {
        Launcher.tap(activity.findViewById(R.id.AboutButton));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(about).getMessage().toString().startsWith("IMPORTANT: Closed processes"));
        Launcher.tap(about.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(MARKET, intent.getDataString());
        assertFalse(about.isShowing());

        Launcher.tap(activity.findViewById(R.id.AboutButton));
        // This checks the same dialog object again, so the test expects About to reshow the dialog
        // it built earlier.
        assertTrue(about.isShowing());
        Launcher.tap(about.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(about.isShowing());
        // getNextStartedActivity removed the earlier intent, so null means Cancel started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upgradeOpensTheMarketOrDoesNothing() throws Exception {
        Launcher.tap(activity.findViewById(R.id.UpgradeButton));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(MARKET, intent.getDataString());

        // From here on, startActivity fails when nothing resolves the intent. The tap must then
        // start nothing and must not finish the activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        Launcher.tap(activity.findViewById(R.id.UpgradeButton));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** The status that run passes to System.exit, or -1 where it doesn't call it. */
    private static int exitStatus(Runnable run) {
        // The status is held in an array so the anonymous class can write to it, and it stays -1
        // if exit is never called.
        final int[] status = { -1 };
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing cancels the exit. The catch below swallows the exception so the
                // recorded status can be returned.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            run.run();
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void exitAndLeavingEndTheProcess() {
        assertEquals(0, exitStatus(() -> activity.findViewById(R.id.ExitButton).performClick()));
        // Pausing, which is what leaving the app does, must also exit with status 0.
        assertEquals(0, exitStatus(() -> controller.pause()));
    }

    @Test
    public void compareProcessListsFindsClosedAndRestarted() {
        HashMap<Long, CloseEverything.ProcessInfo> oldProcesses = new HashMap<Long, CloseEverything.ProcessInfo>();
        HashMap<Long, CloseEverything.ProcessInfo> newProcesses = new HashMap<Long, CloseEverything.ProcessInfo>();
        // ProcessInfo is an inner class, so each instance is created through the activity. The
        // expected result reports pid 10 as closed and pid 11 as opened, skips pid 12 because it
        // appears in both maps, and ignores pids 13 and 14 because their first field is empty.
        CloseEverything.ProcessInfo closed = activity.new ProcessInfo("1", "closed", 10, 0, 0);
        CloseEverything.ProcessInfo restarted = activity.new ProcessInfo("1", "restarted", 11, 0, 0);
        oldProcesses.put(10L, closed);
        oldProcesses.put(12L, activity.new ProcessInfo("1", "kept", 12, 0, 0));
        oldProcesses.put(13L, activity.new ProcessInfo("", "own", 13, 0, 0));
        newProcesses.put(11L, restarted);
        newProcesses.put(12L, activity.new ProcessInfo("1", "kept", 12, 0, 0));
        newProcesses.put(14L, activity.new ProcessInfo("", "own", 14, 0, 0));
        CloseEverything.Changes changes = activity.compareProcessLists(oldProcesses, newProcesses);
        assertEquals(1, changes.closedProcesses.size());
        assertEquals(closed, changes.closedProcesses.get(0));
        assertEquals(1, changes.openedProcesses.size());
        assertEquals(restarted, changes.openedProcesses.get(0));
    }

    @Test
    public void getMemoryInfoReadsTotalAndFree() throws Exception {
        String total = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        assertTrue(total.startsWith("MemTotal:"));
        CloseEverything.MemoryInfo memory = activity.getMemoryInfo();
        // For a first line such as "MemTotal: 16384000 kB", stripping the non-digits gives
        // 16384000, and available must equal that.
        assertEquals(Long.parseLong(total.replaceAll("[^0-9]", "")), memory.available);
        assertTrue(memory.free > 0 && memory.free < memory.available);
    }

    @Test(expected = FileNotFoundException.class)
    public void readLineFromFileFailsOnMissingFile() throws Exception {
        // A missing file must raise FileNotFoundException rather than return a value.
        activity.readLineFromFile("/proc/no-such-file");
    }
}
