// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

public enum TrackingState { TRACKING, PAUSED, STOPPED }
