/*
 * FallbackNetwork that reports itself disabled and unavailable for any activity or view, refuses
 * to show in any group, and gives 0 for both its ad view id and its priority.
 */
package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class DisabledAdNetwork extends FallbackNetwork {

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final boolean isAvailableForView(Activity activity, View view) {
    return false;
  }

  @Override
  protected final int getAdViewId() {
    return 0;
  }

  @Override
  public final boolean isAvailable(Activity activity) {
    return false;
  }

  @Override
  public final boolean showInGroup(Activity activity, ViewGroup viewGroup, AdSlot adSlot) {
    return false;
  }

  @Override
  protected final int getPriority() {
    return 0;
  }
}
