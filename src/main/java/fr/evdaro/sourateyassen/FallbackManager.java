/*
 * Holds one static slot for each of fourteen ad networks and passes activity start, stop and
 * destroy events to each slot that is set, in a fixed order from the primary to the fourteenth. As
 * a FallbackListener it keeps a fallback index that resetFallbackIndex sets to zero and
 * getNextFallbackNetwork advances. A network chosen as the next fallback gets this manager as its
 * listener and is marked as a fallback. It is then asked about the view found under its ad view
 * id. All fields are static, so every instance shares the same networks and index.
 */
package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackListener {
  
  // Always false
  private static final boolean debugLogging=false;
  // Always false
  private static final boolean verboseLogging=false;
  
  private static int stateC = -1;
  private static int stateD = -1;
  private static int stateE = -1;
  private static int stateF = -1;
  private static int stateG = -1;
  private static int stateH = 0;
  private static int stateI = -1;
  private static int stateJ = -1;
  private static int stateK = -1;
  private static int stateL = -1;
  private static int stateM = -1;
  private static int stateN = -1;
  private static int stateO = -1;
  private static int stateP = -1;
  private static int stateQ = -1;
  private static int stateR = -1;
  private static int stateS = -1;
  private static int stateT = -1;
  private static int stateU = -1;
  private static int stateV = -1;
  private static int stateW = -1;
  private static int unusedSlot = -1;
  private static int stateY = -1;
  private static int stateZ = -1;
  private static int stateAA = -1;
  private static int stateBB = -1;
  private static int stateCC = -1;
  private static int stateDD = -1;
  
  /**
   * Network fields start null; the dispatch methods skip any slot that is still null and never
   * create one.
   */
  private static DisabledAdNetworkFive tenthNetwork;
  private static AdNetworkEight eleventhNetwork;
  private static DisabledAdNetworkThree twelfthNetwork;
  private static DisabledAdNetworkTwo thirteenthNetwork;
  private static AdNetworkNine fourteenthNetwork;
  /**
   * Created on demand in getNextFallbackNetwork and then reused.
   */
  private static LeadBoltNetwork sixthNetwork;
  private static AdNetworkSeven ninthNetwork;
  private static DisabledAdNetworkFour eighthNetwork;
  private static AdNetworkSix seventhNetwork;
  private static AdNetworkFour fifthNetwork;
  private static DisabledAdNetwork fourthNetwork;
  private static AdNetworkThree thirdNetwork;
  private static AdNetworkTwo secondNetwork;
  /**
   * Static, so it is shared by all instances: it is reset to 0, then raised by one on each
   * getNextFallbackNetwork call that has a view, so 0 becomes 1 and then 2.
   */
  private static int currentFallbackIndex=0;
  /**
   * Both branches give 9: max(0,9) while debugLogging is false and max(1,9) if it were true, so 9
   * is the highest index tried.
   */
  private final static int maxFallbackIndex=Math.max(debugLogging?0x1:0,9);
  private static AdNetworkOne primaryNetwork;
  private static boolean fallbackEnabled=false;

  static void noOp(){}

  /**
   * Calls onActivityStart on each network that is set, primary first and fourteenth last, skipping
   * null slots.
   */
  static void dispatchActivityStart(Activity activity){
    if(primaryNetwork!=null){
      primaryNetwork.onActivityStart(activity);
    }
    if(secondNetwork!=null){
      secondNetwork.onActivityStart(activity);
    }
    if(thirdNetwork!=null){
      thirdNetwork.onActivityStart(activity);
    }
    if(fourthNetwork!=null){
      fourthNetwork.onActivityStart(activity);
    }
    if(fifthNetwork!=null){
      fifthNetwork.onActivityStart(activity);
    }
    if(sixthNetwork!=null){
      sixthNetwork.onActivityStart(activity);
    }
    if(seventhNetwork!=null){
      seventhNetwork.onActivityStart(activity);
    }
    if(eighthNetwork!=null){
      eighthNetwork.onActivityStart(activity);
    }
    if(ninthNetwork!=null){
      ninthNetwork.onActivityStart(activity);
    }
    if(tenthNetwork!=null){
      tenthNetwork.onActivityStart(activity);
    }
    if(eleventhNetwork!=null){
      eleventhNetwork.onActivityStart(activity);
    }
    if(twelfthNetwork!=null){
      twelfthNetwork.onActivityStart(activity);
    }
    if(thirteenthNetwork!=null){
      thirteenthNetwork.onActivityStart(activity);
    }
    if(fourteenthNetwork!=null){
      fourteenthNetwork.onActivityStart(activity);
    }
  }

  static void dispatchFallbackListener(){
    if(primaryNetwork!=null){
      AdNetworkOne first=primaryNetwork;
    }
    if(secondNetwork!=null){
      AdNetworkTwo second=secondNetwork;
    }
    if(thirdNetwork!=null){
      AdNetworkThree third=thirdNetwork;
    }
    if(fourthNetwork!=null){
      DisabledAdNetwork fourth=fourthNetwork;
    }
    if(fifthNetwork!=null){
      AdNetworkFour fifth=fifthNetwork;
    }
    if(sixthNetwork!=null){
      LeadBoltNetwork sixth=sixthNetwork;
    }
    if(seventhNetwork!=null){
      AdNetworkSix seventh=seventhNetwork;
    }
    if(eighthNetwork!=null){
      DisabledAdNetworkFour eighth=eighthNetwork;
    }
    if(ninthNetwork!=null){
      AdNetworkSeven ninth=ninthNetwork;
    }
    if(tenthNetwork!=null){
      DisabledAdNetworkFive tenth=tenthNetwork;
    }
    if(eleventhNetwork!=null){
      AdNetworkEight eleventh=eleventhNetwork;
    }
    if(twelfthNetwork!=null){
      DisabledAdNetworkThree twelfth=twelfthNetwork;
    }
    if(thirteenthNetwork!=null){
      DisabledAdNetworkTwo thirteenth=thirteenthNetwork;
    }
    if(fourteenthNetwork!=null){
      AdNetworkNine fourteenth=fourteenthNetwork;
    }
  }

  /**
   * Same fixed order and null skipping as dispatchActivityStart, but it calls onActivityStop.
   */
  static void dispatchActivityStop(Activity activity){
    if(primaryNetwork!=null){
      primaryNetwork.onActivityStop(activity);
    }
    if(secondNetwork!=null){
      secondNetwork.onActivityStop(activity);
    }
    if(thirdNetwork!=null){
      thirdNetwork.onActivityStop(activity);
    }
    if(fourthNetwork!=null){
      fourthNetwork.onActivityStop(activity);
    }
    if(fifthNetwork!=null){
      fifthNetwork.onActivityStop(activity);
    }
    if(sixthNetwork!=null){
      sixthNetwork.onActivityStop(activity);
    }
    if(seventhNetwork!=null){
      seventhNetwork.onActivityStop(activity);
    }
    if(eighthNetwork!=null){
      eighthNetwork.onActivityStop(activity);
    }
    if(ninthNetwork!=null){
      ninthNetwork.onActivityStop(activity);
    }
    if(tenthNetwork!=null){
      tenthNetwork.onActivityStop(activity);
    }
    if(eleventhNetwork!=null){
      eleventhNetwork.onActivityStop(activity);
    }
    if(twelfthNetwork!=null){
      twelfthNetwork.onActivityStop(activity);
    }
    if(thirteenthNetwork!=null){
      thirteenthNetwork.onActivityStop(activity);
    }
    if(fourteenthNetwork!=null){
      fourteenthNetwork.onActivityStop(activity);
    }
  }

  static void validateNetworksQuietly(){
    if(primaryNetwork!=null){
      AdNetworkOne first=primaryNetwork;
    }
    if(secondNetwork!=null){
      AdNetworkTwo second=secondNetwork;
    }
    if(thirdNetwork!=null){
      AdNetworkThree third=thirdNetwork;
    }
    if(fourthNetwork!=null){
      DisabledAdNetwork fourth=fourthNetwork;
    }
    if(fifthNetwork!=null){
      AdNetworkFour fifth=fifthNetwork;
    }
    if(sixthNetwork!=null){
      LeadBoltNetwork sixth=sixthNetwork;
    }
    if(seventhNetwork!=null){
      AdNetworkSix seventh=seventhNetwork;
    }
    if(eighthNetwork!=null){
      DisabledAdNetworkFour eighth=eighthNetwork;
    }
    if(ninthNetwork!=null){
      AdNetworkSeven ninth=ninthNetwork;
    }
    if(tenthNetwork!=null){
      DisabledAdNetworkFive tenth=tenthNetwork;
    }
    if(eleventhNetwork!=null){
      AdNetworkEight eleventh=eleventhNetwork;
    }
    if(twelfthNetwork!=null){
      DisabledAdNetworkThree twelfth=twelfthNetwork;
    }
    if(thirteenthNetwork!=null){
      DisabledAdNetworkTwo thirteenth=thirteenthNetwork;
    }
    if(fourteenthNetwork!=null){
      AdNetworkNine fourteenth=fourteenthNetwork;
    }
  }

  /**
   * Same fixed order and null skipping as dispatchActivityStart, but it calls onActivityDestroy.
   */
  static void dispatchActivityDestroy(Activity activity){
    if(primaryNetwork!=null){
      primaryNetwork.onActivityDestroy(activity);
    }
    if(secondNetwork!=null){
      secondNetwork.onActivityDestroy(activity);
    }
    if(thirdNetwork!=null){
      thirdNetwork.onActivityDestroy(activity);
    }
    if(fourthNetwork!=null){
      fourthNetwork.onActivityDestroy(activity);
    }
    if(fifthNetwork!=null){
      fifthNetwork.onActivityDestroy(activity);
    }
    if(sixthNetwork!=null){
      sixthNetwork.onActivityDestroy(activity);
    }
    if(seventhNetwork!=null){
      seventhNetwork.onActivityDestroy(activity);
    }
    if(eighthNetwork!=null){
      eighthNetwork.onActivityDestroy(activity);
    }
    if(ninthNetwork!=null){
      ninthNetwork.onActivityDestroy(activity);
    }
    if(tenthNetwork!=null){
      tenthNetwork.onActivityDestroy(activity);
    }
    if(eleventhNetwork!=null){
      eleventhNetwork.onActivityDestroy(activity);
    }
    if(twelfthNetwork!=null){
      twelfthNetwork.onActivityDestroy(activity);
    }
    if(thirteenthNetwork!=null){
      thirteenthNetwork.onActivityDestroy(activity);
    }
    if(fourteenthNetwork!=null){
      fourteenthNetwork.onActivityDestroy(activity);
    }
  }

  /**
   * Sets the index back to 0, so the next search starts again at index 1.
   */
  @Override
  public final void resetFallbackIndex(){
    currentFallbackIndex = 0;
  }

  @Override
  public final void getNextFallbackNetwork(Activity activity,View adView){
    FallbackNetwork network;

    // With a null adView the method does nothing, and the index is not advanced.
    if(adView!=null){
      // The advanced index is stored before the search, so the next call starts one step further
      // even when no network is found.
      int index=currentFallbackIndex+1;
      currentFallbackIndex=index;
      // The loop walks the index upward and stops with null once it passes maxFallbackIndex; from
      // index 1 it runs through 9, reaches 10 and ends.
      for(;;){
        if(index>maxFallbackIndex){
          network=null;
          break;
        }
        else{
          // Because debugLogging is the constant false, this test never passes, so with the values
          // shown the loop always ends with network null.
          if(debugLogging && index == 0xffffffff){
            // LeadBolt network
            if(sixthNetwork == null){
              sixthNetwork=new LeadBoltNetwork();
            }
            network=sixthNetwork;
            break;
          }
        }
        index=index+1;
      }
      // The listener and the fallback flag are set before the view search, so they remain set even
      // when no matching view is found.
      if(network!=null){
        network.listener=this;
        network.isFallback=true;
      }
      if(network!=null){
        // The network's ad view id is passed to the view search; the network is asked about the
        // view only when one is found.
        View nextAdView=ViewFinder.findView(adView,network.getAdViewId());
        // If no view carries the network's id, the network is not asked about availability.
        if(nextAdView!=null){
          network.isAvailableForView(activity,nextAdView);
          return;
        }
      }
      return;
    }
  }
}
