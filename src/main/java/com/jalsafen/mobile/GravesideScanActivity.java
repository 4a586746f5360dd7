/*
 * Downloads one tombstone photo per grave id on four worker threads. Each is scaled down to a 640
 * px longest side and added to an ARCore AugmentedImageDatabase under the name "scan:" plus the
 * id. When the UI thread sees every task counted, the session is configured with that database,
 * attached to the renderer and resumed. The renderer's first "scan:" image report then finishes
 * with the grave id. The session is created in onResume but first resumed only in startScanning;
 * sessionResumed marks that switch. The finished flag lets exactly one outcome set the result.
 */
package com.jalsafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.core.content.ContextCompat;

/**
 * Graveside Guide scan: downloads the tombstone photos into an ARCore
 * AugmentedImageDatabase, then recognizes a tombstone through the camera and
 * returns its grave id. The recognition report is marshalled to the UI
 * thread. Camera permission is requested here.
 */
public class GravesideScanActivity extends Activity
{
    /**
     * Request code matched in onRequestPermissionsResult to spot the camera prompt's answer.
     */
    private static final int CAMERA_REQ = 1701;

    private GLSurfaceView surfaceView;
    private ArVideoRenderer renderer;
    private Session arSession;

    private TextView titleText;
    private TextView detailText;

    /**
     * Parallel to urls: the photo at urls[i] is registered for graveIds[i].
     */
    private String[] graveIds;
    private String[] urls;
    /**
     * Private download folder for this screen; onDestroy deletes it with its contents.
     */
    private File cacheDir;
    private ExecutorService executor;
    private boolean installRequested;
    private boolean cameraDenied;
    /**
     * Guards startLoading so that several resumes during loading start only one batch.
     */
    private boolean started;
    /**
     * False until startScanning configures and resumes the session. Until then onResume goes to
     * startLoading, and onPause skips pausing a session that never ran.
     */
    private boolean sessionResumed;
    private final AtomicBoolean finished = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        graveIds = getIntent().getStringArrayExtra("graveIds");
        urls = getIntent().getStringArrayExtra("urls");
        // Mismatched lengths would pair photos with the wrong ids, so the request is refused.
        if (graveIds == null || urls == null || graveIds.length != urls.length) {
            finishWithResult(Activity.RESULT_CANCELED, null, "invalid-markers");
            return;
        }
        cacheDir = new File(getCacheDir(), "graveside-scan");
        cacheDir.mkdirs();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new GLSurfaceView(this);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setPreserveEGLContextOnPause(true);
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new ArVideoRenderer(this, new ArVideoRenderer.Callback()
        {
            @Override
            public void onTrackingChanged(boolean tracked)
            {
                // Not used by scanning.
            }

            @Override
            public void onImageTracked(String id)
            {
                // Only names from this screen's database count; for example, "scan:g42" returns
                // "g42".
                if (id.startsWith("scan:")) {
                    // Callback thread -> UI thread before touching views.
                    runOnUiThread(() -> finishWithResult(Activity.RESULT_OK,
                            id.substring("scan:".length()), "recognized"));
                }
            }

            @Override
            public void onSurfaceReady(Surface surface)
            {
                // The scan surface shows no video; free the handle.
                surface.release();
            }
        });
        renderer.setVisible(false);
        surfaceView.setRenderer(renderer);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout hud = new LinearLayout(this);
        hud.setOrientation(LinearLayout.VERTICAL);
        UiFactory.applyCardStyle(hud);
        titleText = UiFactory.createTextView(this, 20, false);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        detailText = UiFactory.createTextView(this, 15, true);
        hud.addView(titleText);
        hud.addView(detailText);
        int pad = UiFactory.dp(this, 12);
        FrameLayout.LayoutParams hudParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        hudParams.setMargins(pad, UiFactory.dp(this, 36), pad, 0);
        root.addView(hud, hudParams);

