/*
 * A radio button that can tint its button with colors from the current Material theme.
 * setUseMaterialThemeColors applies or clears the tint. The tint list is built on first use from
 * three theme colors blended over the surface color, then cached in tintList. onAttachedToWindow
 * reapplies it when the flag is on but the view has no tint.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import com.lusoplay.player.R;

public final class MaterialThemeTintedView extends AppCompatRadioButton {
    /**
     * Rows pair with the color array by index: enabled and checked, enabled and unchecked,
     * disabled and checked, disabled and unchecked; a negative attribute means that state must be
     * absent.
     */
    public static final int[][] STATE_LIST = {new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false sets null, which removes any button tint, including one set elsewhere.
        CompoundButtonCompat.setButtonTintList(this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Theme colors are read only on this first call; later calls reuse the cached list.
        if (this.tintList == null) {
            int colorActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int[] iArr = new int[4];
            // Enabled and checked uses the activated color at full strength, enabled and unchecked
            // uses onSurface at 54% over surface, and both disabled states use onSurface at 38%.
            iArr[0] = MaterialColors.layer(colorSurface, colorActivated, 1.0f);
            iArr[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            iArr[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            iArr[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            this.tintList = new ColorStateList(STATE_LIST, iArr);
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public MaterialThemeTintedView(Context context, AttributeSet set) {
        super(context, set);
    }
}
