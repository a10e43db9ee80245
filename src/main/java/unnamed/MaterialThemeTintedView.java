package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.lusoplay.player.R;

public final class MaterialThemeTintedView extends y3 {
    /**
     * Each row pairs with the colour at the same index in the tint list. A negative entry means
     * that state must be absent.
     */
    public static final int[][] STATE_LIST = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    public ColorStateList tintList;
    public boolean useMaterialThemeColors;

    public void setUseMaterialThemeColors(boolean z) {
        this.useMaterialThemeColors = z;
        ka.c(this, z ? getMaterialThemeColorsTintList() : null);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached, so later theme changes do not rebuild it.
        if (this.tintList == null) {
            int colorActivated = mA.q(R.attr.colorControlActivated, this);
            int colorOnSurface = mA.q(R.attr.colorOnSurface, this);
            int colorSurface = mA.q(R.attr.colorSurface, this);
            int[] iArr = new int[4];
            iArr[0] = mA.D(1.0f, colorSurface, colorActivated);
            iArr[1] = mA.D(0.54f, colorSurface, colorOnSurface);
            iArr[2] = mA.D(0.38f, colorSurface, colorOnSurface);
            iArr[3] = mA.D(0.38f, colorSurface, colorOnSurface);
            this.tintList = new ColorStateList(STATE_LIST, iArr);
        }
        return this.tintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies only when no tint is set, so a tint set by other code is kept.
        if (this.useMaterialThemeColors && ka.a(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public MaterialThemeTintedView(Context context, AttributeSet set) {
        super(context, set);
    }
}
