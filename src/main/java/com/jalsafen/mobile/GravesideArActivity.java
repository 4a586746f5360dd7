/*
 * Shows a memorial figure standing on a tracked tombstone and lets the user ask it questions. With
 * a remote config, onResume gets camera permission, makes sure ARCore is installed and creates the
 * session; startLoading then downloads the body, marker and speaking video on the executor, and
 * onLoaded configures and resumes the session so the renderer can report the marker through its
 * callback. Typed or spoken questions go to the ask endpoint, and the answer audio plays with the
 * video through SpeakingPlayer onto the renderer's surface. Without a config, chosen photo and
 * media are shown with no session. Every result posted back from a worker checks the shared
 * finished flag, and question results also check questionSerial, so late work after exit or after
 * a newer question is dropped.
 */
package com.jalsafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

import contract.MultipleUris;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Graveside standing memorial: downloads the memorial's body image, tombstone
 * photo and speaking video, then stands the body on the tracked tombstone.
 * Questions are asked by text or voice and the spoken answer plays while the
 * tombstone is in view. Without a remote config (quick or local test) a
 * chosen photo stands in static-image mode, with no ARCore session.
 */
public class GravesideArActivity extends Activity
{
    /**
     * Request codes route each result back: CAMERA_REQ to onRequestPermissionsResult, the other
     * three to branches of onActivityResult.
     */
    private static final int CAMERA_REQ = 1801;
    private static final int SPEECH_REQ = 1802;
    private static final int PHOTO_REQ = 1803;
    private static final int MEDIA_REQ = 1804;
    /**
     * Fixed per-tap amounts for the calibration chips; for example, two taps of Larger add 0.2 to
     * the scale value before PlacementTransform clamps it.
     */
    private static final float SCALE_STEP = 0.1f;
    private static final float OFFSET_STEP = 0.05f;
    private static final float TURN_STEP = 5f;

    private GLSurfaceView surfaceView;
    private ArVideoRenderer renderer;
    /**
     * Plays the chosen or downloaded media onto the surface the renderer supplies, and reports
     * messages and speaking state back through its listener.
     */
    private SpeakingPlayer player;
    /**
     * Null until a resume with camera permission and ARCore installed creates it; closed and set
     * back to null in onDestroy.
     */
    private Session arSession;

    private TextView titleText;
    private TextView detailText;
    private ProgressBar progressBar;
    private EditText questionField;

