package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network that is not rebuilt here: like DisabledAdNetwork it is disabled and
 * unavailable everywhere, so it places no ad.
 */
public class AdNetworkSix extends FallbackNetwork {
  @Override
  protected final boolean isEnabled(){return false;}

  @Override
  protected final boolean isAvailableForView(Activity ac,View v){return false;}

  @Override
  protected final int getAdViewId(){return 0;}

  @Override
  public final boolean isAvailable(Activity a){return false;}

  @Override
  public final boolean showInGroup(Activity a,final ViewGroup vg,final AdSlot adSlot){return false;}

  @Override
  protected final int getPriority(){return 0;}
}
