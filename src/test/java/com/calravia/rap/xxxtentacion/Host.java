package com.calravia.rap.xxxtentacion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Android's part under Robolectric, which only records startService: hands each started intent to
 * the running instance of its service, or to a new one, idles the main looper while the services'
 * own threads work, and destroys a service that stopped itself with the last start id it was given
 * (stopSelf() without an id leaves the id 0). It keeps each AudioCache broadcast it hears.
 */
final class Host {
    static final String ACTION = "com.calravia.rap.xxxtentacion.AudioCache.action.";
    static final String BROADCAST = "com.calravia.rap.xxxtentacion.AudioCache.broadcast.";
    static final String EXTRA = "com.calravia.rap.xxxtentacion.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** An intent for AudioCacheService with one of its actions, as a client writes it. */
    Intent action(String name) {
        return new Intent(app, AudioCacheService.class).setAction(ACTION + name);
    }

    /** Starts AudioCacheService with START, as a client does, and returns it. */
    AudioCacheService startCacheService() throws InterruptedException {
        app.startService(action("START"));
        run();
        return service(AudioCacheService.class);
    }

    /** The AudioCache broadcasts heard so far with this action, such as "SAVED". */
    List<Intent> heard(String event) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + event)) {
                found.add(intent);
            }
        }
        return found;
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(running.get(type.getName()).get());
    }

    void destroy(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
    }

    /** Runs until every started IntentService has done its work and been destroyed. */
    void run() throws InterruptedException {
        runUntil(() -> running.values().stream().noneMatch(controller -> controller.get() instanceof IntentService));
    }

    /** Hands on each started intent and idles the main looper until done holds; fails after ten seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                start(next);
                continue;
            }
            running.entrySet().removeIf(entry -> {
                ShadowService shadow = shadowOf(entry.getValue().get());
                int stopId = shadow.getStopSelfId();
                boolean stopped = shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()));
                if (stopped) {
                    entry.getValue().destroy();
                }
                return stopped;
            });
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        lastStartIds.put(name, startId);
    }
}