    /**
     * Combined with the "ar:" prefix to name the marker image, the same prefix later passed to
     * attachSession.
     */
    private String graveId;
    /**
     * Null selects static-image mode: no session, no ask or calibration controls, and photo and
     * media choosers instead.
     */
    private JSONObject remoteConfig;
    private String askEndpoint;
    private String cutoutEndpoint;
    private boolean calibrate;
    /**
     * Current transform; setPlacement keeps it and the renderer in step, and it is returned in the
     * result when calibrating.
     */
    private PlacementTransform placement;
    private File cacheDir;
    /**
     * fitFace needs both bodyFile and videoUri; either may stay null until loading or choosing
     * sets it.
     */
    private File bodyFile;
    private Uri videoUri;
    /**
     * Conversation id from the server; null until an answer carries a non-empty one, then sent
     * with each later question.
     */
    private String sessionId;
    /**
     * Raised by every accepted question and every start of listening; result callbacks compare
     * their captured serial against it to drop stale answers.
     */
    private int questionSerial;
    private boolean previewing;
    /**
     * Set when the marker is first found and never cleared; reported in the result intent.
     */
    private boolean tracked;
    private ExecutorService executor;
    /**
     * After one install prompt, later resumes pass false to requestInstall, so returning from the
     * install does not prompt again.
     */
    private boolean installRequested;
    private boolean cameraDenied;
    private boolean started;
    /**
     * Becomes true just before the first resume in onLoaded; onPause and onResume use it to tell a
     * loading session from a running one.
     */
    private boolean sessionResumed;
    private final ConversationState conversation = new ConversationState();
    /**
     * Atomic because finishWithResult may race with callbacks from other threads; once true, no
     * callback acts.
     */
    private final AtomicBoolean finished = new AtomicBoolean();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the camera is aimed at the stone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        graveId = getIntent().getStringExtra("graveId");
        askEndpoint = getIntent().getStringExtra("askEndpoint");
        cutoutEndpoint = getIntent().getStringExtra("cutoutEndpoint");
        // Calibration mode, off unless the caller asks, adds the placement chips and returns the
        // placement in the result.
        calibrate = getIntent().getBooleanExtra("calibrate", false);
        // A placement from an earlier calibration must hold 13 finite values.
        try {
            String config = getIntent().getStringExtra("remoteConfig");
            remoteConfig = config == null ? null : new JSONObject(config);
            JSONArray saved = remoteConfig == null ? null : remoteConfig.optJSONArray("placement");
            // With no saved array, values is empty and unused, and the default placement applies.
            float[] values = new float[saved == null ? 0 : saved.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = (float) saved.getDouble(i);
            }
            placement = saved == null ? PlacementTransform.defaultPlacement()
                    : new PlacementTransform(values);
        } catch (Exception e) {
            // Malformed JSON, a non-numeric element or a placement the constructor rejects all end
            // the Activity as cancelled with reason invalid-config.
            finishWithResult(Activity.RESULT_CANCELED, "invalid-config");
            // Returning leaves executor, renderer and surfaceView null; onResume stops at the
            // finished check, and onPause and onDestroy test for null before use.
            return;
        }
        // This is a private folder for downloads and chosen media, deleted in onDestroy.
        cacheDir = new File(getCacheDir(), "graveside-ar");
        cacheDir.mkdirs();
        // A cached pool lets downloads, face fitting and questions run at the same time without
        // waiting on each other.
        executor = Executors.newCachedThreadPool();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new GLSurfaceView(this);
        surfaceView.setEGLContextClientVersion(2);
        // Keeps the EGL context, and with it the renderer's textures, across pause and resume.
        surfaceView.setPreserveEGLContextOnPause(true);
        // Asks for 8-bit RGBA with a 16-bit depth buffer and no stencil.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // Each callback posts to the UI thread; since onCreate itself runs there, the posted work
        // runs only after player has been assigned below.
        renderer = new ArVideoRenderer(this, new ArVideoRenderer.Callback()
        {
            @Override
            public void onTrackingChanged(boolean tracked)
            {
                runOnUiThread(() -> player.setPointing(tracked));
            }

            @Override
            public void onImageTracked(String id)
            {
                // Callback thread -> UI thread before touching views.
                runOnUiThread(() -> onMarkerFound());
            }

            @Override
            public void onSurfaceReady(Surface surface)
            {
                // The speaking video plays onto the renderer's texture.
                runOnUiThread(() -> player.setSurface(surface));
            }
        });
        renderer.setVisible(true);
        renderer.setFaceParams(placement);
        // Framing is on only while calibrating here; loadPhoto later sets it again depending on
        // whether a cutout was made.
        renderer.setFramed(calibrate);
        surfaceView.setRenderer(renderer);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The listener's messages replace only the title line, leaving the detail text as it was.
        player = new SpeakingPlayer(this, new SpeakingPlayer.PlaybackListener()
        {
            @Override
            public void showMessage(String message)
            {
                titleText.setText(message);
            }

            @Override
            public void setSpeakingActive(boolean active)
            {
                // Renderer speaking follows the player, while Preview face can force it on through
                // setForceSpeaking.
                renderer.setSpeaking(active);
            }
        });

