package digital.cgpa.appcgpa;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

/**
 * Themes an announcement card from a deterministic accent derived from the
 * announcement id.
 *
 * The card body stays a near-white surface; the accent shows up as a light
 * gradient tint, a 1 dp tinted stroke, the icon tile and the icon.
 */
public final class AnnouncementTheme {

    /** Toggle for icon tinting. */
    public static final boolean TINT_ICONS = true;

    /**
     * Static helpers only; not instantiated.
     */
    private AnnouncementTheme() {
    }

    /** Accent palette, picked by id. */
    private static final int[] PALETTE = {
            0xFF2196F3, // blue
            0xFF8E24AA, // purple
            0xFF00ACC1, // cyan
            0xFFFB8C00, // orange
            0xFF43A047, // green
            0xFFD81B60, // rose
            0xFF3949AB  // indigo
    };

    /**
     * The same id always yields the same accent. For example, id 9 gives 9 % 7 = 2, which is cyan,
     * and id -9 folds onto the same colour.
     */
    public static int accentFor(int id) {
        return PALETTE[Math.abs(id) % PALETTE.length];
    }

    /**
     * A near-white surface with a hint of the accent at the top-left, fading to
     * white. A 1 dp accent stroke outlines the card.
     */
    public static GradientDrawable softGradient(int accent, float density, float radiusDp) {
        // The top-left stop is white moved 16% toward the accent. It fades to plain white at the
        // bottom-right.
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        ColorUtils.blendARGB(0xFFFFFFFF, accent, 0.16F),
                        0xFFFFFFFF
                });
        fill.setCornerRadius(radiusDp * density);
        // The stroke width is one dp rounded to whole pixels: density 2.75 gives 3 px and 0.75
        // gives 1 px. The stroke is a little stronger than the fill, at 28%.
        fill.setStroke(Math.round(density), ColorUtils.blendARGB(0xFFFFFFFF, accent, 0.28F));
        return fill;
    }

    /**
     * Ripple over the card surface, masked to the card's rounded corners.
     */
    public static Drawable cardBackground(int accent, float density) {
        // The mask only bounds the ripple. Its radius of 16 dp must match the 16 dp passed to
        // softGradient below, or the ripple would spill past the card's corners.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(16 * density);

        // The ripple is the accent at alpha 48 of 255, roughly 19% opacity.
        return new RippleDrawable(
                ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 48)),
                softGradient(accent, density, 16),
                mask);
    }

    /** Solid, rounded white tile with an accent stroke. */
    public static Drawable tileBackground(int accent, float density) {
        GradientDrawable tile = new GradientDrawable();
        tile.setColor(0xFFFFFFFF);
        tile.setCornerRadius(14 * density);
        tile.setStroke(Math.round(density), ColorUtils.blendARGB(0xFFFFFFFF, accent, 0.30F));
        return tile;
    }

    /** Tints the icon via a colour filter. */
    public static void applyIcon(ImageView icon, int accent) {
        if (TINT_ICONS) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the accent. When
            // TINT_ICONS is false, the icon keeps its own colours.
            icon.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        }
    }
}
