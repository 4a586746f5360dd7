// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core.exceptions;

/** Thrown when the phone has no AR support (no android.hardware.camera.ar feature). */
public class UnavailableDeviceNotCompatibleException extends Exception {
    public UnavailableDeviceNotCompatibleException() {
        super("This device does not support AR.");
    }
}