        LinearLayout hud = new LinearLayout(this);
        hud.setOrientation(LinearLayout.VERTICAL);
        UiFactory.applyCardStyle(hud);
        titleText = UiFactory.createTextView(this, 20, false);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        detailText = UiFactory.createTextView(this, 15, true);
        progressBar = UiFactory.createProgressBar(this);
        progressBar.setVisibility(View.GONE);
        hud.addView(titleText);
        hud.addView(detailText);
        hud.addView(progressBar);
        int pad = UiFactory.dp(this, 12);
        FrameLayout.LayoutParams hudParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // The top card sits 36 dp down and 12 dp in from each side.
        hudParams.setMargins(pad, UiFactory.dp(this, 36), pad, 0);
        root.addView(hud, hudParams);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        UiFactory.applyCardStyle(bottom);
        // questionField exists only in this case, which is why onMarkerFound and ask test or rely
        // on it.
        if (remoteConfig != null && askEndpoint != null) {
            questionField = UiFactory.createEditText(this, "Ask about their life");
            bottom.addView(questionField, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout askRow = addRow(bottom);
            UiFactory.addButton(askRow, "Ask", UiFactory.ButtonStyle.PRIMARY,
                    () -> ask(questionField.getText().toString(), false));
            UiFactory.addButton(askRow, "Speak", UiFactory.ButtonStyle.GHOST, () -> startListening());
        }
        // Calibration chips need the remote config; calibrate alone in static mode adds no chips.
        if (remoteConfig != null && calibrate) {
            addCalibrationControls(bottom);
        }
        if (remoteConfig == null) {
            LinearLayout chooseRow = addRow(bottom);
            UiFactory.addButton(chooseRow, "Choose photo", UiFactory.ButtonStyle.PRIMARY,
                    () -> choosePhoto());
            UiFactory.addButton(chooseRow, "Choose media", UiFactory.ButtonStyle.GHOST,
                    () -> chooseMedia());
        }
        // Playback, Done and Close are shown in every mode; Done reports RESULT_OK and Close
        // RESULT_CANCELED.
        LinearLayout actionRow = addRow(bottom);
        UiFactory.addButton(actionRow, "Play / Pause", UiFactory.ButtonStyle.GHOST,
                () -> player.togglePlayback());
        UiFactory.addButton(actionRow, "Done", UiFactory.ButtonStyle.PRIMARY,
                () -> finishWithResult(Activity.RESULT_OK, "done"));
        UiFactory.addButton(actionRow, "Close", UiFactory.ButtonStyle.GHOST,
                () -> finishWithResult(Activity.RESULT_CANCELED, "closed"));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomParams.setMargins(pad, 0, pad, UiFactory.dp(this, 24));
        root.addView(bottom, bottomParams);

        setContentView(root);
        if (remoteConfig == null) {
            // Static-image mode: the figure stands in the band between the two cards and counts as
            // in view, so playback needs no marker.
            renderer.setStaticImage(true);
            // Each layout pass resends the band between the top card's bottom edge and the bottom
            // card's top edge, so the figure refits when the cards change size.
            root.addOnLayoutChangeListener((view, left, top, right, bottomEdge, oldLeft, oldTop,
                    oldRight, oldBottom) -> renderer.setOffset(hud.getBottom(), bottom.getTop()));
            // Marker visibility and pointing are forced on because no tracking will ever set them
            // here.
            player.setMarkerVisible(true);
            player.setPointing(true);
            showStatus("Choose a photo", "Pick a full-body photo of one person, then a"
                    + " speaking video or audio to play.");
        } else {
            showStatus("Getting ready\u2026", "Loading the memorial.");
        }
    }

