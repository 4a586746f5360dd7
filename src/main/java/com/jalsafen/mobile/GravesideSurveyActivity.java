/*
 * Runs a hand-pinned walking survey: ARCore camera poses give the phone's position, and the user
 * taps buttons to fix a start pose and then pin points. "Start here" saves the current position
 * and horizontal facing as a local frame, plus a heading taken from the smoothed compass or the
 * caller's reference. Each pin's offset from the origin is measured in that frame, then turned by
 * the heading into the result's east/north metres. Poses reach the main thread through volatile
 * fields filled by the renderer callback, and are used only while under one second old. A 250 ms
 * main-thread loop refreshes the status text until the activity is destroyed.
 */
package com.jalsafen.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;

/**
 * Walking-survey mode: walk between the turns of the path and pin each one by
 * hand. Pose: ARCore odometry (plane finding disabled). Directions: the compass
 * by default, or a starting heading passed in by the caller together with a
 * reference label.
 *
 * Result: float[] via intent extra "pins" ([x,z, x,z, ...], x = east,
 * z = north, metres). Cancel returns RESULT_CANCELED with reason "cancelled".
 */
public class GravesideSurveyActivity extends Activity implements SensorEventListener {

  private GLSurfaceView glView;
  private TextView statusText;
  private Session arSession;
  private ArVideoRenderer renderer;
  private SensorManager sensorManager;

  /**
   * Set after the first ARCore install prompt so later resumes do not ask for the install again.
   */
  private boolean installRequested;
  /**
   * Once the camera permission is denied, onResume stops asking for it and leaves the denial
   * message in place.
   */
  private boolean cameraDenied;

  /**
   * Pins in output coordinates, in tap order; a new "Start here" clears them.
   */
  private final List<float[]> pins = new ArrayList<>();
  private boolean started;
  // Survey frame: origin point, x = forward direction on the ground plane.
  private float originX;
  private float originZ;
  /**
   * Unit vector of the camera's horizontal forward direction at start, in ARCore world x/z.
   */
  private float headingCos;
  private float headingSin;
  /**
   * Degrees added to every bearing: the reference heading, or the compass yaw at start.
   */
  private float headingOffsetDeg;

  private boolean compassReady;
  /**
   * Sine and cosine of the compass yaw, low-pass filtered separately in onSensorChanged.
   */
  private float compassSin;
  private float compassCos;

  // Optional starting direction passed by the caller; used instead of the
  // compass when both a label and a finite heading are given.
  private String referenceLabel;
  private float referenceHeading = Float.NaN;

  private volatile long poseTimeMillis;
  /**
   * Replaced as a whole new array on each pose, so a reader that takes one reference sees a
   * consistent sample.
   */
  private volatile float[] poseSample; // [tx, tz, headingX, headingZ] forward heading

  private final Handler mainHandler =
    new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    // A reference heading counts only when a label is also given and the heading is finite;
    // otherwise both are cleared, so a non-null referenceLabel means reference mode everywhere
    // else.
    referenceHeading = getIntent().getFloatExtra("heading", Float.NaN);
    referenceLabel = getIntent().getStringExtra("referenceLabel");
    if (referenceLabel == null || !Float.isFinite(referenceHeading)) {
      referenceHeading = Float.NaN;
      referenceLabel = null;
    }

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    glView = new GLSurfaceView(this);
    glView.setEGLContextClientVersion(2);
    glView.setPreserveEGLContextOnPause(true);
    // RGBA 8 bits each with a 16-bit depth buffer and no stencil.
    glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    renderer = new ArVideoRenderer(this, new ArVideoRenderer.Callback() {
      @Override public void onSurfaceReady(Surface surface) {
        // The survey draws nothing onto this surface.
        surface.release();
      }
      @Override public void onTrackingChanged(boolean tracked) {}
      @Override public void onCameraPose(Pose pose) {
        poseTimeMillis = SystemClock.elapsedRealtime();
        // Forward heading in ARCore is -Z of the camera pose.
        float[] zAxis = pose.getZAxis();
        poseSample = new float[] {pose.tx(), pose.tz(), -zAxis[0], -zAxis[2]};
      }
    });
    renderer.setVisible(false);
    glView.setRenderer(renderer);
    root.addView(glView, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    UiFactory.applyCardStyle(panel);
    statusText = UiFactory.createTextView(this, 16, false);
    statusText.setPadding(0, 0, 0, UiFactory.dp(this, 8));
    panel.addView(statusText);

    LinearLayout row1 = new LinearLayout(this);
    LinearLayout row2 = new LinearLayout(this);
    addActionButton(row1, "Start here", this::markStart);
    addActionButton(row1, "Pin here", this::pinPoint);
    addActionButton(row2, "Undo pin", this::undoLastPin);
    addActionButton(row2, "Finish", this::finishWithPins);
    addActionButton(row2, "Cancel", this::cancelSurvey);
    panel.addView(row1);
    panel.addView(row2);

    int inset = UiFactory.dp(this, 12);
    FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    panelParams.setMargins(inset, 0, inset, UiFactory.dp(this, 24));
    root.addView(panel, panelParams);
    setContentView(root);
    // Self-reposting status tick; onDestroy removes it through removeCallbacksAndMessages.
    mainHandler.post(new Runnable() {
      @Override public void run() {
        updateStatus();
        mainHandler.postDelayed(this, 250);
      }
    });
  }

