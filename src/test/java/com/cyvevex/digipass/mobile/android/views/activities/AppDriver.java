/*
 * A Robolectric test helper that runs the app's main activity and acts on it as a user would.
 * Every action (press, back, menu, dismiss, choose, pauseAndResume) ends with settle. settle idles
 * the main looper until no app thread or AsyncTask is busy, so assertions made afterwards see the
 * finished screen. Views are found by walking the decor view tree, or by computing their ids
 * through ViewIdMapper on a throwaway view. Static helpers start StandInServer on port 18080 and
 * post forms to it.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import unnamed.AbstractFlowManager;
import unnamed.ActionButton;
import unnamed.RootDetector;
import unnamed.ViewIdMapper;

/**
 * Drives the running app as a user would: launches DigipassActivity through the launcher intent
 * (or an app link), types into fields by their field code, presses buttons by their command id,
 * answers popups, and waits for the app's background work. Tests that use it run with
 * {@code @Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = "unnamed.RootDetector")}.
 */
public final class AppDriver {

    /** The root-detection verdict given from the test side: the device is not rooted. */
    @Implements(RootDetector.class)
    public static class NotRooted {
        @Implementation
        protected byte getMode() {
            return 1;
        }
    }

    /**
     * Both are set once in the constructor. activity is taken from the controller before setup, so
     * it is the same object that setup then creates and resumes.
     */
    public final ActivityController<DigipassActivity> controller;
    public final DigipassActivity activity;

    private AppDriver(Intent intent) {
        controller = Robolectric.buildActivity(DigipassActivity.class, intent);
        activity = controller.get();
        // setup drives the activity through create, start and resume; settle then lets the work
        // those steps started finish.
        controller.setup();
        settle();
    }

