// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

public final class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL }

    public enum FocusMode { FIXED, AUTO }

    AugmentedImageDatabase database;

    public Config(Session session) {
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        this.database = database;
        return this;
    }

    /** The stand-in finds no planes and has no lens to focus: both modes change nothing. */
    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        return this;
    }
}
