package contract;

import android.content.Context;
import android.content.Intent;

import f4.l_2;

public final class IntentSenderContract extends d.a_2 {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(f4.g_2 marker) {
            this();
        }
    }

    @Override
    public Intent a(Context context, Object input) {
        // Input that is not a c.h_2 fails this cast with ClassCastException.
        return createIntent(context, (c.h_2) input);
    }

    public Intent createIntent(Context context, c.h_2 input) {
        l_2.e(context, "context");
        l_2.e(input, "input");
        // The receiver reads the request from this extra key. The action and extra strings must
        // stay exactly as written.
        Intent putExtra = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra(
                "androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input);
        l_2.d(putExtra, "putExtra(...)");
        return putExtra;
    }

    @Override
    public c.a_2 c(int resultCode, Intent intent) {
        return new c.a_2(resultCode, intent);
    }
}
