/*
 * Sets up a window's status and navigation bars to either draw content behind them (edge-to-edge)
 * or fit around them. applyEdgeToEdge first fills in missing color overrides from the theme
 * background. It then switches decor fitting and sets both bar colors from the theme, or to
 * transparent. Last, it picks light or dark icon appearance through the insets controller, based
 * on each bar's color or the color expected behind it.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import com.google.android.material.color.MaterialColors;

public abstract class EdgeToEdgeUtils {

  public static void applyEdgeToEdge(
      Window window,
      boolean edgeToEdgeEnabled,
      Integer statusBarColorOverride,
      Integer navigationBarColorOverride) {
    // An override that is null or 0 (Color.TRANSPARENT) counts as absent. In that case the bar
    // falls back to the theme's colorBackground, with black passed as the default.
    boolean useDefaultStatusBarColor =
        statusBarColorOverride == null || statusBarColorOverride == 0;
    boolean useDefaultNavigationBarColor =
        navigationBarColorOverride == null || navigationBarColorOverride == 0;

    // The theme attribute is resolved only when at least one bar needs it, and the one value is
    // shared by both bars.
    if (useDefaultStatusBarColor || useDefaultNavigationBarColor) {
      Context context = window.getContext();
      int defaultColor =
          MaterialColors.getColor(context, android.R.attr.colorBackground, Color.BLACK);

      if (useDefaultStatusBarColor) {
        statusBarColorOverride = defaultColor;
      }

      if (useDefaultNavigationBarColor) {
        navigationBarColorOverride = defaultColor;
      }
    }

    // With edge-to-edge on, fitting is turned off so content lays out under the bars; with it off,
    // fitting is restored.
    WindowCompat.setDecorFitsSystemWindows(window, !edgeToEdgeEnabled);

    int statusBarColor = getStatusBarColor(window.getContext(), edgeToEdgeEnabled);
    int navigationBarColor = getNavigationBarColor(window.getContext(), edgeToEdgeEnabled);

    window.setStatusBarColor(statusBarColor);
    window.setNavigationBarColor(navigationBarColor);

    // This is the only place the override colors are used. They matter only when the bar itself is
    // transparent, where they decide whether the icons are drawn dark.
    setLightStatusBar(window, isUsingLightSystemBar(
        statusBarColor, MaterialColors.isColorLight(statusBarColorOverride)));
    setLightNavigationBar(window, isUsingLightSystemBar(
        navigationBarColor, MaterialColors.isColorLight(navigationBarColorOverride)));
  }

  private static int getNavigationBarColor(Context context, boolean edgeToEdgeEnabled) {
    // Below API 27, the edge-to-edge navigation bar is not fully transparent. It keeps the theme
    // color at alpha 128, so opaque black 0xFF000000 becomes 0x80000000.
    if (edgeToEdgeEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
      return ColorUtils.setAlphaComponent(
          MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK), 128);
    }

    if (edgeToEdgeEnabled) {
      return Color.TRANSPARENT;
    }

    return MaterialColors.getColor(context, android.R.attr.navigationBarColor, Color.BLACK);
  }

  private static int getStatusBarColor(Context context, boolean edgeToEdgeEnabled) {
    return edgeToEdgeEnabled
        ? Color.TRANSPARENT
        : MaterialColors.getColor(context, android.R.attr.statusBarColor, Color.BLACK);
  }

  /**
   * Light bar appearance is used when the bar color is light, or when the bar is transparent and
   * the color behind it is light.
   */
  private static boolean isUsingLightSystemBar(int color, boolean isColorBehindLight) {
    // Example: a transparent bar (0) over a light background gives true. A half-alpha bar is
    // judged only on its own color, because it is not 0.
    return MaterialColors.isColorLight(color) || (color == 0 && isColorBehindLight);
  }

  /**
   * Passing true asks for dark navigation icons; the controller is looked up again on every call.
   */
  public static void setLightNavigationBar(Window window, boolean navigationIconsDark) {
    WindowCompat.getInsetsController(window, window.getDecorView())
        .setAppearanceLightNavigationBars(navigationIconsDark);
  }

  public static void setLightStatusBar(Window window, boolean statusBarIconsDark) {
    WindowCompat.getInsetsController(window, window.getDecorView())
        .setAppearanceLightStatusBars(statusBarIconsDark);
  }
}