    /** Starts the app as Android's launcher does and waits for its first screen. */
    public static AppDriver launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails the test when the package declares no launcher activity.
        assertNotNull(intent);
        return new AppDriver(intent);
    }

    /** Starts the app from an app link (the launch intent's data string). */
    public static AppDriver open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The explicit class name sends the link straight to the activity instead of relying on
        // intent filters.
        intent.setClassName(RuntimeEnvironment.getApplication(), DigipassActivity.class.getName());
        return new AppDriver(intent);
    }

    /** Starts the stand-in server on the configuration's port 18080, waiting while another test run holds it. */
    public static StandInServer startServer(String config) throws Exception {
        // Retries after each BindException about once a second. After more than 300 failed tries,
        // roughly five minutes, the last exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                StandInServer server = new StandInServer(18080, StandInServer.readTemplate(config));
                server.start();
                return server;
            } catch (BindException e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /** A request to the stand-in server (its provisioning and provider paths); the reply, which reports success. */
    public static String admin(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
        // With output enabled, HttpURLConnection sends the form as the body of a POST request.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Fails the test, showing the reply, unless the reply carries a zero return code in either
        // the form-encoded or the XML style.
        assertTrue(reply, reply.contains("retCode=0") || reply.contains("<RETCODE>0<"));
        return reply;
    }

    /** The text of an element of the stand-in server's XML reply. */
    public static String element(String xml, String name) {
        // Takes the text between the first opening tag and the first closing tag. For name "A",
        // the start index lies just after "<A>", which is the tag's position plus the name length
        // + 2.
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    /** Runs the main looper until the app's own threads are done and nothing is left to run. */
    public AppDriver settle() {
        int quiet = 0;
        // Quiet for 50 ms in a row: a task handed to an executor may take a moment to start.
        for (int i = 0; i < 3000 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Any busy round resets the count, so the five idle rounds must come in a row.
            quiet = appThreadBusy() ? 0 : quiet + 1;
            sleep(10);
        }
        return this;
    }

    private static boolean appThreadBusy() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The shared AsyncTask pool is checked first: a running or queued task counts as busy.
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // A sleeping or waiting thread is idle: the app's timers (password expiry,
            // inactivity) sleep between their ticks for as long as the app runs.
            Thread.State state = e.getKey().getState();
            if (e.getKey() == Thread.currentThread() || state == Thread.State.WAITING
                    || state == Thread.State.TIMED_WAITING) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                String name = frame.getClassName();
                // A runnable or blocked thread with any frame from the app's or server packages
                // counts as busy. Frames from server.StandInServer classes are excluded, so the
                // server's own threads do not keep settle waiting.
                if ((name.startsWith("unnamed.") || name.startsWith("com.cyvevex.") || name.startsWith("server."))
                        && !name.startsWith("server.StandInServer")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the caller of settle can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** The screen id (view code) of the screen shown now. */
    public int state() {
        return activity.getScreenState();
    }

    /** Types into the field with the given field code (ViewIdMapper codes: 2 password, 3 activation code, ...). */
    public AppDriver type(int fieldCode, String text) {
        // The probe view is never shown; it only lets ViewIdMapper compute the id that the real
        // field with this code carries.
        EditText probe = new EditText(activity);
        ViewIdMapper.setFieldId(probe, fieldCode);
        EditText field = (EditText) activity.findViewById(probe.getId());
        assertNotNull("no field " + fieldCode + " on screen " + state(), field);
        field.setText(text);
        return this;
    }

    /** Presses the button or action with the given command id. */
    public AppDriver press(int command) {
        // ActionButton views are matched by their action first; the command is looked up by its
        // mapped view id only when none matches. The assertion message lists the screen's texts to
        // help find the right command.
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof ActionButton && ((ActionButton) view).getAction() == command) {
                view.performClick();
                return settle();
            }
        }
        View probe = new View(activity);
        ViewIdMapper.setCommandId(probe, command);
        View button = activity.findViewById(probe.getId());
        assertNotNull("no command " + command + " on screen " + state() + ": " + texts(), button);
        button.performClick();
        return settle();
    }

    /** Android's back key. */
    public AppDriver back() {
        activity.onBackPressed();
        return settle();
    }

    /** Chooses the command from the options menu, as a tap on its item does. */
    public AppDriver menu(int command) {
        // The command is used as the menu item id, and Robolectric's shadow delivers it as a menu
        // click.
        shadowOf(activity).clickMenuItem(command);
        return settle();
    }

    /** The dialog shown now (an error, a wait message or a popup), or null. */
    public AlertDialog dialog() {
        AlertDialog dialog = activity.alertDialog;
        // A dialog that exists but is hidden counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the error dialog shown now, or null. */
    public String error() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Closes the error dialog as the back key does. */
    public AppDriver dismiss() {
        // Uses cancel rather than dismiss, so the dialog's cancel listener runs as it would for
        // the back key.
        dialog().cancel();
        return settle();
    }

    /** Taps the popup row with the given label. */
    public AppDriver choose(String label) {
        ShadowAlertDialog popup = shadowOf(dialog());
        CharSequence[] items = popup.getItems();
        for (int i = 0; i < items.length; i++) {
            // Compares the whole label exactly. fail throws, so the return below it only satisfies
            // the method's return type.
            if (label.contentEquals(items[i])) {
                popup.clickOnItem(i);
                return settle();
            }
        }
        fail("no popup row " + label);
        return this;
    }

    /** Every text shown on the screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (View view : views(activity.getWindow().getDecorView())) {
            // Only views shown at the moment count, so hidden fields and views of covered screens
            // are left out.
            if (view instanceof TextView && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The text of the view with the given id. */
    public String text(int id) {
        TextView view = (TextView) activity.findViewById(id);
        assertNotNull("no view " + id, view);
        return view.getText().toString();
    }

    /** Leaves the app and comes back to it, as the home key and the launcher do. */
    public AppDriver pauseAndResume() {
        // Stops and settles first, so work started by pause and stop runs before the activity
        // restarts.
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        return settle();
    }

    public AbstractFlowManager manager() {
        return AbstractFlowManager.getInstance();
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        // A breadth-first walk: children are appended to the list being read, so the loop reaches
        // every descendant, root first and then in order of depth.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    all.add(group.getChildAt(j));
                }
            }
        }
        return all;
    }
}
