/*
 * Starts a screen either from a ready Intent or from a class name under the app's package. Each
 * launch calls ActivityLifecycleHelper.prepare before ActivityLifecycleHelper.launch, passing the
 * activity and an ActivityIntentWrapper around the intent. When the named class is not an
 * Activity, it is instantiated instead and its runIntent methods are called with the activity.
 */
package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility for launching activities
 */
public final class ActivityLauncher {

    /**
     * The caller's intent is passed on unchanged, and unlike the by-name path no flags are added.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        ActivityLifecycleHelper.prepare();
        ActivityLifecycleHelper.launch(activity, new ActivityIntentWrapper(activity, intent));
    }

    public static void launchActivityByName(Activity activity, String name, String callerTag) {
        // The name is relative to the package: package a.b with name Settings gives a.b.Settings.
        String className = activity.getPackageName() + "." + name;
        try {
            Class launchedClass = Class.forName(className);
            if (Activity.class.isAssignableFrom(launchedClass)) {
               Intent activityIntent = new Intent(activity, launchedClass);
               // With CLEAR_TOP, if the target already runs in the task, the activities above it
               // are closed instead of a second copy being stacked.
               activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               ActivityLifecycleHelper.prepare();
               ActivityLifecycleHelper.launch(activity, new ActivityIntentWrapper(activity, activityIntent));
            } else {
                // This needs an accessible no-argument constructor; otherwise the exception is
                // caught below and nothing runs.
                Object instance = launchedClass.newInstance();
                // Each declared method named runIntent is invoked with the activity as its only
                // argument, overloads included.
                for (Method method : launchedClass.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, activity);
                        } catch (InvocationTargetException e) {
                            // An exception thrown inside runIntent arrives wrapped; it is printed
                            // and the loop goes on.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
                String message = "Unknown class '" +
                    className +
                    "' for '" +
                    callerTag +
                    "' activity.";
                System.err.println(message);
        } catch (InstantiationException dummy) {
        } catch (IllegalAccessException dummy) {
        }
    }
}
