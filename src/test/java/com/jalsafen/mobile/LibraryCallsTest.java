/*
 * Exercises three library helpers on plain Robolectric activities: IntentSenderContract,
 * MultipleUris.companion.extractUris and Material's EdgeToEdgeUtils.applyEdgeToEdge. Each test
 * builds its input by hand and checks only what comes out, so none depends on the app's screens or
 * the plug-in.
 */
package com.jalsafen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Window;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.EdgeToEdgeUtils;

import contract.IntentSenderContract;
import contract.MultipleUris;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    @Test
    public void intentSenderContractWrapsTheRequestAndTheResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FLAG_IMMUTABLE is given because recent Android versions require a mutability flag on
        // every PendingIntent.
        IntentSenderRequest request = new IntentSenderRequest.Builder(PendingIntent.getActivity(activity, 0,
                new Intent("pick"), PendingIntent.FLAG_IMMUTABLE).getIntentSender()).build();
        IntentSenderContract contract = new IntentSenderContract();
        Intent intent = contract.createIntent(activity, request);
        // The request travels inside an intent with the androidx INTENT_SENDER_REQUEST action and
        // extra; only its IntentSender is compared.
        assertEquals("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST", intent.getAction());
        assertEquals(request.getIntentSender(), ((IntentSenderRequest) intent.getParcelableExtra(
                "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST")).getIntentSender());
        Intent data = new Intent("done");
        ActivityResult result = contract.parseResult(Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The result keeps the same data Intent instance, not a copy.
        assertSame(data, result.getData());
    }

    @Test
    public void extractUrisGivesTheDataUriThenClipUrisOnce() {
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b"), c = Uri.parse("content://files/c");
        // The data URI a comes first, and the clip holds b, a again, an item with text and no URI,
        // and c. The repeated a and the text item add nothing, which gives [a, b, c].
        Intent intent = new Intent().setData(a);
        intent.setClipData(new ClipData("media", new String[] {"*/*"}, new ClipData.Item(b)));
        intent.getClipData().addItem(new ClipData.Item(a));
        intent.getClipData().addItem(new ClipData.Item("text only"));
        intent.getClipData().addItem(new ClipData.Item(c));
        assertEquals(Arrays.asList(a, b, c), MultipleUris.companion.extractUris(intent));
        // An intent with neither data nor clip gives an empty list, not null.
        assertEquals(Collections.emptyList(), MultipleUris.companion.extractUris(new Intent()));
    }

    @Test
    public void edgeToEdgeSetsBarColoursAndIconAppearance() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // Edge to edge: both bars clear, icons follow the colour showing through.
        EdgeToEdgeUtils.applyEdgeToEdge(window, true, Color.WHITE, Color.BLACK);
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertFalse(bars.isAppearanceLightNavigationBars());
        // Not edge to edge: the theme's bar colours, icons dark only on a light bar.
        EdgeToEdgeUtils.applyEdgeToEdge(window, false, null, null);
        // Black is only the fallback for a theme without statusBarColor.
        assertEquals(MaterialColors.getColor(window.getContext(), android.R.attr.statusBarColor, Color.BLACK), window.getStatusBarColor());
        // A transparent colour here would mean edge to edge was not undone.
        assertTrue(window.getStatusBarColor() != Color.TRANSPARENT);
        assertEquals(MaterialColors.isColorLight(window.getStatusBarColor()), bars.isAppearanceLightStatusBars());
        assertEquals(MaterialColors.isColorLight(window.getNavigationBarColor()), bars.isAppearanceLightNavigationBars());
    }
}
