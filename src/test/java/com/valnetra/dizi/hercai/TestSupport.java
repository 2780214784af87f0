/*
 * Helpers shared by the Robolectric tests: the application, a reset of the support-library
 * LocalBroadcastManager singleton, running the paused main looper, a receiver that records local
 * broadcasts, a search through started services, and a small HTTP server on loopback.
 * LocalBroadcastManager delivers through a handler on the main looper, so Broadcasts idles that
 * looper before it reads what it caught. freshBroadcasts must run before the components under test
 * register, and a Broadcasts must be built before the broadcasts it should see are sent.
 */
package com.valnetra.dizi.hercai;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Local broadcasts caught, services started, and a loopback web host for the tests. */
final class TestSupport {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh LocalBroadcastManager, so no receiver of an earlier test's components is left. */
    static void freshBroadcasts() throws ReflectiveOperationException {
        // Clearing the private static instance makes the next getInstance build a new manager;
        // receivers registered on the old one no longer get broadcasts sent through the new one. A
        // renamed field makes this throw NoSuchFieldException.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Catches the local broadcasts of the given actions, in order. */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Kept in arrival order and never cleared, so it holds every matching broadcast since
         * construction.
         */
        final List<Intent> caught = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches an intent only if all of the intent's categories are in the filter,
            // so this lets intents that carry the default category through as well as those with
            // none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registration happens here, so a Broadcasts only sees broadcasts sent after it is
            // built.
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            caught.add(intent);
        }

        List<String> actions() {
            idle();
            List<String> names = new ArrayList<>();
            for (Intent intent : caught) {
                // Keeps the part after the last dot: "a.b.PLAY" gives "PLAY"; an action with no
                // dot stays whole, since lastIndexOf gives -1 and the substring starts at 0.
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        Intent last(String actionEnd) {
            idle();
            // Searches from the newest back, so the latest matching broadcast wins; null if none
            // matches.
            for (int i = caught.size() - 1; i >= 0; i--) {
                if (caught.get(i).getAction().endsWith(actionEnd)) {
                    return caught.get(i);
                }
            }
            return null;
        }
    }

    /** The next started service of that class, skipping others. */
    static Intent started(Class<?> service) {
        Intent intent;
        // getNextStartedService removes each intent from the shadow's queue, so services skipped
        // here are gone for later calls too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        // The loop only ends with intent null, so this assertion always fails with the message
        // when no matching service was found.
        assertNotNull(service.getSimpleName() + " was not started", intent);
        return null;
    }

    /** A web host on loopback: /track.ogg is audio, /page.html a web page, anything else 404. */
    static final class WebHost {
        /**
         * One 3 MiB array shared by all instances and refilled by each constructor with the index
         * modulo 256: byte 300 holds 44.
         */
        static final byte[] AUDIO = new byte[3 * 1024 * 1024];
        final HttpServer server;
        /**
         * Counts every request, whatever its path or status.
         */
        final AtomicInteger requests = new AtomicInteger();
        /** /slow.ogg sends half its audio, counts this down, then waits for release. */
        final CountDownLatch halfSent = new CountDownLatch(1);
        /**
         * The test counts this down to let /slow finish; if it never does, await gives up after 10
         * seconds and the rest is sent anyway.
         */
        final CountDownLatch release = new CountDownLatch(1);

        WebHost() throws IOException {
            for (int i = 0; i < AUDIO.length; i++) {
                AUDIO[i] = (byte) i;
            }
            // Port 0 lets the system choose a free port; url reads it back from the bound address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                // Paths ending in .ogg get the audio, /7.html a fixed comma-separated status line
                // whose last field, the title, holds a comma, and anything else an empty page.
                byte[] body = path.endsWith(".ogg") ? AUDIO
                        : (path.equals("/7.html") ? "<html><body>3,1,5,32,4,128,Song, title</body></html>" : "<html></html>").getBytes();
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") ? "audio/ogg" : "text/html");
                // Status is 200 only for .ogg and .html paths, so /stream gets 404; the length is
                // always announced up front, so /slow paths are fixed-length responses whose
                // second half arrives late.
                exchange.sendResponseHeaders(path.endsWith(".ogg") || path.endsWith(".html") ? 200 : 404, body.length);
                if (path.startsWith("/slow")) {
                    exchange.getResponseBody().write(body, 0, body.length / 2);
                    exchange.getResponseBody().flush();
                    halfSent.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait ends the handler with an IOException
                        // instead of sending the second half.
                        throw new IOException(e);
                    }
                    exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        void stop() {
            server.stop(0);
        }
    }
}