    /**
     * Appends a full-width horizontal row to parent and returns it for buttons.
     */
    private LinearLayout addRow(LinearLayout parent)
    {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addCalibrationControls(LinearLayout bottom)
    {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(chips);
        bottom.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each chip is one fixed step on a value of toArray: 0 scale, 1-3 offsets, 4 rotation.
        String[] labels = { "Smaller", "Larger", "Left", "Right", "Down", "Up", "Nearer", "Farther",
                "Turn left", "Turn right" };
        // labels, indexes and steps are parallel arrays of ten; entry i of each describes chip i,
        // so all three must change together.
        int[] indexes = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4 };
        float[] steps = { -SCALE_STEP, SCALE_STEP, -OFFSET_STEP, OFFSET_STEP, -OFFSET_STEP,
                OFFSET_STEP, OFFSET_STEP, -OFFSET_STEP, -TURN_STEP, TURN_STEP };
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            UiFactory.addButton(chips, labels[i], UiFactory.ButtonStyle.CHIP,
                    () -> nudgePlacement(indexes[index], steps[index]));
        }
        LinearLayout faceRow = addRow(bottom);
        UiFactory.addButton(faceRow, "Fit face", UiFactory.ButtonStyle.GHOST, () -> fitFace(false));
        // A one-element array lets the click lambda reach the button that the same addButton call
        // returns.
        Button[] preview = new Button[1];
        preview[0] = UiFactory.addButton(faceRow, "Preview face", UiFactory.ButtonStyle.GHOST, () -> {
            // Toggling makes the renderer animate speaking whether or not anything plays, and
            // restyles the button to show the state.
            previewing = !previewing;
            renderer.setForceSpeaking(previewing);
            UiFactory.styleButton(preview[0], previewing);
        });
    }

    private void nudgePlacement(int index, float step)
    {
        // The constructor clamps, so a step past a limit stays at the limit.
        float[] values = placement.toArray();
        // Example: Larger with scale 1.0 gives values[0] = 1.1, then a new transform is built from
        // the array.
        values[index] += step;
        setPlacement(new PlacementTransform(values));
    }

    /**
     * Single place that changes placement, so the field and the renderer never disagree.
     */
    private void setPlacement(PlacementTransform next)
    {
        placement = next;
        renderer.setFaceParams(next);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Nothing restarts once an outcome has been reported. Static-image mode needs no camera.
        if (finished.get()) {
            return;
        }
        if (remoteConfig == null) {
            surfaceView.onResume();
            return;
        }
        // Until permission is granted, no session is created and nothing loads.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (!cameraDenied) {
                // The permission dialog pauses and resumes this Activity. The flag stops a refusal
                // from reopening it on every resume.
                requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQ);
            }
            return;
        }
        try {
            // The session is created once and reused on later resumes.
            if (arSession == null) {
                ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance()
                        .requestInstall(this, !installRequested);
                // While the installer runs, this resume stops; the next resume calls
                // requestInstall again and continues if it reports installed.
                if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    showStatus("One more step", "Install Google Play Services for AR, then"
                            + " return here.");
                    return;
                }
                arSession = new Session(this);
            }
            // The first resume only creates the session and starts the downloads. startTracking
            // configures and resumes it once the marker is in the database.
            if (!sessionResumed) {
                startLoading();
                return;
            }
            // Later resumes restart a session that onPause paused.
            arSession.resume();
            surfaceView.onResume();
        } catch (Exception e) {
            // An incompatible device gets its own message; any other failure, including session
            // creation, gets the general camera message.
            if (e instanceof UnavailableDeviceNotCompatibleException) {
                showStatus("This phone can't show the memorial in AR", "Close this screen and"
                        + " open the memorial page instead.");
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
            // An empty grantResults, as when the dialog is dismissed without an answer, counts as
            // a refusal.
            cameraDenied = grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED;
            if (cameraDenied) {
                showStatus("Camera access is needed", "Allow camera access for"
                        + " MemoriaLink in Settings, then open the memorial again.");
            }
        }
    }

    @Override
    protected void onPause()
    {
        if (surfaceView != null) {
            // The GL view pauses before the session so no frame is drawn from a paused session.
            surfaceView.onPause();
        }
        // A session that was never resumed, because it was still loading, is not paused.
        if (arSession != null && sessionResumed) {
            arSession.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Null only when onCreate stopped at an invalid config.
        if (executor != null) {
            // Interrupts the loaders and waits up to 2 s, so they stop before the session closes
            // and the cache folder is deleted under them.
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A non-null renderer means onCreate ran past the config, so player is set too.
        if (renderer != null) {
            // The player lets go of the renderer's surface before the renderer is released.
            player.clearSurface();
            // Detaching first stops the renderer using the session before it is closed.
            renderer.attachSession(null, "ar:");
            if (arSession != null) {
                arSession.close();
                arSession = null;
            }
            renderer.release();
        }
        MemorialApi.deleteRecursively(cacheDir);
        super.onDestroy();
    }

    /** Single exit: the first outcome wins. */
    private void finishWithResult(int resultCode, String reason)
    {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        Intent result = new Intent().putExtra("reason", reason).putExtra("tracked", tracked);
        // placement may be null when the config failed to parse, so it is added only when present.
        if (calibrate && placement != null) {
            result.putExtra("placement", placement.toArray());
        }
        setResult(resultCode, result);
        finish();
    }

    /**
     * Runs on the UI thread from onResume, once the session exists but before it has been resumed.
     */
    private void startLoading()
    {
        // Guards against a second resume during loading starting a second set of downloads.
        if (started) {
            return;
        }
        started = true;
        // Captured so onLoaded can tell whether this load still belongs to the current session.
        Session session = arSession;
        // The database is built from the session here and filled on the worker thread before the
        // session is configured with it.
        AugmentedImageDatabase database = new AugmentedImageDatabase(session);
        progressBar.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                // The last argument to downloadAsset is a byte limit: 25 MiB for the body, 15 MiB
                // for the marker, 60 MiB for the video and 20 MiB for an answer.
                File body = new File(MemorialApi.downloadAsset(remoteConfig.getString("bodyUrl"),
                        cacheDir, "body.img", 25 * 1024 * 1024).getPath());
                Uri marker = MemorialApi.downloadAsset(remoteConfig.getString("markerUrl"),
                        cacheDir, "marker.img", 15 * 1024 * 1024);
                Bitmap markerBitmap = GravesideScanActivity.decodeScaledBitmap(new File(marker.getPath()));
                try {
                    database.addImage("ar:" + graveId, markerBitmap);
                } finally {
                    markerBitmap.recycle();
                    new File(marker.getPath()).delete();
                }
                // A missing or empty videoUrl leaves speaking null, so no media is set and no face
                // fit runs.
                String video = remoteConfig.optString("videoUrl", "");
                Uri speaking = video.isEmpty() ? null : MemorialApi.downloadAsset(video, cacheDir,
                        "speaking.mp4", 60 * 1024 * 1024);
                // The body bitmap reaches the renderer from the worker thread, before the UI
                // thread learns loading finished.
                renderer.setBitmap(GravesideScanActivity.decodeScaledBitmap(body));
                runOnUiThread(() -> onLoaded(session, database, body, speaking));
            } catch (Exception e) {
                // Any failure in any step posts to onLoadFailed; started stays true, so later
                // resumes do not start the downloads again.
                runOnUiThread(() -> onLoadFailed(e));
            }
        });
    }

    /**
     * Shared by startLoading and loadPhoto failures; it only hides progress and shows a message.
     */
    private void onLoadFailed(Exception e)
    {
        if (finished.get()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // MemorialApi's own messages say what went wrong; network errors get a general one.
        showStatus("The memorial couldn't load", e instanceof IllegalStateException
                || e instanceof IllegalArgumentException ? e.getMessage()
                : "Check your connection, then close and open the memorial again.");
    }

    private void onLoaded(Session session, AugmentedImageDatabase database, File body, Uri speaking)
    {
        // Loads finishing for a session that is no longer current, or for a finishing Activity,
        // must never attach or resume a session.
        if (finished.get() || session != arSession || isFinishing()) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        bodyFile = body;
        videoUri = speaking;
        // Speaking media starts as the video alone, and an automatic face fit follows.
        if (speaking != null) {
            player.setMedia(speaking, null);
            fitFace(true);
        }
        try {
            // The session is configured with the filled marker database, no plane finding and
            // autofocus, then attached to the renderer under the "ar:" prefix used to name the
            // marker.
            Config config = new Config(arSession);
            config.setAugmentedImageDatabase(database);
            config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
            config.setFocusMode(Config.FocusMode.AUTO);
            arSession.configure(config);
            renderer.attachSession(arSession, "ar:");
            // Set before resume so that onPause pauses the session from here on, even if resume
            // throws.
            sessionResumed = true;
            arSession.resume();
            surfaceView.onResume();
            showStatus("Point the camera at the tombstone", "Fit the whole stone in"
                    + " the screen and hold still.");
        } catch (Exception e) {
            // A configure or resume failure leaves the session attached but shows the camera
            // message.
            showStatus("The camera could not start", "Close this screen and try again.");
        }
    }

    /**
     * Runs on every tracked callback, so repeated tracking just rewrites the same status.
     */
    private void onMarkerFound()
    {
        if (finished.get()) {
            return;
        }
        tracked = true;
        player.setMarkerVisible(true);
        showStatus("Found the tombstone", questionField != null
                ? "Ask about their life, or tap Play / Pause."
                : "Tap Play / Pause to hear them speak.");
    }

    /**
     * Fits the speaking video's face onto the body's face. Run by itself after loading, it acts
     * only while crop and mask are the defaults and says nothing when a face is missing.
     */
    private void fitFace(boolean automatic)
    {
        File body = bodyFile;
        Uri video = videoUri;
        // An automatic fit never overwrites a placement already changed by calibration or loaded
        // from config.
        if (automatic && !placement.isDefault()) {
            return;
        }
        if (body == null || video == null) {
            if (!automatic) {
                showStatus("Nothing to fit yet", "The body image and a speaking video are both"
                        + " needed to fit the face.");
            }
            return;
        }
        executor.execute(() -> {
            // Both the video frame and the body face are read on the worker; if either is null,
            // the placement is left as it was.
            float[] videoFace = FaceFrameExtractor.extractFrame(this, video);
            Bitmap bitmap = GravesideScanActivity.decodeScaledBitmap(body);
            float[] personal = FaceFrameExtractor.detectFace(bitmap);
            bitmap.recycle();
            runOnUiThread(() -> {
                if (finished.get()) {
                    return;
                }
                if (personal == null || videoFace == null) {
                    if (!automatic) {
                        showStatus("No face found", personal == null
                                ? "No face was found in the photo. The placement is unchanged."
                                : "No face was found in the video. The placement is unchanged.");
                    }
                    return;
                }
                // fitBetween reads the placement current on the UI thread when the result arrives,
                // not when the fit started.
                setPlacement(placement.fitBetween(personal, videoFace));
            });
        });
    }

    /**
     * voice selects askByVoice, and a typed question also clears the field.
     */
    private void ask(String question, boolean voice)
    {
        // ConversationState refuses an empty question and a new one while a typed one runs.
        if (!(voice ? conversation.askByVoice(question) : conversation.ask(question))) {
            return;
        }
        // serial and session are captured now, so the worker sends this question's session id and
        // its result can be matched later.
        int serial = ++questionSerial;
        String session = sessionId;
        if (!voice) {
            questionField.setText("");
        }
        progressBar.setVisibility(View.VISIBLE);
        titleText.setText(conversation.getStatusText());
        executor.execute(() -> {
            try {
                // The question is trimmed before sending; missing answer, audioUrl or sessionId
                // fields read as empty strings.
                JSONObject data = MemorialApi.askQuestion(askEndpoint, question.trim(), session);
                String audioUrl = data.optString("audioUrl", "");
                // Naming the file by serial keeps overlapping answers apart, for example
                // answer-3.audio and answer-4.audio.
                Uri audio = audioUrl.isEmpty() ? null : MemorialApi.downloadAsset(audioUrl, cacheDir,
                        "answer-" + serial + ".audio", 20 * 1024 * 1024);
                runOnUiThread(() -> onAnswered(serial, data.optString("answer", ""),
                        data.optString("sessionId", ""), audio));
            } catch (Exception e) {
                // Any failure, network or download, becomes onAskFailed for this serial.
                runOnUiThread(() -> onAskFailed(serial));
            }
        });
    }

    private void onAnswered(int serial, String answer, String newSessionId, Uri audio)
    {
        // A question replaced by a newer one must not apply its late answer.
        if (finished.get() || serial != questionSerial) {
            return;
        }
        // An answer without a session id keeps the previous one.
        if (!newSessionId.isEmpty()) {
            sessionId = newSessionId;
        }
        conversation.markAnswered();
        progressBar.setVisibility(View.GONE);
        showStatus(conversation.getStatusText(), answer);
        // The answer audio is paired with the current videoUri, which may be null, then
        // togglePlayback is called once, the same call Play / Pause makes.
        if (audio != null) {
            player.setMedia(videoUri, audio);
            player.togglePlayback();
        }
    }

    private void onAskFailed(int serial)
    {
        if (finished.get() || serial != questionSerial) {
            return;
        }
        // Only the newest question's failure changes state; the detail text keeps its last
        // message.
        conversation.markError();
        progressBar.setVisibility(View.GONE);
        titleText.setText(conversation.getStatusText());
    }

    private void startListening()
    {
        // ConversationState may refuse to start, leaving the serial and display unchanged.
        if (!conversation.startListening()) {
            return;
        }
        // A new start replaces a running voice question.
        questionSerial++;
        progressBar.setVisibility(View.GONE);
        titleText.setText(conversation.getStatusText());
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask about their life");
        try {
            startActivityForResult(intent, SPEECH_REQ);
        } catch (ActivityNotFoundException e) {
            // With no recognizer installed, listening ends as unrecognized so the state leaves
            // listening.
            conversation.endListening(false);
            showStatus(conversation.getStatusText(), "This phone has no speech recognizer."
                    + " Type your question instead.");
        }
    }

    private void choosePhoto()
    {
        // Only openable image content is offered, so the stream can be read below.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PHOTO_REQ);
    }

    private void chooseMedia()
    {
        // Any type is asked for, narrowed by EXTRA_MIME_TYPES to MP4 video or audio, with several
        // files allowed at once.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/mp4", "audio/*" })
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, MEDIA_REQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // endListening runs for every speech result, cancelled or empty included, so the state
        // always leaves listening; only non-blank text from RESULT_OK is asked.
        if (requestCode == SPEECH_REQ) {
            List<String> results = data == null ? null
                    : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String text = results == null || results.isEmpty() ? null : results.get(0);
            boolean recognized = resultCode == Activity.RESULT_OK && text != null && !text.trim().isEmpty();
            conversation.endListening(recognized);
            titleText.setText(conversation.getStatusText());
            if (recognized) {
                ask(text, true);
            }
        } else if (requestCode == PHOTO_REQ && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            loadPhoto(data.getData());
        } else if (requestCode == MEDIA_REQ && resultCode == Activity.RESULT_OK && data != null) {
            // extractUris gathers the selection, whether one URI or several were returned.
            chooseSpeakingMedia(MultipleUris.companion.extractUris(data));
        }
    }

    /**
     * Copies the photo into the cache in 16 KiB chunks, decodes it at bounded size, and with a
     * cutout endpoint sends it as JPEG at quality 90 and uses the returned image as the body.
     */
    private void loadPhoto(Uri photo)
    {
        progressBar.setVisibility(View.VISIBLE);
        showStatus("Preparing the photo\u2026", cutoutEndpoint != null
                ? "Removing the background." : "Loading the photo.");
        executor.execute(() -> {
            try {
                // The photo is copied into the cache, then decoded at a bounded size.
                File original = new File(cacheDir, "photo.img");
                try (InputStream input = getContentResolver().openInputStream(photo);
                     OutputStream output = new FileOutputStream(original)) {
                    byte[] chunk = new byte[16384];
                    for (int read; (read = input.read(chunk)) != -1; ) {
                        output.write(chunk, 0, read);
                    }
                }
                Bitmap bitmap = GravesideScanActivity.decodeScaledBitmap(original);
                File body = original;
                if (cutoutEndpoint != null) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    // The first bitmap is recycled before the cutout is decoded, so only one is
                    // held at a time.
                    bitmap.recycle();
                    body = new File(cacheDir, "cutout.png");
                    try (OutputStream output = new FileOutputStream(body)) {
                        output.write(MemorialApi.postForCutout(cutoutEndpoint, jpeg.toByteArray()));
                    }
                    bitmap = GravesideScanActivity.decodeScaledBitmap(body);
                }
                // Framing is on only for an uncut photo.
                renderer.setFramed(cutoutEndpoint == null);
                renderer.setBitmap(bitmap);
                File shown = body;
                runOnUiThread(() -> {
                    // bodyFile changes on the UI thread, where fitFace reads it.
                    bodyFile = shown;
                    progressBar.setVisibility(View.GONE);
                    showStatus("Photo ready", "Choose media to hear them speak.");
                });
            } catch (Exception e) {
                runOnUiThread(() -> onLoadFailed(e));
            }
        });
    }

    /**
     * Example: a list of an MP3, an MP4 and a second MP4 gives the first MP4 as video and the MP3
     * as audio; URIs with an unknown type are skipped.
     */
    private void chooseSpeakingMedia(List<Uri> uris)
    {
        // The first video and the first audio, by MIME type, are played together.
        Uri video = null;
        Uri audio = null;
        for (Uri uri : uris) {
            String type = getContentResolver().getType(uri);
            if (type != null && type.startsWith("video/") && video == null) {
                video = uri;
            } else if (type != null && type.startsWith("audio/") && audio == null) {
                audio = uri;
            }
        }
        if (video == null && audio == null) {
            showStatus("No media chosen", "Choose an MP4 video, an audio file, or both.");
            return;
        }
        // videoUri is replaced even when null, so audio alone drops an earlier video from later
        // answers and fits.
        videoUri = video;
        player.setMedia(video, audio);
        // With no video this fit returns without a message, as an automatic fit does.
        fitFace(true);
        showStatus("Media ready", "Tap Play / Pause to hear them speak.");
    }

    /**
     * Replaces both lines of the top card together.
     */
    private void showStatus(String title, String detail)
    {
        titleText.setText(title);
        detailText.setText(detail);
    }
}
