/*
 * Runs a one-screen remote that polls an HTTP server for session state and sends start, stop and
 * reset commands to it. onCreate builds the whole view tree in code. refresh then runs a GET of
 * /api/remote on a single background thread and posts the JSON to render on the main thread, and
 * poll repeats this every two seconds until onDestroy stops it. render drives the status text, the
 * button visibility, the session spinner, the ranking table and the vibration alerts, and it
 * remembers earlier replies in fields. Button taps pass through confirmTwice to command, which
 * posts to /api/remote/command and then refreshes at once.
 */
package com.minotia.timecontrolremote;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    EditText host;
    TextView status, current;
    Spinner sessions;
    Button startButton, stopButton, resetButton;
    TableLayout rankingTable;
    LinearLayout connectionPanel;
    /**
     * One worker thread runs every network call in submission order, so a command POST and a poll
     * GET are never in flight together.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this main-looper handler because views may only be
     * touched on the main thread; it also schedules poll.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * busy is volatile because the main thread sets it and the worker thread clears it. hasState
     * stays false until the first render, so the finish alert cannot fire on the first reply.
     * previousRunning holds the running flag from the previous reply.
     */
    volatile boolean busy; boolean hasState, previousRunning;
    /**
     * currentSessionId keeps the last session the server reported as running, even after it ends,
     * for the finish alert and the stop target. The two alert fields store the session that
     * already got each alert, so repeated polls alert only once per session.
     */
    String currentSessionId = "", minuteAlertSession = "", finishAlertSession = "";
    /**
     * Parallel lists rebuilt by render: spinner position i shows labels.get(i) and targets
     * ids.get(i).
     */
    final ArrayList<String> ids = new ArrayList<>();
    final ArrayList<String> labels = new ArrayList<>();
    final int gold = Color.rgb(228, 185, 63), dark = Color.rgb(13, 19, 26), panel = Color.rgb(23, 31, 40);

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(56) = round(154.0) = 154.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle saved) {
        // The first refresh runs immediately; poll first fires after 2000 ms and then reschedules
        // itself.
        super.onCreate(saved); build(); refresh(); ui.postDelayed(poll, 2000);
    }

    TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(Color.WHITE);
        view.setTextSize(size); view.setPadding(dp(6), dp(8), dp(6), dp(8));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    Button button(String value, int color) {
        Button view = new Button(this); view.setText(value); view.setTextSize(17);
        view.setTypeface(null, Typeface.BOLD); view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color); view.setMinHeight(dp(56));
        view.setPadding(dp(10), dp(10), dp(10), dp(10)); return view;
    }

    void build() {
        ScrollView scroll = new ScrollView(this); LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18), dp(20), dp(18), dp(28));
        root.setBackgroundColor(dark); scroll.addView(root);
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.minotia_logo);
        logo.setAdjustViewBounds(true); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setMaxHeight(dp(100)); root.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, dp(92)));
        TextView title = text("TimeControl Remote", 27, true); title.setTextColor(gold); root.addView(title);
        status = text(getString(R.string.connecting), 16, true); root.addView(status);
        connectionPanel = new LinearLayout(this); connectionPanel.setOrientation(LinearLayout.VERTICAL);
        root.addView(connectionPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        host = new EditText(this); host.setHint(getString(R.string.host_hint)); host.setTextColor(Color.WHITE);
        // Restores the host last saved under the "host" key in this activity's preferences,
        // falling back to a built-in default.
        host.setHintTextColor(Color.GRAY); host.setSingleLine(); host.setText(getPreferences(MODE_PRIVATE).getString("host", "192.168.1.20:8088"));
        connectionPanel.addView(host, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        Button connect = button(getString(R.string.connect), Color.rgb(72, 97, 112));
        // The host is saved before refreshing so the next launch restores it; the request itself
        // reads the field through base.
        connect.setOnClickListener(v -> { getPreferences(MODE_PRIVATE).edit().putString("host", host.getText().toString()).apply(); refresh(); });
        LinearLayout.LayoutParams connectBox = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); connectBox.setMargins(0, dp(6), 0, dp(14)); connectionPanel.addView(connect, connectBox);
        root.addView(text(getString(R.string.select_session), 14, true));
        sessions = new Spinner(this); sessions.setBackgroundColor(Color.WHITE); sessions.setPadding(dp(8), 0, dp(8), 0);
        root.addView(sessions, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        current = text(getString(R.string.no_active_session), 18, true); root.addView(current);
        startButton = button("▶  " + getString(R.string.start_session), Color.rgb(41, 163, 74));
        stopButton = button("■  " + getString(R.string.stop_session), Color.rgb(217, 54, 54));
        resetButton = button("↺  " + getString(R.string.reset_session), Color.rgb(107, 119, 130));
        Button[] actions = {startButton, stopButton, resetButton};
        for (Button action : actions) { action.setMinHeight(dp(60)); action.setPadding(dp(10), dp(12), dp(10), dp(12));
            LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); box.setMargins(0, dp(6), 0, dp(6)); root.addView(action, box); }
        startButton.setOnClickListener(v -> confirmTwice(getString(R.string.start_question), getString(R.string.start_message), "start"));
        stopButton.setOnClickListener(v -> confirmTwice(getString(R.string.stop_question), getString(R.string.stop_message), "stop"));
        resetButton.setOnClickListener(v -> confirmTwice(getString(R.string.reset_question), getString(R.string.reset_message), "reset"));
        // Stop starts hidden; render swaps it with start and reset once the server reports a
        // running session.
        stopButton.setVisibility(View.GONE);
        root.addView(text(getString(R.string.ranking), 18, true));
        rankingTable = new TableLayout(this); rankingTable.setStretchAllColumns(false); rankingTable.setShrinkAllColumns(true);
        rankingTable.setBackgroundColor(panel); rankingTable.setPadding(dp(4), dp(4), dp(4), dp(8));
        // Passing null draws the header and the waiting message before any reply arrives.
        root.addView(rankingTable, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); renderRanking(null); setContentView(scroll);
    }

    String base() { String value = host.getText().toString().trim().replace("http://", "").replace("https://", ""); while (value.endsWith("/")) value = value.substring(0, value.length() - 1); return "http://" + value; }

    /**
     * Because refresh skips while busy, a slow reply makes later ticks drop out rather than pile
     * up requests.
     */
    final Runnable poll = new Runnable() { public void run() { refresh(); ui.postDelayed(this, 2000); } };
    /**
     * busy is cleared in finally, so a failed or timed-out request still lets the next poll run.
     * Any exception from json, including an unparsable body, shows the disconnected state.
     */
    void refresh() { if (busy || io.isShutdown()) return; busy = true; io.execute(() -> { try { JSONObject data = json("GET", "/api/remote", null); ui.post(() -> render(data)); } catch (Exception error) { ui.post(() -> showDisconnected()); } finally { busy = false; } }); }
    /**
     * Unlocks and shows the host field so another address can be entered; the next successful
     * render hides it again.
     */
    void showDisconnected() { status.setText(getString(R.string.disconnected)); status.setTextColor(Color.rgb(255, 90, 90)); host.setEnabled(true); connectionPanel.setVisibility(View.VISIBLE); }
    /**
     * Maps a few fixed server strings to the device language and returns the input unchanged for
     * an unlisted language or an unmatched word.
     */
    String serverText(String value) {
        // Each list: track name, session word, then pairs of server word and its translation
        String language = Locale.getDefault().getLanguage(); Map<String, String[]> lists = new HashMap<>();
        lists.put("fr", new String[]{"Piste Karting","Session","READY","Prêt","GREEN","Vert","YELLOW","Jaune","RED","Rouge","CHECKERED","Damier"});
        lists.put("de", new String[]{"Kartbahn","Sitzung","READY","Bereit","GREEN","Grün","YELLOW","Gelb","RED","Rot","CHECKERED","Zielflagge"});
        lists.put("it", new String[]{"Pista kart","Sessione","READY","Pronto","GREEN","Verde","YELLOW","Giallo","RED","Rosso","CHECKERED","Scacchi"});
        lists.put("es", new String[]{"Pista de karting","Sesión","READY","Listo","GREEN","Verde","YELLOW","Amarillo","RED","Rojo","CHECKERED","A cuadros"});
        lists.put("ko", new String[]{"카트 트랙","세션","READY","준비","GREEN","녹색","YELLOW","황색","RED","적색","CHECKERED","체커기"});
        lists.put("zh", new String[]{"卡丁车赛道","场次","READY","就绪","GREEN","绿旗","YELLOW","黄旗","RED","红旗","CHECKERED","方格旗"});
        lists.put("ar", new String[]{"حلبة الكارت","الجلسة","READY","جاهز","GREEN","أخضر","YELLOW","أصفر","RED","أحمر","CHECKERED","علم النهاية"});
        lists.put("th", new String[]{"สนามคาร์ท","เซสชัน","READY","พร้อม","GREEN","เขียว","YELLOW","เหลือง","RED","แดง","CHECKERED","ธงหมากรุก"});
        // Any language without a list, English included, leaves the value untouched.
        String[] words = lists.get(language); if (words == null) return value;
        // The track name must match exactly; "Session 3" under German becomes "Sitzung 3".
        if (value.equals("Piste Karting")) return words[0]; if (value.matches("Session \\d+")) return value.replaceFirst("Session", words[1]);
        // Steps by two from index 2, comparing only server words and ignoring case; under French,
        // "green" gives "Vert".
        for (int i = 2; i < words.length; i += 2) if (value.equalsIgnoreCase(words[i])) return words[i + 1]; return value;
    }

    void render(JSONObject data) {
        status.setText(getString(R.string.connected) + " · " + serverText(data.optString("track"))); status.setTextColor(Color.rgb(90, 220, 120));
        host.setEnabled(false); connectionPanel.setVisibility(View.GONE); boolean running = data.optBoolean("running");
        // Missing fields default to an empty id and zero seconds, so the minute alert cannot fire
        // without a remaining count.
        String serverSession = data.optString("currentSessionId", ""); int seconds = data.optInt("remainingSeconds");
        // Minute alert: while running with 1 to 60 seconds left, the pattern gives three 250 ms
        // pulses separated by 250 ms pauses, once per session id.
        if (running && !serverSession.isEmpty()) { currentSessionId = serverSession; if (seconds > 0 && seconds <= 60 && !serverSession.equals(minuteAlertSession)) { minuteAlertSession = serverSession; vibrate(new long[]{0, 250, 250, 250, 250, 250}); } }
        else if (hasState && previousRunning && !currentSessionId.isEmpty() && !currentSessionId.equals(finishAlertSession)) { finishAlertSession = currentSessionId; vibrate(new long[]{0, 4000}); }
        // Updated only after the alert checks. The finish branch fires a single 4000 ms buzz when
        // a reply shows nothing running right after one that did, once for the last running
        // session.
        previousRunning = running; hasState = true;
        // Shows the translated flag and the countdown while running; otherwise it shows the
        // no-session text.
        current.setText(running ? getString(R.string.running) + " · " + serverText(data.optString("flag")) + " · " + formatClock(seconds) : getString(R.string.no_active_session));
        // Start and reset appear only when idle and stop only while running; the spinner is locked
        // while running so its pick stays on the running session.
        startButton.setVisibility(running ? View.GONE : View.VISIBLE); stopButton.setVisibility(running ? View.VISIBLE : View.GONE);
        resetButton.setVisibility(running ? View.GONE : View.VISIBLE); sessions.setEnabled(!running);
        // The selected id is captured before the lists are cleared, so the choice survives the
        // rebuild by id rather than by position.
        JSONArray remote = data.optJSONArray("sessions"); String selected = sessions.getSelectedItemPosition() >= 0 && sessions.getSelectedItemPosition() < ids.size() ? ids.get(sessions.getSelectedItemPosition()) : ""; ids.clear(); labels.clear();
        // A session named "Session 2" with 8 participants gets its translated name, " · 8 " and
        // the participants string.
        if (remote != null) for (int i = 0; i < remote.length(); i++) { JSONObject item = remote.optJSONObject(i); ids.add(item.optString("id")); labels.add(serverText(item.optString("name")) + " · " + item.optInt("participants") + " " + getString(R.string.participants)); }
        // A fresh adapter resets the selection, so the next line restores it.
        sessions.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // While running, the spinner follows the server's session; when idle, it keeps the earlier
        // pick if that id is still listed, and otherwise it stays where the new adapter put it.
        int wanted = running ? ids.indexOf(currentSessionId) : ids.indexOf(selected); if (wanted >= 0) sessions.setSelection(wanted); renderRanking(data.optJSONArray("standings"));
    }

    /**
     * Zero width plus weight splits the row width by weight. Bold applies to headers and to cells
     * weighted above 2, which here means only the driver column; text is kept to one line and
     * ellipsized at the end.
     */
    TextView cell(String value, float weight, int align, boolean header) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(header ? 11 : 14); view.setTextColor(header ? gold : Color.WHITE); view.setTypeface(Typeface.DEFAULT, header || weight > 2 ? Typeface.BOLD : Typeface.NORMAL); view.setGravity(align | Gravity.CENTER_VERTICAL); view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); view.setPadding(dp(5), dp(header ? 8 : 10), dp(5), dp(header ? 8 : 10)); view.setLayoutParams(new TableRow.LayoutParams(0, WRAP_CONTENT, weight)); return view;
    }

    /**
     * The table is cleared and rebuilt in full on every call.
     */
    void renderRanking(JSONArray rows) {
        rankingTable.removeAllViews(); TableRow title = new TableRow(this); title.setBackgroundColor(Color.rgb(12, 17, 24));
        // Weights .65, .75, 2.4, .85 and 1.35 sum to 6.0, so the driver column gets 40% of the
        // width.
        title.addView(cell(getString(R.string.pos), .65f, Gravity.CENTER, true)); title.addView(cell(getString(R.string.number), .75f, Gravity.CENTER, true)); title.addView(cell(getString(R.string.driver), 2.4f, Gravity.LEFT, true)); title.addView(cell(getString(R.string.laps), .85f, Gravity.CENTER, true)); title.addView(cell(getString(R.string.best), 1.35f, Gravity.RIGHT, true)); rankingTable.addView(title);
        // A null or empty array leaves only the header and a centered waiting message.
        if (rows == null || rows.length() == 0) { TextView empty = text(getString(R.string.waiting_times), 14, false); empty.setTextColor(Color.LTGRAY); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(8), dp(22), dp(8), dp(22)); rankingTable.addView(empty); return; }
        // Rows alternate two backgrounds, and the first row's position and best lap are gold. A
        // missing lap time reads as 0 and shows "0:00.000".
        for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); TableRow line = new TableRow(this); line.setBackgroundColor(i % 2 == 0 ? Color.rgb(24, 31, 41) : Color.rgb(42, 51, 64)); TextView position = cell(String.valueOf(row.optInt("position")), .65f, Gravity.CENTER, false); position.setTextColor(i == 0 ? gold : Color.WHITE); line.addView(position); line.addView(cell(row.optString("kart"), .75f, Gravity.CENTER, false)); line.addView(cell(row.optString("driver"), 2.4f, Gravity.LEFT, false)); line.addView(cell(String.valueOf(row.optInt("laps")), .85f, Gravity.CENTER, false)); TextView best = cell(formatLap(row.optLong("bestLapMilliseconds")), 1.35f, Gravity.RIGHT, false); if (i == 0) { best.setTextColor(gold); best.setTypeface(Typeface.DEFAULT, Typeface.BOLD); } line.addView(best); rankingTable.addView(line); }
    }

    /**
     * Refuses when no sessions are loaded. Only the positive button of the second dialog calls
     * command, and cancel or back at either step does nothing.
     */
    void confirmTwice(String first, String second, String action) {
        if (ids.isEmpty()) { toast(getString(R.string.no_session)); return; }
        new AlertDialog.Builder(this).setTitle(first).setMessage(second).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.continue_action, (a, b) -> new AlertDialog.Builder(this).setTitle(R.string.confirmation).setMessage(R.string.confirm_message).setNegativeButton(R.string.back, null).setPositiveButton(R.string.confirm, (c, d) -> command(action)).show()).show();
    }

    void command(String action) {
        // Stop targets the remembered running session when one is known; start and reset target
        // the spinner's session. With no valid selection, nothing is sent. The body looks like
        // {"action":"stop","sessionId":"..."}.
        int selected = sessions.getSelectedItemPosition(); if (selected < 0 || selected >= ids.size()) return; String targetSession = "stop".equals(action) && !currentSessionId.isEmpty() ? currentSessionId : ids.get(selected); JSONObject command = new JSONObject(); try { command.put("action", action); command.put("sessionId", targetSession); } catch (Exception ignored) {}
        // Queued behind any pending poll on the same thread. On success it refreshes immediately
        // so the buttons update before the next tick; on failure the toast carries the exception
        // message, which for an HTTP error is the server's body.
        io.execute(() -> { try { json("POST", "/api/remote/command", command.toString()); ui.post(() -> { toast(getString(R.string.command_sent)); refresh(); }); } catch (Exception error) { ui.post(() -> toast(getString(R.string.failed) + " : " + error.getMessage())); } });
    }

    JSONObject json(String method, String path, String body) throws Exception {
        // Connect and read limits of 2.5 s and 3.5 s bound how long an unreachable host holds the
        // single worker thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection(); connection.setConnectTimeout(2500); connection.setReadTimeout(3500); connection.setRequestMethod(method); connection.setRequestProperty("Content-Type", "application/json");
        // Only calls with a body, the POSTs, write output, encoded as UTF-8.
        if (body != null) { connection.setDoOutput(true); try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); } }
        // On a status of 400 or above, the error body becomes the exception message. That message
        // then reaches the user through the failure toast in command. getErrorStream returns null
        // when the server sends no body, and the status stands in for it.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) { String response = in == null ? "HTTP " + connection.getResponseCode() : new String(in.readAllBytes(), StandardCharsets.UTF_8); if (connection.getResponseCode() >= 400) throw new IOException(response); return new JSONObject(response); } finally { connection.disconnect(); }
    }

    /**
     * A repeat index of -1 plays the waveform once; nothing happens on devices without a vibrator.
     */
    void vibrate(long[] pattern) { Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE); if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1)); }
    /**
     * Splits seconds into minutes and seconds, so 125 becomes "02:05".
     */
    String formatClock(int seconds) { return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60); }
    /**
     * Formats minutes, seconds and milliseconds, so 83456 ms becomes "1:23.456".
     */
    String formatLap(long ms) { return String.format(Locale.getDefault(), "%d:%02d.%03d", ms / 60000, (ms % 60000) / 1000, ms % 1000); }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
    /**
     * Removes poll before stopping the executor; shutdownNow interrupts a running request and
     * drops queued ones, and refresh then returns early through isShutdown.
     */
    @Override protected void onDestroy() { ui.removeCallbacks(poll); io.shutdownNow(); super.onDestroy(); }
}