  private void addActionButton(LinearLayout row, String label, Runnable action) {
    // Only "Pin here" gets the primary style; every button takes weight 1, so buttons in a row
    // share its width equally.
    UiFactory.ButtonStyle style = "Pin here".equals(label)
      ? UiFactory.ButtonStyle.PRIMARY : UiFactory.ButtonStyle.GHOST;
    Button button = UiFactory.createButton(this, label, style, action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    int margin = UiFactory.dp(this, 4);
    params.setMargins(margin, margin, margin, margin);
    row.addView(button, params);
  }

  @Override protected void onResume() {
    super.onResume();
    Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (rotationVector != null) {
      sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_GAME);
    } else if (referenceLabel == null) {
      statusText.setText("This phone has no compass, so walking survey cannot set directions.");
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED) {
      if (!cameraDenied) {
        // Request code 1501 is matched in onRequestPermissionsResult; the session is not created
        // until a later resume finds the permission granted.
        requestPermissions(new String[] {Manifest.permission.CAMERA}, 1501);
      }
      return;
    }
    try {
      if (arSession == null) {
        ArCoreApk.InstallStatus installStatus =
          ArCoreApk.getInstance().requestInstall(this, !installRequested);
        if (installStatus == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
          installRequested = true;
          return;
        }
        arSession = new Session(this);
        Config config = new Config(arSession);
        // Only camera odometry is needed, so plane detection is switched off.
        config.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED);
        config.setFocusMode(Config.FocusMode.AUTO);
        arSession.configure(config);
        renderer.attachSession(arSession, "survey:");
      }
      arSession.resume();
      glView.onResume();
    } catch (Exception exception) {
      // Closing the failed session keeps this message past the status tick; the next resume
      // starts a new one.
      if (arSession != null) {
        renderer.attachSession(null, "survey:");
        arSession.close();
        arSession = null;
      }
      statusText.setText("AR could not start on this phone. Close and use the GPS walk instead.");
    }
  }

  @Override protected void onPause() {
    sensorManager.unregisterListener(this);
    glView.onPause();
    if (arSession != null) arSession.pause();
    super.onPause();
  }

  @Override protected void onDestroy() {
    mainHandler.removeCallbacksAndMessages(null);
    renderer.attachSession(null, "survey:");
    if (arSession != null) { arSession.close(); arSession = null; }
    renderer.release();
    super.onDestroy();
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 1501) {
      // An empty result, as from an interrupted request, is treated as a denial.
      cameraDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
      if (cameraDenied) {
        statusText.setText("Camera access is needed for the AR walk. Allow it in Settings, or use the GPS walk.");
      }
    }
  }

  @Override public void onSensorChanged(SensorEvent event) {
    float[] rotationMatrix = new float[9];
    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
    // Device frame remapped for a held-upright phone: y = where the camera points.
    float[] mapped = new float[9];
    // Remapping makes the camera's viewing direction the reference axis, so getOrientation's
    // azimuth is where the camera points while the phone is upright.
    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mapped);
    float[] orientation = new float[3];
    SensorManager.getOrientation(mapped, orientation);
    float sin = (float) Math.sin(orientation[0]);
    float cos = (float) Math.cos(orientation[0]);
    if (!compassReady) {
      compassSin = sin;
      compassCos = cos;
      compassReady = true;
    } else {
      // Each reading moves the estimate 10% of the way. Blending sine and cosine rather than the
      // angle avoids a jump when yaw crosses ±180°. The blended pair need not have unit length,
      // but atan2 in markStart uses only its direction.
      compassSin = compassSin * 0.9f + sin * 0.1f;
      compassCos = compassCos * 0.9f + cos * 0.1f;
    }
  }

  @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  private float[] getFreshPose() {
    // poseTimeMillis starts at 0 and elapsedRealtime counts from boot, so until the first pose
    // arrives the age is large and null is returned.
    return SystemClock.elapsedRealtime() - poseTimeMillis < 1000 ? poseSample : null;
  }

  private void markStart() {
    // The current camera pose becomes the survey origin and its forward
    // direction the reference axis.
    float[] pose = getFreshPose();
    if (pose == null) {
      statusText.setText("Still finding the ground. Move the phone slowly side to side, then tap Start here.");
      return;
    }
    if (referenceLabel == null && !compassReady) {
      statusText.setText("Compass not ready. Wave the phone in a figure 8, then tap Start here.");
      return;
    }
    // The forward vector has unit length, so this is the cosine of the pitch. Below 0.2 (about 78°
    // up or down) the horizontal direction is too unreliable to use.
    float headLength = (float) Math.hypot(pose[2], pose[3]);
    if (headLength < 0.2f) {
      statusText.setText(referenceLabel != null
        ? "Hold the phone upright, facing " + referenceLabel + ", then tap Start here."
        : "Hold the phone upright, facing along the path, then tap Start here.");
      return;
    }
    originX = pose[0];
    originZ = pose[1];
    headingCos = pose[2] / headLength;
    headingSin = pose[3] / headLength;
    // The compass azimuth comes from atan2 of the filtered sine and cosine, in degrees from -180
    // to 180.
    headingOffsetDeg = referenceLabel != null
      ? referenceHeading
      : (float) Math.toDegrees(Math.atan2(compassSin, compassCos));
    pins.clear();
    started = true;
  }

  /**
   * Projects the offset onto the start facing (along) and its perpendicular (across), takes the
   * angle from the facing, adds the heading, and rebuilds x = d·sin, z = d·cos. Example: facing
   * (1,0), offset 90°, a point 3 m straight ahead gives along 3, across 0, bearing 90°, so the
   * result is (3, 0).
   */
  private float[] toSurveyCoords(float[] pose) {
    float dx = pose[0] - originX;
    float dz = pose[1] - originZ;
    double along = dx * headingCos + dz * headingSin;
    double across = dx * -headingSin + dz * headingCos;
    double bearing = Math.atan2(across, along) + Math.toRadians(headingOffsetDeg);
    double distance = Math.hypot(along, across);
    return new float[] {(float) (distance * Math.sin(bearing)), (float) (distance * Math.cos(bearing))};
  }

  private void pinPoint() {
    float[] pose = getFreshPose();
    if (!started) {
      statusText.setText("Tap Start here first, standing on the starting point.");
      return;
    }
    if (pose == null) {
      statusText.setText("Tracking lost. Point the phone at the ground ahead and move slowly.");
      return;
    }
    float[] point = toSurveyCoords(pose);
    // The first pin is measured from the origin, which is (0,0) in survey coordinates.
    float[] last = pins.isEmpty() ? new float[] {0f, 0f} : pins.get(pins.size() - 1);
    // The 1 m spacing check comes before the 200-pin cap, so a too-close tap at the cap reports
    // spacing, not the limit.
    if (Math.hypot(point[0] - last[0], point[1] - last[1]) < 1.0) {
      statusText.setText("Walk at least 1 m before pinning the next point.");
      return;
    }
    if (pins.size() >= 200) {
      statusText.setText("Pin limit reached. Tap Finish.");
      return;
    }
    pins.add(point);
  }

  private void undoLastPin() {
    // Undo on an empty list does nothing; it can remove pins down to zero but never resets the
    // start.
    if (!pins.isEmpty()) pins.remove(pins.size() - 1);
  }

  private void updateStatus() {
    if (statusText == null || arSession == null) return;
    float[] pose = getFreshPose();
    if (!started) {
      statusText.setText(pose == null
        ? "Finding the ground… move the phone slowly."
        : referenceLabel != null
          ? "Stand on the starting point, point the camera straight at " + referenceLabel + ", and tap Start here."
          : "Stand on the starting point, face along the path, and tap Start here.");
      return;
    }
    if (pose == null) {
      statusText.setText("Tracking lost. Point the phone at the ground ahead and move slowly.");
      return;
    }
    float[] point = toSurveyCoords(pose);
    // The displayed distance uses the same reference as pinPoint's spacing check: the last pin, or
    // the origin before the first pin.
    float[] last = pins.isEmpty() ? new float[] {0f, 0f} : pins.get(pins.size() - 1);
    statusText.setText(String.format(Locale.US,
      "Pins: %d · %.1f m since last pin\nWalk to the next turn, stop, and tap Pin here. Pin the tombstone last, then Finish.",
      pins.size(), Math.hypot(point[0] - last[0], point[1] - last[1])));
  }

  private void finishWithPins() {
    if (pins.isEmpty()) {
      statusText.setText("Pin at least one point, or tap Cancel.");
      return;
    }
    // Packs pins into x,z pairs in tap order, so pin i sits at flat[2i] and flat[2i+1].
    float[] flat = new float[pins.size() * 2];
    for (int index = 0; index < pins.size(); index += 1) {
      flat[index * 2] = pins.get(index)[0];
      flat[index * 2 + 1] = pins.get(index)[1];
    }
    setResult(RESULT_OK, new Intent()
      .putExtra("pins", flat)
      .putExtra("reason", "finished")
      // Tells the caller where the heading came from.
      .putExtra("headingSource", referenceLabel != null ? "reference" : "compass"));
    finish();
  }

  private void cancelSurvey() {
    setResult(RESULT_CANCELED, new Intent().putExtra("reason", "cancelled"));
    finish();
  }
}
