/*
 * Wraps an IntentSenderRequest in an intent for an activity result launcher and passes the result
 * code and data back unchanged as an ActivityResult.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IntentSenderContract extends ActivityResultContract<IntentSenderRequest, ActivityResult> {
    /**
     * Empty companion holder; its public constructor takes a marker argument and only calls the
     * private one.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public Intent createIntent(Context context, IntentSenderRequest input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // androidx's ComponentActivity registry checks for this exact action and extra key to
        // launch the IntentSender, so neither string may change.
        Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra(
                "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        return intent;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // Nothing is filtered: cancelled codes and a null intent pass straight through.
        return new ActivityResult(resultCode, intent);
    }
}
