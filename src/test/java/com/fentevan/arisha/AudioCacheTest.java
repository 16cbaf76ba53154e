/*
 * Shared setup for the AudioCacheService tests. Before each test it mounts external storage,
 * records every AudioCache broadcast into got, starts the HTTP server on a free port and creates
 * the service. Tests then read got through count and last. gate is a one-shot latch shared with
 * the server's handler, and tearDown always opens it so that held handler threads end before the
 * server stops.
 */
package com.fentevan.arisha;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Runs AudioCacheService as a client does, with the services it starts run by ServiceRunner,
 * against an HTTP server on 127.0.0.1: paths starting /404 answer 404, paths ending .html are
 * text/html, and /held paths send the first 1000 bytes, then the rest once gate opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTest {
    /**
     * Filled by a Random seeded with 1, so the body is the same on every run.
     */
    static final byte[] BYTES = new byte[3000];
    static {
        new Random(1).nextBytes(BYTES);
    }

    final Application app = RuntimeEnvironment.getApplication();
    final CountDownLatch gate = new CountDownLatch(1);
    /** The service's broadcasts, in order. */
    final List<Intent> got = new ArrayList<>();
    /**
     * Written on a server thread and read on the test thread; holds the Accept header of the
     * latest request.
     */
    volatile String accept;
    ServiceRunner runner;
    HttpServer server;
    ServiceController<AudioCacheService> controller;
    AudioCacheService svc;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runner = new ServiceRunner();
        IntentFilter filter = new IntentFilter();
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED DELETED SAVED LOADED ALREADY_IN_CACHE ERROR".split(" ")) {
            filter.addAction("com.fentevan.arisha.AudioCache.broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a request held at gate does not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        restart();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        // Content-Length is always 3000, even for a 404.
        exchange.sendResponseHeaders(path.startsWith("/404") ? 404 : 200, BYTES.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BYTES, 0, 1000);
            out.flush();
            // Waits at most 10 seconds, so the handler still finishes in a test that never opens
            // gate.
            if (path.startsWith("/held")) gate.await(10, TimeUnit.SECONDS);
            out.write(BYTES, 1000, BYTES.length - 1000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    /** A new service, as in a new process: no cache map is registered. */
    @SuppressWarnings("unchecked")
    void restart() {
        if (controller != null) controller.destroy();
        // Clears the registrations for every file name the tests use.
        for (String file : new String[] {"a", "b", "m"}) AudioCacheService.registerCache(file, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a LocalBinder, whose getService gives the instance the controller
        // created.
        svc = ((LocalBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    long count(String action) {
        return got.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : got) if (action.equals(intent.getAction())) found = intent;
        // Returns null when no such broadcast was received.
        return found;
    }

    void download(String uri) {
        // Fails the test if the service refuses to start the download.
        assertTrue(svc.download(uri));
        runner.runUntil(() -> svc.getItem(uri).status == CacheItem.Status.DOWNLOADED);
    }
}
