package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: what Android does for the app and Robolectric leaves to the test.
 * It keeps one AudioService and hands its binder to every bind, runs the services the app starts,
 * gives the media player's sources a length, and serves files on 127.0.0.1.
 */
final class Host {
    static final String PKG = "com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil.";
    static final Class<?>[] SCREENS = { Audio166478.class, Audio166481.class, Audio166482.class, Audio166488.class };

    /** The running AudioService, as the system would keep it. */
    static AudioService audioService;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts a screen with AudioService bound to it and every media source 2 s long. */
    static <T extends Activity> T start(Class<T> screen) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        audioService = Robolectric.setupService(AudioService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioService.class),
                audioService.onBind(null));
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper, the media players' scheduled events included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every intent the app has started a service with, as the system would: AudioService's
     * to onStartCommand, an IntentService's to onHandleIntent of a new instance; then runs the main looper.
     */
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (type == AudioService.class) {
                    audioService.onStartCommand(intent, 0, 1);
                } else {
                    Service service = Robolectric.buildService(type, intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        idle();
    }

    /** An HTTP server on 127.0.0.1 answering path with body of the given content type. */
    static HttpServer serve(String path, String contentType, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
