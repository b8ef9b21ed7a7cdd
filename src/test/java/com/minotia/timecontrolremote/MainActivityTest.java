/*
 * Robolectric tests that drive MainActivity against a local HttpServer, which records every
 * request and answers each path ending in /command with a settable status and body, and every
 * other path under /api/remote with a settable JSON state. Each test stores the server's host in
 * shared preferences before the activity is built. It then uses settle, poll, tap and confirm to
 * let the activity's io executor finish and to run the main looper, so each assertion sees the
 * screen after the exchange. The server thread reads state, commandReply and commandStatus while
 * the test thread writes them, and requests is guarded by its own lock.
 */
package com.minotia.timecontrolremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer server;
    /**
     * The default state names only the track, so no sessions exist and the start button only
     * produces a toast.
     */
    volatile String state = "{\"track\":\"Piste Karting\"}", commandReply = "{}";
    volatile int commandStatus = 200;
    /**
     * Entries read "METHOD URI body", for example "GET /api/remote " with a trailing space for an
     * empty body, and commands() depends on that layout.
     */
    final List<String> requests = new ArrayList<>();
    /**
     * The locale is kept so that close() can undo the Locale.setDefault calls in the translation
     * test.
     */
    final Locale locale = Locale.getDefault();
    ActivityController<MainActivity> controller;
    /**
     * Quotes are written as ' and become valid JSON only after answer() replaces them; the
     * fragment is spliced inside an object body.
     */
    static final String TWO = "'sessions':[{'id':'a','name':'Session 1','participants':3},{'id':'b','name':'Session 2','participants':2}]";

    @Before public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which address() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/remote", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) { requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body); }
            // The reply is chosen by path suffix, so one context serves both the state GET and the
            // command POST.
            boolean command = exchange.getRequestURI().getPath().endsWith("/command");
            byte[] reply = (command ? commandReply : state).getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 reply, not its character count,
            // and close() ends the exchange so the client receives the body.
            exchange.sendResponseHeaders(command ? commandStatus : 200, reply.length); exchange.getResponseBody().write(reply); exchange.close();
        });
        server.start();
    }

    @After public void close() { server.stop(0); Locale.setDefault(locale); }

    /** Sets what GET /api/remote answers, written with ' for ". */
    void answer(String json) { state = json.replace('\'', '"'); }

    String address() { return "127.0.0.1:" + server.getAddress().getPort(); }

    /**
     * The socket closes on return, so the port was free a moment earlier and connecting to it is
     * expected to fail.
     */
    String nothingListening() throws Exception { try (ServerSocket socket = new ServerSocket(0)) { return "127.0.0.1:" + socket.getLocalPort(); } }

    MainActivity start(String host) throws Exception {
        // commit() writes synchronously, so the host is stored before the activity's setup reads
        // it; the file is the one activity.getPreferences reads in
        // connectSavesTheTypedHostAndPollsIt.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("host", host).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The controller is kept so that reportsWhatBecameOfACommand can destroy the activity.
        MainActivity activity = controller.get(); settle(activity); return activity;
    }

    /** Lets the worker finish its request, then runs what it posted to the main looper. */
    void settle(MainActivity activity) throws Exception { activity.io.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the 2 s poll and what it brings. */
    void poll(MainActivity activity) throws Exception { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); settle(activity); }

    /** Clicks a view and returns the dialog that is showing afterwards. */
    AlertDialog tap(View view) { view.performClick(); shadowOf(Looper.getMainLooper()).idle(); return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Taps an action button, accepts both dialogs and lets the command and the poll after it run. */
    void confirm(MainActivity activity, View button, int question) throws Exception {
        // The first dialog is the question; its positive button opens the confirmation dialog.
        AlertDialog first = tap(button);
        assertEquals(activity.getString(question), shadowOf(first).getTitle().toString());
        AlertDialog second = tap(first.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.confirmation), shadowOf(second).getTitle().toString());
        // Two settles are needed because a sent command is followed by a GET refresh, so two
        // requests must finish, as reportsWhatBecameOfACommand counts.
        tap(second.getButton(AlertDialog.BUTTON_POSITIVE)); settle(activity); settle(activity);
    }

    /**
     * Searching for a space from index 5 skips "POST " and finds the space after the URI, so "POST
     * /api/remote/command {…}" yields "{…}".
     */
    List<String> commands() { synchronized (requests) { return requests.stream().filter(line -> line.startsWith("POST")).map(line -> line.substring(line.indexOf(' ', 5) + 1)).toList(); } }

    String text(View view) { return ((TextView) view).getText().toString(); }

    /**
     * Reachable host: status shows "Connected · " plus the track, the connection panel is hidden
     * and the host field is disabled; an unreachable host gives the opposite.
     */
    @Test public void showsConnectedTrackOrDisconnectedPanel() throws Exception {
        MainActivity activity = start(address());
        assertEquals("Connected · Piste Karting", text(activity.status));
        assertEquals(View.GONE, activity.connectionPanel.getVisibility());
        assertFalse(activity.host.isEnabled());

        activity = start(nothingListening());
        assertEquals(activity.getString(R.string.disconnected), text(activity.status));
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());
        assertTrue(activity.host.isEnabled());
    }

    @Test public void connectSavesTheTypedHostAndPollsIt() throws Exception {
        MainActivity activity = start(nothingListening());
        activity.host.setText("http://" + address() + "/");
        // The panel's second child is clicked as the connect control.
        activity.connectionPanel.getChildAt(1).performClick(); settle(activity);
        // The typed text is saved verbatim, with scheme and trailing slash, yet requests still
        // reach the server.
        assertEquals("http://" + address() + "/", activity.getPreferences(Context.MODE_PRIVATE).getString("host", ""));
        // Index 0 is the first request this server saw, because the initial host had nothing
        // listening.
        assertEquals("GET /api/remote ", requests.get(0));
        assertEquals("Connected · Piste Karting", text(activity.status));
    }

    @Test public void showsTheRunningOrIdleSession() throws Exception {
        // 125 seconds is shown as 02:05, and currentSessionId 'b' is list index 1.
        answer("{'running':true,'currentSessionId':'b','remainingSeconds':125,'flag':'GREEN'," + TWO + "}");
        MainActivity activity = start(address());
        assertEquals("Running · GREEN · 02:05", text(activity.current));
        assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE), List.of(activity.startButton.getVisibility(), activity.stopButton.getVisibility(), activity.resetButton.getVisibility()));
        assertFalse(activity.sessions.isEnabled());
        assertEquals(1, activity.sessions.getSelectedItemPosition());
        assertEquals("Session 1 · 3 participants", activity.sessions.getItemAtPosition(0));

        // When the session is not running, start and reset appear, stop hides and the spinner is
        // enabled again.
        answer("{'running':false," + TWO + "}"); poll(activity);
        assertEquals(activity.getString(R.string.no_active_session), text(activity.current));
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE), List.of(activity.startButton.getVisibility(), activity.stopButton.getVisibility(), activity.resetButton.getVisibility()));
        assertTrue(activity.sessions.isEnabled());
    }

    @Test public void keepsTheChosenSessionWhenTheListIsReordered() throws Exception {
        answer("{" + TWO + "}");
        MainActivity activity = start(address());
        activity.sessions.setSelection(1);
        // Session b moves to index 0; the selection follows it rather than staying at position 1.
        answer("{'sessions':[{'id':'b','name':'Session 2','participants':2},{'id':'a','name':'Session 1','participants':3}]}"); poll(activity);
        assertEquals("Session 2 · 2 participants", activity.sessions.getSelectedItem());
    }

    @Test public void ranksDriversOrWaitsForTimes() throws Exception {
        // 83456 ms is shown as 1:23.456.
        answer("{'standings':[{'position':1,'kart':'7','driver':'Lina Morel','laps':4,'bestLapMilliseconds':83456},{'position':2,'kart':'12','driver':'Tom Becker','laps':3,'bestLapMilliseconds':84000}]}");
        MainActivity activity = start(address());
        // Row 0 is skipped, so the driver rows start at index 1.
        TableRow leader = (TableRow) activity.rankingTable.getChildAt(1), second = (TableRow) activity.rankingTable.getChildAt(2);
        List<String> cells = new ArrayList<>(); for (int i = 0; i < 5; i++) cells.add(text(leader.getChildAt(i)));
        assertEquals(List.of("1", "7", "Lina Morel", "4", "1:23.456"), cells);
        // Only the leader's position cell takes activity.gold; the other rows stay white.
        assertEquals(activity.gold, ((TextView) leader.getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) second.getChildAt(0)).getCurrentTextColor());

        // An empty list and a missing key both leave row 0 plus one waiting_times row, a count of
        // 2.
        for (String standings : new String[]{"{'standings':[]}", "{}"}) {
            answer(standings); poll(activity);
            assertEquals(2, activity.rankingTable.getChildCount());
            assertEquals(activity.getString(R.string.waiting_times), text(activity.rankingTable.getChildAt(1)));
        }
    }

    @Test public void sendsCommandsOnlyAfterBothConfirmations() throws Exception {
        answer("{" + TWO + "}");
        MainActivity activity = start(address());
        // Cancelling the question dialog sends nothing; the next line accepts the question but
        // cancels the confirmation, which also sends nothing.
        tap(tap(activity.startButton).getButton(AlertDialog.BUTTON_NEGATIVE)); settle(activity);
        tap(tap(tap(activity.startButton).getButton(AlertDialog.BUTTON_POSITIVE)).getButton(AlertDialog.BUTTON_NEGATIVE)); settle(activity);
        assertEquals(List.of(), commands());

        // Start carries the selected id b, reset the selected id a; stop carries b after the poll
        // reports b as the current session.
        activity.sessions.setSelection(1); confirm(activity, activity.startButton, R.string.start_question);
        activity.sessions.setSelection(0); confirm(activity, activity.resetButton, R.string.reset_question);
        answer("{'running':true,'currentSessionId':'b'," + TWO + "}"); poll(activity);
        confirm(activity, activity.stopButton, R.string.stop_question);
        assertEquals(List.of("{\"action\":\"start\",\"sessionId\":\"b\"}", "{\"action\":\"reset\",\"sessionId\":\"a\"}",
                "{\"action\":\"stop\",\"sessionId\":\"b\"}"), commands());
    }

    @Test public void reportsWhatBecameOfACommand() throws Exception {
        MainActivity activity = start(address());
        // With no sessions, tapping start opens no dialog and only toasts no_session.
        assertNull(tap(activity.startButton));
        assertEquals(activity.getString(R.string.no_session), ShadowToast.getTextOfLatestToast());

        answer("{" + TWO + "}"); poll(activity);
        int before = requests.size();
        confirm(activity, activity.startButton, R.string.start_question);
        assertEquals(activity.getString(R.string.command_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("GET /api/remote ", requests.get(requests.size() - 1));
        // A successful command adds exactly two requests: the POST, then a GET refresh.
        assertEquals(before + 2, requests.size());

        // For a 409 status the toast shows the reply body after "Failed : ".
        commandStatus = 409; commandReply = "a session is already running";
        confirm(activity, activity.startButton, R.string.start_question);
        assertEquals("Failed : a session is already running", ShadowToast.getTextOfLatestToast());

        // The answer comes in, then the screen is destroyed (a rotation) before its callback runs.
        commandStatus = 200; commandReply = "{}"; CountDownLatch hold = new CountDownLatch(1);
        // This task holds the io executor until hold is counted down.
        activity.io.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) {} });
        tap(tap(tap(activity.startButton).getButton(AlertDialog.BUTTON_POSITIVE)).getButton(AlertDialog.BUTTON_POSITIVE));
        // Once the executor has drained, the destroy runs before the main looper delivers the
        // command's callback, and the toast shows the command_sent callback still arriving after
        // destruction.
        hold.countDown(); activity.io.submit(() -> {}).get(); controller.destroy(); shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.command_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test public void vibratesOnceInTheLastMinuteAndOnceAtTheEnd() throws Exception {
        MainActivity activity = start(address());
        // The shadow records the last vibration pattern; reset() clears it each round, so null
        // means that poll did not vibrate.
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertNull(vibrator.getPattern());
        long[] shortPattern = {0, 250, 250, 250, 250, 250}, longPattern = {0, 4000};
        String[] polls = {"'remainingSeconds':61", "'remainingSeconds':60", "'remainingSeconds':58", "'running':false", "'remainingSeconds':57", "'running':false"};
        // Traced: 61 s gives nothing, 60 s gives the short pattern, 58 s nothing more, the end
        // gives the long pattern, and neither the later 57 s nor the second stop repeats a
        // vibration.
        long[][] expected = {null, shortPattern, null, longPattern, null, null};
        for (int i = 0; i < polls.length; i++) {
            ShadowVibrator.reset();
            answer("{'running':true,'currentSessionId':'a'," + TWO + "," + polls[i] + "}"); poll(activity);
            assertArrayEquals(polls[i], expected[i], vibrator.getPattern());
        }
    }

    @Test public void translatesServerWordsIntoTheDeviceLanguage() throws Exception {
        // The flag is sent as lowercase 'green'; German output translates the track, the flag and
        // the session name, while "participants" stays untranslated.
        answer("{'track':'Piste Karting','running':true,'flag':'green','remainingSeconds':5,'sessions':[{'id':'c','name':'Session 3','participants':2}]}");
        Locale.setDefault(Locale.GERMAN);
        MainActivity activity = start(address());
        assertEquals("Connected · Kartbahn", text(activity.status));
        assertEquals("Running · Grün · 00:05", text(activity.current));
        assertEquals("Sitzung 3 · 2 participants", activity.sessions.getItemAtPosition(0));

        // The next poll picks up the new default locale; Dutch leaves the server's words as sent.
        Locale.setDefault(Locale.forLanguageTag("nl")); poll(activity);
        assertEquals("Connected · Piste Karting", text(activity.status));
        assertEquals("Running · green · 00:05", text(activity.current));
        assertEquals("Session 3 · 2 participants", activity.sessions.getItemAtPosition(0));
    }
}
