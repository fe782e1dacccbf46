/*
 * Hides MainActivity's splash view by setting it to GONE whenever this runnable runs.
 */
package cn.selrirex.app;

import android.view.View;

public final class HideProgressRunnable implements Runnable {
    public final MainActivity activity;

    public HideProgressRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.splash.setVisibility(View.GONE);
    }
}