        LinearLayout bottom = new LinearLayout(this);
        Button closeButton = UiFactory.createButton(this, "Close", UiFactory.ButtonStyle.GHOST,
                () -> cancelScan());
        bottom.addView(closeButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomParams.setMargins(pad, 0, pad, UiFactory.dp(this, 24));
        root.addView(bottom, bottomParams);

        setContentView(root);
        // With no ids, onResume returns early, so this message stays until Close.
        if (graveIds.length == 0) {
            showStatus("No memorials to scan yet",
                    "No family has added a tombstone photo yet. Ask cemetery staff "
                    + "for help.");
        } else {
            showStatus("Getting ready\u2026", "Loading tombstone photos.");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Once an outcome is set, the camera is not restarted while the activity finishes.
        if (finished.get() || graveIds == null || graveIds.length == 0) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // After a denial, no new prompt is made, which avoids re-prompting each time the
            // dialog closes and the activity resumes.
            if (!cameraDenied) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQ);
            }
            return;
        }
        try {
            if (arSession == null) {
                ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance()
                        .requestInstall(this, !installRequested);
                // Returning here waits for the install flow to bring the activity back through
                // onResume.
                if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    showStatus("One more step", "Install Google Play Services for AR, then"
                            + " return here.");
                    return;
                }
                arSession = new Session(this);
            }
            // Before scanning begins, every resume goes to startLoading, which acts only once; the
            // session is resumed only after the database is configured.
            if (!sessionResumed) {
                startLoading();
                return;
            }
            arSession.resume();
            surfaceView.onResume();
        } catch (Exception e) {
            // An incompatible device gets a message that points away from AR; any other failure
            // suggests a retry.
            if (e instanceof UnavailableDeviceNotCompatibleException) {
                showStatus("This phone can't scan tombstones", "Close this screen and"
                        + " use the camera scan in the app instead.");
            } else {
                showStatus("The camera could not start", "Check camera access and Google"
                        + " Play Services for AR, then try again.");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQ) {
            cameraDenied = grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED;
            if (cameraDenied) {
                showStatus("Camera access is needed", "Allow camera access for"
                        + " MemoriaLink in Settings, then scan again.");
            }
        }
    }

    @Override
    protected void onPause()
    {
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        // Pausing only after the first resume matches the session state that startScanning set.
        if (arSession != null && sessionResumed) {
            arSession.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (executor != null) {
            // shutdownNow interrupts loaders; the wait of up to 2 seconds lets them stop before
            // the session is closed and the cache folder deleted.
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (renderer != null) {
            // Detached before close so the renderer stops using the session.
            renderer.attachSession(null, "scan:");
            if (arSession != null) {
                arSession.close();
                arSession = null;
            }
            renderer.release();
        }
        MemorialApi.deleteRecursively(cacheDir);
        super.onDestroy();
    }

    private void cancelScan()
    {
        finishWithResult(Activity.RESULT_CANCELED, null, "closed");
    }

    /** Single exit. A compare-and-set makes the first outcome win: a recognized
     *  tombstone and the Close button tapped in the same instant cannot both
     *  report. */
    private void finishWithResult(int resultCode, String graveId, String reason)
    {
        // The first caller flips the flag and continues; every later caller returns here.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        Intent result = new Intent().putExtra("reason", reason);
        // A grave id is present only on recognition; cancel paths send only the reason.
        if (graveId != null) {
            result.putExtra("graveId", graveId);
        }
        setResult(resultCode, result);
        finish();
    }

    private void startLoading()
    {
        if (started) {
            return;
        }
        started = true;
        // Captured so startScanning can tell whether the session is still the current one when
        // loading completes.
        Session session = arSession;
        AugmentedImageDatabase database = new AugmentedImageDatabase(session);
        // added counts successful registrations, and done counts finished tasks, whether they
        // succeeded or failed.
        AtomicInteger added = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        int total = graveIds.length;
        showStatus("Getting ready\u2026", String.format(Locale.US,
                "Loading %d tombstone photos.", total));
        // Four parallel downloads; shutdown stops new submissions but lets the queued tasks run.
        executor = Executors.newFixedThreadPool(4);
        for (int i = 0; i < total; i++) {
            final int index = i;
            executor.execute(() -> loadImage(index, database, done, added, total, session));
        }
        executor.shutdown();
    }

    private void loadImage(int index, AugmentedImageDatabase database, AtomicInteger done,
                           AtomicInteger added, int total, Session session)
    {
        try {
            // Each task writes its own file, named by index, so parallel downloads never overwrite
            // each other.
            Uri uri = MemorialApi.downloadAsset(urls[index], cacheDir, index + ".img", 15 * 1024 * 1024);
            Bitmap bitmap = decodeScaledBitmap(new File(uri.getPath()));
            try {
                // Serialise database mutation across the loader threads.
                synchronized (database) {
                    database.addImage("scan:" + graveIds[index], bitmap);
                }
                added.incrementAndGet();
            } finally {
                bitmap.recycle();
                new File(uri.getPath()).delete();
            }
        } catch (Exception e) {
            // One unreadable asset is skipped so the others can still scan.
        }
        // Counted on failure too, so exactly one task sees done reach total and triggers
        // startScanning. Counting and posting together keeps the posts in count order, so a
        // stale count never shows after scanning starts.
        synchronized (done) {
            int doneCount = done.incrementAndGet();
            runOnUiThread(() -> onImageLoaded(doneCount, total, session, database, added));
        }
    }

    static Bitmap decodeScaledBitmap(File file)
    {
        // A bounds-only decode reads the dimensions without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Not an image.");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still leaves at least 640 px. For
        // 4000x3000: 4000/2 and 4000/4 pass, 4000/8 = 500 does not, so the size is 4 and the
        // decode is about 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= 640) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(file.getPath(), options);
        if (sampled == null) {
            throw new IllegalArgumentException("Image could not decode.");
        }
        // Continuing the example, 640/1000 = 0.64 gives 640x480. A 500x400 image gives a scale of
        // at least 1 and is returned as decoded.
        float scale = 640f / Math.max(sampled.getWidth(), sampled.getHeight());
        if (scale >= 1f) {
            return sampled;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled,
                Math.round(sampled.getWidth() * scale),
                Math.round(sampled.getHeight() * scale), true);
        // createScaledBitmap can return the same object, which must not be recycled here.
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    private void onImageLoaded(int doneCount, int total, Session session,
                               AugmentedImageDatabase database, AtomicInteger added)
    {
        if (finished.get()) {
            return; // a late image arrived after the screen began exiting
        }
        // Intermediate counts only update the progress text; the last count starts scanning.
        if (doneCount < total) {
            showStatus("Getting ready\u2026", String.format(Locale.US,
                    "Loaded %d of %d tombstone photos.", doneCount, total));
            return;
        }
        startScanning(session, database, added.get());
    }

    private void startScanning(Session session, AugmentedImageDatabase database,
                               int imageCount)
    {
        // Loads started for a session that is no longer current, or for a
        // finishing Activity, must never attach, show UI, or resume a session.
        if (session != arSession || isFinishing()) {
            return;
        }
        // Every download or decode failed, so there is nothing to recognise.
        if (imageCount == 0) {
            showStatus("Tombstone photos couldn't load", "Check your connection and"
                    + " try again, or ask cemetery staff for help.");
            return;
        }
        try {
            // The database is configured before attaching and resuming so recognition runs from
            // the first frame.
            Config config = new Config(arSession);
            config.setAugmentedImageDatabase(database);
            config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
            config.setFocusMode(Config.FocusMode.AUTO);
            arSession.configure(config);
            renderer.attachSession(arSession, "scan:");
            // Set before resume so later onResume and onPause calls take the resumed-session path.
            sessionResumed = true;
            arSession.resume();
            surfaceView.onResume();
            showStatus("Point the camera at the tombstone", "Fit the whole stone in"
                    + " the screen and hold still.");
        } catch (Exception e) {
            showStatus("The camera could not start", "Close this screen and try again.");
        }
    }

    /**
     * Touches views, so every caller runs on the UI thread, and loaders reach it through
     * runOnUiThread.
     */
    private void showStatus(String title, String detail)
    {
        titleText.setText(title);
        detailText.setText(detail);
    }
}
