/*
 * Exposes native AR screens and an ARCore availability check to the web layer as a Capacitor
 * plugin. Most plugin methods validate their JS arguments, copy them into Intent extras, and start
 * an activity for result on the UI thread. Each such method names an @ActivityCallback that turns
 * the returned extras into a JSObject and resolves the same call. Bad input rejects the call with
 * a user-facing message and launches nothing. Server endpoints passed to activities are built from
 * the protocol and authority of the WebView's current URL, as returned by MemorialApi.secureUrl.
 */
package com.jalsafen.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.ar.core.ArCoreApk;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "GravesideAr")
public class GravesideArPlugin extends Plugin {
    /**
     * The only grave id that can open AR without a config outside a debuggable build. It also
     * selects the quick-cutout endpoint.
     */
    static final String QUICK_TEST_ID = "quick-test";

    @PluginMethod
    public void survey(PluginCall call) {
        // Heading and label are used only as a pair. If either is missing, the survey opens with
        // neither extra and no check runs.
        Double heading = call.getDouble("heading");
        String label = call.getString("referenceLabel");
        Intent intent = new Intent(getContext(), GravesideSurveyActivity.class);
        if (heading != null && label != null) {
            // Headings must be finite and within -360 to 360. Length is checked on the untrimmed
            // label, so 98 letters plus three spaces fails even though the stored trimmed label
            // would be 98.
            if (!Double.isFinite(heading) || Math.abs(heading) > 360 || label.trim().isEmpty() || label.length() > 100) {
                call.reject("The reference point for this walk is invalid."); return;
            }
            intent.putExtra("heading", heading.floatValue()).putExtra("referenceLabel", label.trim());
        }
        // The callback is matched by the method name string, so renaming onSurveyFinished breaks
        // the result delivery.
        getActivity().runOnUiThread(() -> startActivityForResult(call, intent, "onSurveyFinished"));
    }
    @ActivityCallback private void onSurveyFinished(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Pins arrive as a flat x,y sequence. The loop pairs them up and drops a trailing odd
        // value, so length 5 gives two pairs.
        float[] pins = result.getData() == null ? null : result.getData().getFloatArrayExtra("pins");
        JSONArray json = new JSArray();
        if (result.getResultCode() == Activity.RESULT_OK && pins != null)
            for (int i = 0; i + 1 < pins.length; i += 2) {
                JSONArray pair = new JSArray(); pair.put(Float.valueOf(pins[i])); pair.put(Float.valueOf(pins[i + 1])); json.put(pair);
            }
        JSObject data = new JSObject();
        data.put("pins", json);
        // Without result data the reason is "cancelled". With data, a missing extra puts null.
        data.put("reason", result.getData() == null ? "cancelled" : result.getData().getStringExtra("reason"));
        if (result.getData() != null) data.put("headingSource", result.getData().getStringExtra("headingSource"));
        call.resolve(data);
    }
    @PluginMethod
    public void open(PluginCall call) {
        JSObject config = call.getObject("config");
        // Without a remote config, only the quick test may open outside a debuggable build.
        if (config == null && !QUICK_TEST_ID.equals(call.getString("graveId")) && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            call.reject("Standing AR is available only in the test build."); return;
        }
        // This check runs after the build gate, so a null id without a config in a release build
        // gets the gate's message instead. Accepted ids are 1 to 128 letters, digits, underscores
        // or hyphens.
        String graveId = call.getString("graveId");
        if (graveId == null || !graveId.matches("[A-Za-z0-9_-]{1,128}")) {
            call.reject("A confirmed grave is required before opening AR."); return;
        }
        // The work runs later on the UI thread. Any exception inside it, including from secureUrl
        // or the JSON getters, rejects the call instead of escaping.
        getActivity().runOnUiThread(() -> {
        try {
            Intent intent = new Intent(getContext(), GravesideArActivity.class)
                    .putExtra("graveId", graveId);
            // The quick test has no config; it uses the cutout endpoint on the app's own host.
            if (config == null && QUICK_TEST_ID.equals(graveId)) {
                // The endpoint is the current page's protocol and authority (host and any port)
                // followed by /api/ar/quick-cutout.
                URL app = MemorialApi.secureUrl(getBridge().getWebView().getUrl());
                intent.putExtra("cutoutEndpoint",
                        app.getProtocol() + "://" + app.getAuthority() + "/api/ar/quick-cutout");
            }
            if (config != null) {
                // The serialized config is capped at 32,000 characters and must name the same
                // graveId. A missing key makes getString throw, which is caught and rejected.
                if (config.toString().length() > 32_000 || !graveId.equals(config.getString("graveId")))
                    throw new IllegalArgumentException();
                // The returned URLs are discarded; these calls only validate, throwing to the
                // catch.
                MemorialApi.secureUrl(config.getString("bodyUrl"));
                MemorialApi.secureUrl(config.getString("markerUrl"));
                String memorialId = config.getString("memorialId");
                // Requires exactly 36 hex digits or hyphens, the length of a hyphenated UUID.
                // Hyphen positions are not checked.
                if (!memorialId.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException();
                URL app = MemorialApi.secureUrl(getBridge().getWebView().getUrl());
                String host = app.getProtocol() + "://" + app.getAuthority();
                // The full config travels as a JSON string. calibrate defaults to false. The ask
                // endpoint is the page host plus /api/v1/memorials/<memorialId>/ask.
                intent.putExtra("remoteConfig", config.toString())
                        .putExtra("calibrate", call.getBoolean("calibrate", false))
                        .putExtra("askEndpoint", host + "/api/v1/memorials/" + memorialId + "/ask");
            }
            // No extra runOnUiThread is needed here because this already runs inside one.
            startActivityForResult(call, intent, "onArFinished");
        } catch (Exception error) {
            call.reject("The AR configuration is invalid. Refresh the memorial and try again.");
        }});
    }
    @ActivityCallback private void onArFinished(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject data = new JSObject();
        // completed is true only for RESULT_OK. reason, tracked and placement are added only when
        // the activity returned data.
        data.put("completed", result.getResultCode() == Activity.RESULT_OK);
        if (result.getData() != null) {
            data.put("reason", result.getData().getStringExtra("reason"));
            data.put("tracked", result.getData().getBooleanExtra("tracked", false));
            // Placement values are copied in order as a flat number array, whatever its length.
            float[] placement = result.getData().getFloatArrayExtra("placement");
            if (placement != null) {
                JSONArray json = new JSArray();
                for (float value : placement) json.put(Float.valueOf(value));
                data.put("placement", json);
            }
        }
        call.resolve(data);
    }
    @PluginMethod
    public void scan(PluginCall call) {
        try {
            JSONArray markers = call.getArray("markers");
            // A missing array or more than 500 markers is rejected. An empty array passes and
            // opens the scanner with no markers.
            if (markers == null || markers.length() > 500) throw new IllegalArgumentException();
            // ids and urls are parallel: index i of each belongs to the same marker.
            String[] ids = new String[markers.length()];
            String[] urls = new String[markers.length()];
            for (int i = 0; i < markers.length(); i++) {
                JSONObject marker = markers.getJSONObject(i);
                ids[i] = marker.getString("graveId"); urls[i] = marker.getString("imageUrl");
                if (!ids[i].matches("[A-Za-z0-9_-]{1,128}")) throw new IllegalArgumentException();
                MemorialApi.secureUrl(urls[i]);
            }
            Intent intent = new Intent(getContext(), GravesideScanActivity.class)
                    .putExtra("graveIds", ids).putExtra("urls", urls);
            // The Intent is built on the calling thread; only the launch is posted to the UI
            // thread.
            getActivity().runOnUiThread(() -> startActivityForResult(call, intent, "onScanFinished"));
        } catch (Exception error) { call.reject("Tombstone scanning could not start. Refresh and try again."); }
    }
    @ActivityCallback private void onScanFinished(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject data = new JSObject();
        // A grave id is reported only on RESULT_OK with data. Otherwise graveId is JSON null, so
        // the key is always present.
        String id = result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getStringExtra("graveId") : null;
        data.put("graveId", id == null ? JSONObject.NULL : id);
        // With no result data the reason is "closed".
        data.put("reason", result.getData() == null ? "closed" : result.getData().getStringExtra("reason"));
        call.resolve(data);
    }
    @PluginMethod
    public void navigate(PluginCall call) {
        try {
            JSONArray points = call.getArray("points"), labels = call.getArray("labels"), steps = call.getArray("steps");
            String destination = call.getString("destination");
            // A route of n points needs 2 to 200 points, n labels and n−1 steps. For example, 3
            // points need 3 labels and 2 steps.
            if (points == null || labels == null || steps == null || destination == null
                    || destination.length() > 100 || points.length() < 2 || points.length() > 200
                    || labels.length() != points.length() || steps.length() != points.length() - 1)
                throw new IllegalArgumentException();
            // Points are stored interleaved as x0,y0,x1,y1. Extra coordinates are ignored, and a
            // point with fewer than two values throws.
            float[] pointArray = new float[points.length() * 2];
            String[] labelArray = new String[labels.length()], stepArray = new String[steps.length()];
            for (int i = 0; i < points.length(); i++) {
                JSONArray point = points.getJSONArray(i);
                pointArray[i * 2] = (float) point.getDouble(0);
                pointArray[i * 2 + 1] = (float) point.getDouble(1);
                labelArray[i] = labels.getString(i);
                if (labelArray[i].isEmpty() || labelArray[i].length() > 100) throw new IllegalArgumentException();
            }
            for (int i = 0; i < stepArray.length; i++) {
                stepArray[i] = steps.getString(i);
                // Unlike labels, steps may be empty, up to 400 characters each.
                if (stepArray[i].length() > 400) throw new IllegalArgumentException();
            }
            // The tracker is built and discarded. Any exception its constructor throws rejects the
            // call before the activity opens.
            new RouteTracker(pointArray);
            Intent intent = new Intent(getContext(), GravesideNavActivity.class)
                    .putExtra("points", pointArray).putExtra("labels", labelArray)
                    .putExtra("steps", stepArray).putExtra("destination", destination);
            getActivity().runOnUiThread(() -> startActivityForResult(call, intent, "onNavFinished"));
        } catch (Exception error) {
            call.reject("This route cannot be shown in AR. Follow the written steps instead.");
        }
    }
    @ActivityCallback private void onNavFinished(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject data = new JSObject();
        // arrived is true only when the navigation activity returns RESULT_OK.
        data.put("arrived", result.getResultCode() == Activity.RESULT_OK);
        data.put("reason", result.getData() == null ? "closed" : result.getData().getStringExtra("reason"));
        call.resolve(data);
    }
    @PluginMethod
    public void getAvailability(PluginCall call) {
        getActivity().runOnUiThread(() -> {
        try {
            // The check runs from the UI thread. Its asynchronous result resolves the call with
            // isSupported and the availability enum's name.
            ArCoreApk.getInstance().checkAvailabilityAsync(getContext(), availability -> {
                JSObject data = new JSObject();
                data.put("supported", availability.isSupported());
                data.put("status", availability.name());
                call.resolve(data);
            });
        } catch (Exception error) {
            // Only exceptions thrown while starting the check land here; the asynchronous result
            // always resolves.
            call.reject("AR support could not be checked. Try opening the camera again.");
        }});
    }
}
