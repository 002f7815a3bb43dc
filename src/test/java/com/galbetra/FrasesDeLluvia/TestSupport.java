package com.galbetra.FrasesDeLluvia;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tests' one shared helper: the app, the main looper, local broadcasts and a local server. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on background threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Records the local broadcasts of the given actions (with CATEGORY_DEFAULT, as the app sends them). */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Serves one body under one path on 127.0.0.1, on a free port; stop it with stop(0). */
    static HttpServer serve(String path, final String type, final byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Makes bindService reach a new, created instance of the service, as a device does, for bind
     * intents with no action or with one of the actions. Destroy it after the test.
     */
    static <T extends Service> ServiceController<T> bindable(Class<T> service, String... actions) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        List<Intent> intents = new ArrayList<Intent>();
        intents.add(new Intent(app(), service));
        for (String action : actions) {
            intents.add(new Intent(action, null, app(), service));
        }
        for (Intent intent : intents) {
            bindIntents.add(new Intent.FilterComparison(intent));
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), service), controller.get().onBind(intent));
        }
        bound.add(service.getName());
        return controller;
    }

    /** Robolectric lists the bind intents among the started ones; a device starts nothing with them. */
    private static final Set<Intent.FilterComparison> bindIntents = new HashSet<Intent.FilterComparison>();
    private static final Set<String> bound = new HashSet<String>();
    private static final Map<ServiceController<? extends Service>, Integer> lastStartIds = new HashMap<>();
    private static int startId;

    /**
     * Hands each service intent the app started on, as a device does: to the running instance of
     * its service among these, or else to a new one, which joins them. A service that is not bound
     * and has stopped itself after its last start is destroyed and leaves them.
     */
    static void handOn(List<ServiceController<? extends Service>> running) throws Exception {
        retireStopped(running);
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> target = null;
            for (ServiceController<? extends Service> controller : running) {
                if (controller.get().getClass().getName().equals(name)) {
                    target = controller;
                }
            }
            if (target == null) {
                target = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                running.add(target);
            }
            target.withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(target, startId);
            retireStopped(running);
        }
    }

    /** Hands on the started services, as handOn does, until the condition holds. */
    static void handOnUntil(List<ServiceController<? extends Service>> running, Callable<Boolean> until) throws Exception {
        waitFor(() -> {
            handOn(running);
            return until.call();
        });
    }

    private static void retireStopped(List<ServiceController<? extends Service>> running) {
        for (ServiceController<? extends Service> controller : new ArrayList<>(running)) {
            ShadowService service = shadowOf(controller.get());
            Integer last = lastStartIds.get(controller);
            if (!bound.contains(controller.get().getClass().getName()) && last != null && service.isStoppedBySelf()
                    && (service.getStopSelfId() == 0 || service.getStopSelfId() == last)) {
                running.remove(controller);
                controller.destroy();
            }
        }
    }

    /** Serves 2000 bytes under one path on 127.0.0.1: the first half at once, the rest once rest is counted down. */
    static HttpServer serveSlowly(String path, final String type, final CountDownLatch rest) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, 2000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            try {
                rest.await();
                body.write(new byte[1000]);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Long-presses the view and, in the context menu it opens, taps the item with this label as a
     * user does. Returns the labels the menu showed.
     */
    static List<String> longPressAndPick(View view, String label) {
        assertTrue(view.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        int i = labels.indexOf(label);
        assertTrue("no menu item " + label + " in " + labels, i >= 0);
        items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
        idle();
        return labels;
    }

    /** Stands in for the device's media store, which indexes the files the app exports: keeps what was added. */
    public static class MediaStoreStandIn extends ContentProvider {
        static ContentValues added;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
