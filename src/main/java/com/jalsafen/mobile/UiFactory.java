/*
 * Builds the app's buttons, text fields, text views, progress bars and card backgrounds in code,
 * with colours from ResourceIds and sizes given in dp and converted to pixels. Every background is
 * a rounded GradientDrawable from roundedBackground, and buttons wrap two of them in a
 * StateListDrawable so that pressing swaps the fill.
 */
package com.jalsafen.mobile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

abstract class UiFactory {
    enum ButtonStyle { PRIMARY, GHOST, CHIP }

    /**
     * Adds an 8 dp gap after the button along the parent's orientation: an end margin in a
     * horizontal row, a bottom margin in a vertical column.
     */
    static Button addButton(LinearLayout parent, String label, ButtonStyle style, Runnable action) {
        Button button = createButton(parent.getContext(), label, style, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (parent.getOrientation() == LinearLayout.HORIZONTAL) {
            params.setMarginEnd(dp(parent.getContext(), 8));
        } else {
            params.bottomMargin = dp(parent.getContext(), 8);
        }
        parent.addView(button, params);
        return button;
    }

    /**
     * Cards use a 20 dp corner radius and no outline, because a stroke width of 0 skips the
     * stroke.
     */
    static void applyCardStyle(View view) {
        Context context = view.getContext();
        view.setBackground(roundedBackground(color(context, ResourceIds.cardBackground),
                dp(context, 20), 0, 0));
        int inset = dp(context, 16);
        view.setPadding(inset, dp(context, 12), inset, dp(context, 12));
    }

    static int color(Context context, int resourceId) {
        return ContextCompat.getColor(context, resourceId);
    }

    /**
     * Rounds to whole pixels: at display density 2.0, dp(8) is 16 and dp(0.3) is 1.
     */
    static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, context.getResources().getDisplayMetrics()));
    }

    /**
     * Makes a single-line pill field at least 44 dp tall with a 1 dp outline; vertical padding is
     * zero so the text centres within that minimum height.
     */
    static EditText createEditText(Context context, String hint) {
        EditText edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setHint(hint);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        edit.setTextColor(color(context, ResourceIds.textPrimary));
        edit.setHintTextColor(color(context, ResourceIds.textMuted));
        edit.setBackground(roundedBackground(color(context, ResourceIds.fieldBackground), dp(context, 22),
                color(context, ResourceIds.outline), dp(context, 1)));
        edit.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        edit.setMinHeight(dp(context, 44));
        edit.setGravity(Gravity.CENTER_VERTICAL);
        return edit;
    }

    /**
     * Chips get smaller text, a 36 dp height and narrower padding, while other styles are 44 dp
     * tall. Primary buttons are filled with no outline, and ghost and chip buttons get a 1 dp
     * outline.
     */
    static Button createButton(Context context, String label, ButtonStyle style, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Removing the state list animator drops the default press elevation and shadow.
        button.setStateListAnimator(null);
        boolean chip = style == ButtonStyle.CHIP;
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, chip ? 13 : 15);
        button.setMinHeight(dp(context, chip ? 36 : 44));
        button.setMinimumHeight(dp(context, chip ? 36 : 44));
        // setMinWidth clears TextView's own minimum, and setMinimumWidth keeps the view at least
        // 44 dp wide.
        button.setMinWidth(0);
        button.setMinimumWidth(dp(context, 44));
        button.setPadding(dp(context, chip ? 14 : 18), 0, dp(context, chip ? 14 : 18), 0);

        int radius = dp(context, 22);
        int normal;
        int pressed;
        int stroke;
        int strokeWidth;
        int text;
        if (style == ButtonStyle.PRIMARY) {
            normal = color(context, ResourceIds.accent);
            pressed = color(context, ResourceIds.accentPressed);
            stroke = 0;
            strokeWidth = 0;
            text = color(context, ResourceIds.highlight);
        } else {
            normal = color(context, chip ? ResourceIds.fieldBackground : ResourceIds.surface);
            pressed = color(context, ResourceIds.surfacePressed);
            stroke = color(context, ResourceIds.outline);
            strokeWidth = dp(context, 1);
            text = color(context, ResourceIds.textPrimary);
        }

        // The pressed state is added first because a StateListDrawable uses the first matching
        // entry, and the empty set matches every state.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                roundedBackground(pressed, radius, stroke, strokeWidth));
        background.addState(new int[]{},
                roundedBackground(normal, radius, stroke, strokeWidth));
        button.setBackground(background);
        // Disabled buttons use the text color at half opacity.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{(text & 0x00FFFFFF) | 0x80000000, text}));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * The outline is skipped when strokeWidth is 0 or less, and strokeColor is then ignored.
     */
    private static GradientDrawable roundedBackground(int color, float radius,
                                                      int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    static TextView createTextView(Context context, float sizeSp, boolean muted) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color(context, muted
                ? ResourceIds.textMuted
                : ResourceIds.textPrimary));
        view.setLineSpacing(0, 1.2f);
        return view;
    }

    /**
     * For primary, replaces the background with a surface fill and a 2 dp accent outline, with no
     * pressed look. Otherwise it borrows the ghost background from a throwaway button.
     */
    static void styleButton(Button button, boolean primary) {
        Context context = button.getContext();
        if (primary) {
            button.setBackground(roundedBackground(color(context, ResourceIds.surface),
                    dp(context, 22), color(context, ResourceIds.accentStroke), dp(context, 2)));
        } else {
            button.setBackground(createButton(context, "", ButtonStyle.GHOST, () -> { })
                    .getBackground());
        }
    }

    /**
     * The 28 dp square size is set as LinearLayout parameters, so the bar is meant for a
     * LinearLayout parent.
     */
    static ProgressBar createProgressBar(Context context) {
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(
                color(context, ResourceIds.highlight)));
        int size = dp(context, 28);
        progress.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return progress;
    }
}
