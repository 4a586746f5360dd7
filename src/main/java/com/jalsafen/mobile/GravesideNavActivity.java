/*
 * Guides a walk along a surveyed route by combining the ARCore camera pose with a smoothed
 * rotation-vector compass. The renderer callback on the GL thread publishes each ground-plane pose
 * with its capture time. A 200 ms UI tick reads the pose only while it is fresh, asks RouteTracker
 * for the distance and heading error to the current stop, and rotates an ArrowView overlay. The
 * action button first fixes the start baseline, which needs a compass reading and an upright
 * phone, then confirms stops; coming within 3 m also advances. The outcome returns through
 * setResult with a "reason" extra.
 */
package com.jalsafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.util.Locale;

import androidx.core.content.ContextCompat;

/**
 * Graveside Guide live arrow. The camera permission required for ARCore is
 * requested here. Pose tracking advances the guided walk one surveyed point
 * at a time and aims a compass-aligned arrow at the next stop.
 */
public class GravesideNavActivity extends Activity implements SensorEventListener
{
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * screen's camera prompt.
     */
    private static final int CAMERA_REQ = 1601;

    private SensorManager sensorManager;

    private RouteTracker route;
    /**
     * One label per surveyed point; index 0 is the start and the last is the destination stop.
     */
    private String[] labels;
    /**
     * One instruction per leg, so there are pointCount() - 1; steps[i] describes the walk to point
     * i + 1.
     */
    private String[] steps;
    private String destination;

    private Session arSession;
    /**
     * Set once requestInstall returns INSTALL_REQUESTED, so the next onResume passes false and
     * does not prompt for installation again.
     */
    private boolean installRequested;
    /**
     * Blocks a prompt loop: closing the permission dialog resumes the activity, and without this
     * flag a denial would re-request at once.
     */
    private boolean cameraDenied;

    private GLSurfaceView surfaceView;
    private ArVideoRenderer renderer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Written by the GL thread; read on the UI thread. Null until valid.
    private volatile float[] poseValues;
    // Capture time of the last good pose (SystemClock.elapsedRealtime); the
    // GL thread writes it, the UI thread reads it so stale poses age out.
    private volatile long poseTimestamp;

    private TextView titleText;
    private TextView detailText;
    private Button actionButton;
    private ArrowView arrowView;

