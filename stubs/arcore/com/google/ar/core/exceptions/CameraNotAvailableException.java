// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core.exceptions;

/** Thrown when the camera can't be opened, for example because another app holds it. */
public class CameraNotAvailableException extends Exception {
    public CameraNotAvailableException() {
        super("The camera is not available.");
    }
}
