/*
 * Provides helpers for Robolectric tests: a loopback HTTP server with a single handler context, a
 * URL builder for the port it actually bound, a receiver that records local broadcasts, and
 * helpers that drain the main looper or an IntentService's worker looper. Recorder.await and idle
 * pump the main looper between polls so that posted broadcasts get delivered while a test waits.
 * Call resetBroadcasts before creating a Recorder, because a Recorder registered with the old
 * manager is dropped along with it.
 */
package surah.yaseen.pdf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 and a recorder of local broadcasts, for the tests.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the process's LocalBroadcastManager, and with it the receivers of earlier tests.
     */
    static void resetBroadcasts() {
        // Clearing the static singleton makes the next getInstance build a fresh manager that has
        // no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static HttpServer startServer(String path, HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, so repeated tests never collide on a fixed one;
        // a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Copy-on-write lets find iterate safely even if a delivery appends an intent at the same
         * time.
         */
        final List<Intent> intents = new CopyOnWriteArrayList<>();

        Recorder(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A broadcast that carries categories matches only if the filter has all of them, so
            // this also admits intents sent with CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        /**
         * The first broadcast of action, waiting for it while the main looper runs.
         */
        Intent await(String action) {
            // Ten-second deadline; fail throws an AssertionError, which is the only way out of the
            // loop besides a match.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                Intent intent = find(action);
                if (intent != null) {
                    return intent;
                }
                if (System.currentTimeMillis() > end) {
                    fail("no broadcast " + action + " among " + intents);
                }
                // Each pass runs the main looper and sleeps 10 ms, giving background work time to
                // post its broadcast.
                idle();
            }
        }

        Intent find(String action) {
            // Draining the looper first lets pending deliveries reach intents before the search,
            // and the first match in arrival order wins.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : intents) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }
    }

    /**
     * Waits until the worker of an IntentService has handled every intent queued so far.
     */
    static void idleWorker(IntentService service) {
        // Reads the private mServiceLooper field and runs every message already queued on it.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // The short sleep yields to other threads; an interrupt becomes a test failure.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
