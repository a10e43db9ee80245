/*
 * Lifecycle callback that acts only when an activity is created, calling
 * ReportFragment.injectIfNeededIn on it. Every other lifecycle event uses the empty base
 * implementation.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.EmptyActivityLifecycleCallbacks;
import androidx.lifecycle.ReportFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityCreationHandler extends EmptyActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Every created activity, of any class, is passed to ReportFragment.injectIfNeededIn.
        ReportFragment.injectIfNeededIn(activity);
    }
}
