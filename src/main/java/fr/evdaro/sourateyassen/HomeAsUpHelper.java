/*
 * Decides whether an activity uses the Home/Up button; the first call's arguments fix the answer,
 * and later calls ignore their own arguments.
 */
package fr.evdaro.sourateyassen;

import android.app.Activity;

/**
 * Class for determining, once, whether to use the Home/Up button.
 * 
 */
public final class HomeAsUpHelper {

    private boolean homeAsUpResult;
    private boolean homeAsUpChecked;

    public final boolean shouldUseHomeAsUp(Activity activity, String viewMode) {
        if (!homeAsUpChecked) {
            // Only a "none" view mode with no parent activity name gives false; a null viewMode is
            // not equal to "none", so it gives true.
            homeAsUpResult = !"none".equals(viewMode)
                    || ActionBarHelper.getParentActivityName(activity) != null;
            homeAsUpChecked = true;
        }
        return homeAsUpResult;
    }

}
