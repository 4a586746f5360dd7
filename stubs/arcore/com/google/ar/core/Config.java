// Stand-in for ARCore (the phone's AR runtime and camera), which runs only on a phone.
package com.google.ar.core;

public final class Config {
    public enum PlaneFindingMode { DISABLED, HORIZONTAL }

    public enum FocusMode { FIXED, AUTO }

    AugmentedImageDatabase database;
    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    FocusMode focusMode = FocusMode.FIXED;

    public Config(Session session) {
    }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase database) {
        this.database = database;
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode mode) {
        planeFindingMode = mode;
        return this;
    }

    public Config setFocusMode(FocusMode mode) {
        focusMode = mode;
        return this;
    }
}
