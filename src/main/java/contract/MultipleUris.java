/*
 * Gathers every URI a returned intent carries, from its data field and its clip data, into one
 * ordered list without duplicates.
 */
package contract;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class MultipleUris extends ActivityResultContract {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /** Collects the intent's data URI and its clip data URIs, without duplicates. */
        public final List<Uri> extractUris(Intent intent) {
            // A null intent throws before any lookup.
            Intrinsics.checkNotNullParameter(intent, "<this>");
            // An insertion-ordered set puts the data URI first, and each repeat keeps its first
            // position. Example: data A with clip items A, B and a text-only item gives [A, B].
            LinkedHashSet<Uri> uris = new LinkedHashSet<>();
            Uri data = intent.getData();
            if (data != null) {
                uris.add(data);
            }
            ClipData clipData = intent.getClipData();
            if (clipData == null && uris.isEmpty()) {
                // With nothing to read, a shared immutable empty list is returned, while the other
                // path returns a new ArrayList.
                return CollectionsKt.emptyList();
            }
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    // Clip items holding only text or an intent have no URI and are skipped.
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            return new ArrayList<>(uris);
        }
    }
}
