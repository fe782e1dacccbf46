/*
 * Click handler that picks its action from an int given when it is built.
 */
package cn.selrirex.app;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 opens the allowed service origin in the browser; any other value, not only 1, reloads
        // the home page in the activity.
        switch (this.action) {
            case 0:
                this.activity.openExternal("https://www.service.example/");
                return;
            default:
                this.activity.loadHome();
                return;
        }
    }
}