    /**
     * Index of the point being walked toward; it starts at 1 because point 0 is the start, and it
     * never exceeds getStepCount().
     */
    private int stopIndex = 1;
    /**
     * Set only by advanceStop once the last stop is confirmed; from then on the action button
     * finishes with RESULT_OK.
     */
    private boolean arrived;
    /**
     * False until the first rotation-vector event, so Start is refused on phones that report none.
     */
    private boolean hasCompass;
    /**
     * Smoothed sine and cosine of the compass azimuth; only their direction is used, through atan2
     * in updateGuidance.
     */
    private float sinAzimuth;
    private float cosAzimuth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole walk so the arrow stays visible without touching the
        // phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        try {
            route = new RouteTracker(getIntent().getFloatArrayExtra("points"));
            labels = getIntent().getStringArrayExtra("labels");
            steps = getIntent().getStringArrayExtra("steps");
            destination = getIntent().getStringExtra("destination");
            // Example: 4 surveyed points need 4 labels and 3 steps, otherwise the route is refused
            // as invalid.
            if (labels == null || labels.length != route.pointCount()
                    || steps == null || steps.length != route.pointCount() - 1
                    || destination == null) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException e) {
            // Cancelling here leaves route unset or invalid; onResume then sees route null, and
            // the guidance tick is never posted.
            setResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("reason", "invalid-route"));
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new GLSurfaceView(this);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setPreserveEGLContextOnPause(true);
        // RGBA 8 bits each with a 16-bit depth buffer, for the OpenGL ES 2 context set just above.
        surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new ArVideoRenderer(this, new ArVideoRenderer.Callback()
        {
            @Override
            public void onTrackingChanged(boolean tracked)
            {
                // Not used by navigation.
            }

            @Override
            public void onCameraPose(Pose cameraPose)
            {
                // The array is replaced whole rather than written in place, so the UI thread never
                // sees a half-updated pose.
                poseTimestamp = SystemClock.elapsedRealtime();
                // Ground-plane position (x, z) and forward direction taken
                // from the negated camera Z axis.
                poseValues = new float[] {
                    cameraPose.tx(), cameraPose.tz(),
                    -cameraPose.getZAxis()[0], -cameraPose.getZAxis()[2]
                };
            }

            @Override
            public void onSurfaceReady(Surface surface)
            {
                // This surface never plays a video; release it.
                surface.release();
            }
        });
        renderer.setVisible(false);
        surfaceView.setRenderer(renderer);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        arrowView = new ArrowView(this);
        // Added after the surface so the arrow draws on top of the camera view.
        root.addView(arrowView, new FrameLayout.LayoutParams(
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
        UiFactory.applyCardStyle(bottom);
        // The label is empty here; updateDisplay sets it on every tick to match the current stage.
        actionButton = UiFactory.createButton(this, "", UiFactory.ButtonStyle.PRIMARY,
                () -> updateGuidance());
        Button closeButton = UiFactory.createButton(this, "Close", UiFactory.ButtonStyle.GHOST,
                () -> finishCancelled());
        // Weights 2 and 1 give the action button two thirds of the row and Close one third.
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        actionParams.setMarginEnd(UiFactory.dp(this, 8));
        bottom.addView(actionButton, actionParams);
        bottom.addView(closeButton, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomParams.setMargins(pad, 0, pad, UiFactory.dp(this, 24));
        root.addView(bottom, bottomParams);

        setContentView(root);

        // Live guidance tick, about five times a second.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                updateDisplay();
                handler.postDelayed(this, 200);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Null only when onCreate refused the route and already called finish.
        if (route == null) {
            return; // invalid route already cancelled
        }
        // Without a rotation-vector sensor nothing is registered, hasCompass stays false, and
        // Start keeps asking for the figure-8.
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation != null) {
            sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (!cameraDenied) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQ);
            }
            return;
        }
        try {
            // The session is built and configured once; later resumes only resume the existing
            // one.
            if (arSession == null) {
                ArCoreApk.InstallStatus installStatus = ArCoreApk.getInstance()
                        .requestInstall(this, !installRequested);
                // Returning here waits for the install flow to bring the activity back through
                // onResume.
                if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                    installRequested = true;
                    return;
                }
                arSession = new Session(this);
                Config config = new Config(arSession);
                // Only the camera pose is used, so plane detection is turned off.
                config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
                config.setFocusMode(Config.FocusMode.AUTO);
                arSession.configure(config);
                renderer.attachSession(arSession, "nav:");
            }
            // Paired with the pauses in onPause, so this runs on every return to the screen.
            arSession.resume();
            surfaceView.onResume();
        } catch (Exception e) {
            // A session that could not configure or resume is closed, so the guidance tick keeps
            // this message on screen and the next resume starts a new session.
            if (arSession != null) {
                renderer.attachSession(null, "nav:");
                arSession.close();
                arSession = null;
            }
            titleText.setText("AR could not start on this phone");
            detailText.setText("Close this screen and follow the written steps instead.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQ) {
            // An empty result means the request was interrupted, and it is treated as a denial.
            cameraDenied = grantResults.length == 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED;
            if (cameraDenied) {
                titleText.setText("Camera access is needed");
                detailText.setText("Allow camera access for MemoriaLink in Settings, "
                        + "or follow the written steps.");
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Null checks cover the invalid-route path, where onCreate finished before the surface and
        // session existed.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        if (arSession != null) {
            arSession.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the tick first so updateDisplay cannot run against a closed session.
        handler.removeCallbacksAndMessages(null);
        if (renderer != null) {
            // The renderer is detached before close so the GL thread stops using the session that
            // is about to be closed.
            renderer.attachSession(null, "nav:");
            if (arSession != null) {
                arSession.close();
                arSession = null;
            }
            renderer.release();
        }
        super.onDestroy();
    }

    private void finishCancelled()
    {
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("reason", "closed"));
        finish();
    }

    /**
     * Number of legs; with 4 points the stops are indices 1 to 3.
     */
    private int getStepCount()
    {
        return route.pointCount() - 1;
    }

    private void advanceStop()
    {
        // Confirming the last stop sets arrived instead of moving past the end of labels; with 4
        // points, confirming stop 3 ends the walk.
        if (stopIndex >= getStepCount()) {
            arrived = true;
            return;
        }
        stopIndex++;
    }

    /** Pose fresh enough to aim from; null covers both lost and stale. */
    private float[] getFreshPose()
    {
        return SystemClock.elapsedRealtime() - poseTimestamp < 1000
                ? poseValues : null;
    }

    /**
     * Start / "I'm at the next stop" button. Before the walk starts, the start
     * baseline is set from the current tracked pose and compass heading;
     * afterwards the current stop is confirmed and the next one becomes the
     * target.
     */
    private void updateGuidance()
    {
        float[] pose = getFreshPose();
        // Checked first, so Done works even while tracking is lost.
        if (arrived) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("reason", "arrived"));
            finish();
            return;
        }
        if (pose == null && !route.hasStarted()) {
            titleText.setText("Finding the ground\u2026");
            detailText.setText("Point the camera at the path ahead and move the"
                    + " phone slowly.");
            return;
        }
        if (!route.hasStarted()) {
            if (!hasCompass) {
                detailText.setText("Compass not ready. Wave the phone in a figure 8,"
                        + " then tap Start again.");
                return;
            }
            // The forward axis is unit length, so its ground part drops below 0.2 when the camera
            // points within about 12 degrees of straight up or down, and no usable heading is
            // left.
            if (Math.hypot(pose[2], pose[3]) < 0.2f) {
                detailText.setText("Hold the phone upright, facing into the cemetery,"
                        + " then tap Start.");
                return;
            }
            // Anchors point 0 at the current position and forward direction, with the compass
            // azimuth in degrees; for example, sin 1 and cos 0 give 90.
            route.reset(0, pose[0], pose[1], pose[2], pose[3],
                    Math.toDegrees(Math.atan2(sinAzimuth, cosAzimuth)));
            stopIndex = 1;
            return;
        }
        // Hands the confirmed stop and the current position to the tracker before the next stop
        // becomes the target. With tracking lost, the stop is confirmed without a position.
        if (pose != null) {
            // Only a fresh pose is passed; a stale one could skew the tracker.
            route.update(stopIndex, pose[0], pose[1]);
        }
        advanceStop();
    }

    /** Recurring UI refresh from the latest pose. */
    private void updateDisplay()
    {
        // Until a session exists, the message written by onResume or the permission callback stays
        // on screen.
        if (titleText == null || arSession == null) {
            return;
        }
        float[] pose = getFreshPose();
        if (arrived) {
            arrowView.setHeading(Float.NaN);
            titleText.setText("You're at " + destination);
            detailText.setText("Look for the tombstone in the family's photo, then "
                    + "scan it to open the memorial.");
            actionButton.setText("Done \u2014 scan the tombstone");
            return;
        }
        if (!route.hasStarted()) {
            arrowView.setHeading(Float.NaN);
            titleText.setText("Start at " + labels[0]);
            detailText.setText(pose == null
                    ? "Finding the ground\u2026 move the phone slowly."
                    : "Stand at " + labels[0] + ", hold the phone upright facing "
                    + "into the cemetery, and tap Start.");
            actionButton.setText("Start at " + labels[0]);
            return;
        }
        // Set before the tracking check so the manual confirm stays usable while tracking is lost.
        actionButton.setText("I'm at " + labels[stopIndex]);
        if (pose == null) {
            arrowView.setHeading(Float.NaN);
            titleText.setText("Tracking lost");
            detailText.setText("Point the camera at the path ahead and walk slowly. "
                    + "If it keeps failing, tap I'm at when you reach "
                    + labels[stopIndex] + ".");
            return;
        }
        double distance = route.distanceTo(stopIndex, pose[0], pose[1]);
        // Within 3 m the stop counts as reached. For example, at 2.5 m from stop 2 the target
        // becomes stop 3, and the distance is measured again to it.
        if (distance <= 3) {
            // Reached without tapping: auto-advance.
            advanceStop();
            // Reaching the last stop this way leaves arrived set, and the next tick shows the
            // arrival screen.
            if (arrived) {
                return;
            }
            distance = route.distanceTo(stopIndex, pose[0], pose[1]);
        }
        // ArrowView rotates clockwise by this many degrees, so 0 points straight up the screen.
        double error = route.headingError(stopIndex, pose[0], pose[1], pose[2], pose[3]);
        arrowView.setHeading((float) error);
        // Whole metres in a fixed locale; for example, 12.6 gives "13 m to" followed by the label.
        titleText.setText(String.format(Locale.US, "%d m to %s",
                Math.round(distance), labels[stopIndex]));
        detailText.setText(
                steps[stopIndex - 1] + "\nStay on the walkway. Tap I'm at when"
                + " you reach it to keep the arrow exact.");
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float[] rotationMatrix = new float[9];
        float[] remapped = new float[9];
        float[] orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        // Remapping Y to Z gives the azimuth of the direction the camera faces when the phone is
        // held upright, not of the phone's top edge.
        SensorManager.remapCoordinateSystem(rotationMatrix,
                SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        SensorManager.getOrientation(remapped, orientation);
        // Smooth the azimuth by averaging unit vectors so the arrow does not
        // jitter and never snaps across the north wraparound.
        float sin = (float) Math.sin(orientation[0]);
        float cos = (float) Math.cos(orientation[0]);
        // The first reading seeds the average directly, so there is no slow swing in from zero.
        if (!hasCompass) {
            sinAzimuth = sin;
            cosAzimuth = cos;
            hasCompass = true;
            return;
        }
        // Each event moves the average 10% toward the new reading. A jump from 0 to 90 degrees
        // gives sin 0.1 and cos 0.9 after one event, about 6.3 degrees.
        final float blend = 0.1f;
        sinAzimuth = sinAzimuth * (1 - blend) + sin * blend;
        cosAzimuth = cosAzimuth * (1 - blend) + cos * blend;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /** Large directional arrow at the screen centre, rotated by the heading in degrees; NaN hides it. */
    static final class ArrowView extends View {
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private float heading;

        ArrowView(Context context) {
            super(context);
            // Starts as NaN, so nothing is drawn until the first heading arrives.
            heading = Float.NaN;
            fillPaint.setColor(UiFactory.color(context, R.color.ml_cta));
            strokePaint.setColor(UiFactory.color(context, R.color.ml_cta_text));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(8f);
        }

        void setHeading(float degrees) {
            // NaN means "no tracking": skip the redraw while the arrow stays hidden.
            if (Float.isNaN(degrees) && Float.isNaN(heading)) {
                return;
            }
            heading = degrees;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (Float.isNaN(heading)) {
                return; // tracking lost
            }
            // The arrow spans 22% of the shorter side from centre to tip; for example, a 1080 px
            // wide screen gives about 238 px.
            float size = Math.min(getWidth(), getHeight()) * 0.22f;
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            path.reset();
            // The tip is at negative y, which is up on the canvas, so a heading of 0 points up.
            path.moveTo(0, -size);            // tip
            path.lineTo(size * 0.7f, 0);      // right wing
            path.lineTo(size * 0.28f, 0);     // right inner
            path.lineTo(size * 0.28f, size);  // right tail
            path.lineTo(-size * 0.28f, size); // left tail
            path.lineTo(-size * 0.28f, 0);    // left inner
            path.lineTo(-size * 0.7f, 0);     // left wing
            path.close();
            // save and restore keep the translate and rotate from leaking into later drawing on
            // this canvas.
            canvas.save();
            canvas.translate(cx, cy);
            canvas.rotate(heading);
            canvas.drawPath(path, fillPaint);
            // The stroke is drawn after the fill so the outline stays visible around the filled
            // shape.
            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }
    }
}
