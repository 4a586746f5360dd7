// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

/** AR support comes from the phone: its PackageManager's system feature android.hardware.camera.ar. */
public final class ArCoreApk {
    public enum Availability {
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false), SUPPORTED_INSTALLED(true);

        private final boolean supported;

        Availability(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    public enum InstallStatus { INSTALLED, INSTALL_REQUESTED }

    public interface AvailabilityCallback {
        void onResult(Availability availability);
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    static boolean supports(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.ar");
    }

    /** Answers later on the main thread, as the phone's check does. */
    public void checkAvailabilityAsync(Context context, AvailabilityCallback callback) {
        Availability availability = supports(context)
                ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(availability));
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException {
        if (!supports(activity)) throw new UnavailableDeviceNotCompatibleException();
        return InstallStatus.INSTALLED;
    }
}
