package com.minotia.timecontrolremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer server;
    volatile String state = "{\"track\":\"Piste Karting\"}";
    final List<String> requests = new ArrayList<>();

    @Before public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/remote", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) { requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body); }
            byte[] reply = state.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length); exchange.getResponseBody().write(reply); exchange.close();
        });
        server.start();
    }

    @After public void close() { server.stop(0); }

    String address() { return "127.0.0.1:" + server.getAddress().getPort(); }

    MainActivity start(String host) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("host", host).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity); return activity;
    }

    /** Lets the worker finish its request, then runs what it posted to the main looper. */
    void settle(MainActivity activity) throws Exception { activity.io.submit(() -> {}).get(); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void showsConnectedTrackOrDisconnectedPanel() throws Exception {
        MainActivity activity = start(address());
        assertEquals("Connected · Piste Karting", activity.status.getText().toString());
        assertEquals(View.GONE, activity.connectionPanel.getVisibility());
        assertFalse(activity.host.isEnabled());

        int closed; try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        activity = start("127.0.0.1:" + closed);
        assertEquals(activity.getString(R.string.disconnected), activity.status.getText().toString());
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());
        assertTrue(activity.host.isEnabled());
    }

    @Test public void connectSavesTheTypedHostAndPollsIt() throws Exception {
        int closed; try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        MainActivity activity = start("127.0.0.1:" + closed);
        activity.host.setText("http://" + address() + "/");
        activity.connectionPanel.getChildAt(1).performClick(); settle(activity);
        assertEquals("http://" + address() + "/", activity.getPreferences(0).getString("host", ""));
        assertEquals("GET /api/remote ", requests.get(0));
        assertEquals("Connected · Piste Karting", activity.status.getText().toString());
    }
}
