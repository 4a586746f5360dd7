/*
 * Gives each Robolectric test a started app and the means to drive it. The constructor prepares
 * the phone and starts MainActivity, and call invokes a plug-in method, recording resolve or
 * reject in resolved or rejected. screen builds the activity the plug-in launched and keeps its
 * intent in started, which finish needs to hand the result back. The other helpers poll, click,
 * read texts, render frames and read private fields by reflection, and baseUrl starts the local
 * HTTPS memorial server once per JVM with the files every test reads.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.ar.core.CameraFeed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import stub.MemorialApiServer;

/** Plays the phone and the web page: starts the app, calls the plug-in, drives the started screen. */
final class Host {
    /**
     * The memorial whose facts baseUrl writes; ArMemorialTest sends it as memorialId.
     */
    static final String MEMORIAL_ID = "123e4567-e89b-12d3-a456-426614174000";
    /**
     * Static, so every PluginCall gets a distinct id across Host instances.
     */
    private static int callIds;

    final MainActivity main;
    Intent started;
    JSObject resolved;
    String rejected;

    /** A phone with AR support and camera access, the app started, its page on the API's host. */
    Host() {
        Application app = RuntimeEnvironment.getApplication();
        // Every Host starts from a phone with AR support and camera permission; AvailabilityTest
        // switches the feature off afterwards.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.ar", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Registers the current WebView package and version that WebView lookups during app start
        // report.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // CameraFeed's fields are static and tests change them, so they are reset before each app
        // start.
        CameraFeed.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getBridge().getWebView().loadUrl(baseUrl() + "/");
    }

    /**
     * The memorial API stand-in, started once a JVM. Each Robolectric sandbox loads this class
     * anew, so the address is kept where all of them see it, as is the trust in its certificate.
     */
    static synchronized String baseUrl() {
        // The property is set only after the server has started, so if a step here throws, the
        // next call tries again.
        if (System.getProperty("memorial.api") == null) {
            try {
                Path data = Files.createTempDirectory("memorial-api");
                Files.createDirectories(data.resolve("memorials"));
                Files.writeString(data.resolve("memorials/" + MEMORIAL_ID + ".json"), "{\"name\": \"Rosa Alvarez\","
                        + " \"facts\": [\"Rosa was born in Seville in 1921.\", \"She grew roses in her garden.\"]}");
                writeImage(data.resolve("tomb-a.png"), Color.GRAY, Color.DARK_GRAY);
                writeImage(data.resolve("tomb-b.png"), Color.LIGHT_GRAY, Color.BLACK);
                writeImage(data.resolve("body.png"), Color.WHITE, Color.BLUE);
                Files.write(data.resolve("speaking.mp4"), new byte[4096]);
                MemorialApiServer server = new MemorialApiServer(0, data);
                server.start();
                // Every HttpsURLConnection opened afterwards in this JVM uses a socket factory
                // from the server's SSL context.
                HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
                System.setProperty("memorial.api", server.baseUrl());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return System.getProperty("memorial.api");
    }

    /** A solid figure on a plain background. */
    static void writeImage(Path file, Color background, Color figure) throws Exception {
        // A 300 × 400 picture: an 80-pixel circle above a 120 × 250 rectangle.
        BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(background);
        graphics.fillRect(0, 0, 300, 400);
        graphics.setColor(figure);
        graphics.fillOval(110, 40, 80, 80);
        graphics.fillRect(90, 130, 120, 250);
        graphics.dispose();
        ImageIO.write(image, file.toString().endsWith(".png") ? "png" : "jpg", file.toFile());
    }

    static String fileUrl(String name) {
        return baseUrl() + "/files/" + name;
    }

    /** Calls a plug-in method as the web page does; its answer lands in resolved or rejected. */
    Host call(String method, JSObject data) {
        // Cleared first, so a test never reads the answer of an earlier call.
        resolved = null;
        rejected = null;
        // The message handler is null; resolve and reject are overridden to record the answer
        // rather than send it to a page.
        PluginCall call = new PluginCall(null, "GravesideAr", "call-" + ++callIds, method, data) {
            @Override
            public void resolve(JSObject answer) {
                resolved = answer;
            }

            @Override
            public void reject(String message, String code, Exception error, JSObject answer) {
                rejected = message;
            }
        };
        try {
            main.getBridge().getPlugin("GravesideAr").invoke(method, call);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Runs what the plug-in posted to the main looper, such as starting a screen, before the
        // test looks.
        idle();
        return this;
    }

    /** Builds the screen the plug-in started, with the plug-in's intent. */
    <T extends Activity> T screen(Class<T> type) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertTrue("a screen was started", next != null && next.intent.getComponent().getClassName().equals(type.getName()));
        started = next.intent;
        // Robolectric only records the start, so the activity is built here from the same intent.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the finished screen's result back to MainActivity, as Android does. */
    JSObject finish(Activity screen) {
        waitFor(screen::isFinishing);
        // Passing back the intent that started the screen lets the shadow match the result to that
        // request.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return resolved;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background loaders run. */
    static void waitFor(BooleanSupplier condition) {
        // A 30-second deadline. The condition is checked after each idle and then every 20 ms of
        // real time, which gives background threads a chance to post their results.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void click(Activity screen, String label) {
        View button = find(screen.getWindow().getDecorView(), label);
        assertTrue("button " + label, button != null);
        // Idles afterwards, so the click's posted work is done when click returns.
        button.performClick();
        idle();
    }

    static View find(View view, String text) {
        // Only Buttons match, and only by exact text. The first match in depth-first order wins,
        // so a label shown twice resolves to the earlier one.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String texts(Activity screen) {
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons are left out, so a label shown only on a button is not found. An EditText is a
        // TextView, so its typed text is included. Each text ends with a newline.
        if (view instanceof TextView && !(view instanceof Button)) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Plays the GL thread, which Robolectric never runs: one camera frame through the renderer. */
    static ArVideoRenderer frame(Activity screen) {
        ArVideoRenderer renderer = field(screen, "renderer");
        // A surface width of 0 means the surface was never set up. The first call therefore
        // creates it and sizes it to 1080 × 1920 before drawing.
        if (field(renderer, "surfaceWidth").equals(0)) {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1920);
        }
        renderer.onDrawFrame(null);
        idle();
        return renderer;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Walks from the runtime class up through its superclasses and returns the first field
            // of that name, so a subclass field hides one of the same name above it.
            for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getName().equals(name)) {
                        field.setAccessible(true);
                        // The cast is unchecked, so a wrong expected type fails only where the
                        // caller uses the value.
                        return (T) field.get(owner);
                    }
                }
            }
            // A missing field surfaces as an IllegalStateException wrapping NoSuchFieldException.
            throw new NoSuchFieldException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static File cache(Activity screen, String name) {
        return new File(new File(screen.getCacheDir(), "graveside-ar"), name);
    }
}
