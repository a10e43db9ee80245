package unnamed;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityCreationHandler extends Jg {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        wo.l("activity", activity);
        int i = XB.d;
        // Every created activity, of any class, is passed to SN.w.
        SN.w(activity);
    }
}
