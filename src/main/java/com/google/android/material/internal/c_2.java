package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import com.google.android.material.color.MaterialColors;

public abstract class c_2 {

  public static void a(
      Window window,
      boolean isDark,
      Integer statusBarColorOverride,
      Integer navigationBarColorOverride) {
    // A null or zero override counts as missing, so a Color.TRANSPARENT override can't be
    // requested; both fall back to the theme's colorBackground, or black if the theme lacks it.
    boolean overrideStatusBar = statusBarColorOverride == null || statusBarColorOverride == 0;
    boolean overrideNavigationBar =
        navigationBarColorOverride == null || navigationBarColorOverride == 0;

    if (overrideStatusBar || overrideNavigationBar) {
      Context context = window.getContext();
      int defaultColor =
          MaterialColors.getColor(context, android.R.attr.colorBackground, Color.BLACK);

      if (overrideStatusBar) {
        statusBarColorOverride = defaultColor;
      }

      if (overrideNavigationBar) {
        navigationBarColorOverride = defaultColor;
      }
    }

    boolean applyLight = !isDark;
    // Content is laid out edge to edge only when isDark is true.
    WindowCompat.setDecorFitsSystemWindows(window, applyLight);

    // isDark is passed as isLightBar, so in dark mode both bars become transparent.
    int statusBarColor = c(window.getContext(), isDark);
    int navigationBarColor = b(window.getContext(), isDark);

    window.setStatusBarColor(statusBarColor);
    window.setNavigationBarColor(navigationBarColor);

    // A transparent bar takes its icon appearance from the override color, which stands for the
    // color showing through.
    f(window, d(statusBarColor, MaterialColors.isColorLight(statusBarColorOverride)));
    e(window, d(navigationBarColor, MaterialColors.isColorLight(navigationBarColorOverride)));
  }

  private static int b(Context context, boolean isLightBar) {
    // Below O_MR1 a transparent result is replaced by the theme navigation color at alpha 128,
    // about half opacity.
    if (isLightBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      return ColorUtils.setAlphaComponent(
          MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK), 128);
    }

    if (isLightBar) {
      return Color.TRANSPARENT;
    }

    return MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK);
  }

  private static int c(Context context, boolean isLightBar) {
    return isLightBar
        ? Color.TRANSPARENT
        : MaterialColors.getColor(context, android.R.attr.statusBarColor, Color.BLACK);
  }

  /**
   * Light bar appearance is used when the bar color is light, or when the bar is transparent and
   * the color behind it is light.
   */
  private static boolean d(int color, boolean isWhite) {
    // color == 0 is Color.TRANSPARENT, the only case where the color behind matters.
    return MaterialColors.isColorLight(color) || (color == 0 && isWhite);
  }

  /**
   * true requests dark icons, which suit a light bar.
   */
  public static void e(Window window, boolean navigationIconsDark) {
    WindowCompat.getInsetsController(window, window.getDecorView())
        .setAppearanceLightNavigationBars(navigationIconsDark);
  }

  public static void f(Window window, boolean statusBarIconsDark) {
    WindowCompat.getInsetsController(window, window.getDecorView())
        .setAppearanceLightStatusBars(statusBarIconsDark);
  }
}
