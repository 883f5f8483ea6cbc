/*
 * Keeps one shared list of the activities that can handle an Intent for each history file name,
 * ordered by the history of past choices. getInstance returns the cached model and queues a
 * one-time history read. setIntent fills the list from the package manager and sorts it through
 * the policy. Each choice made through chooseActivity or setDefaultActivity becomes a weighted
 * record, which trims the history, queues a save and re-sorts the list. All list and flag changes
 * there happen under the instance lock.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable
{

    private ActivityChooserModel(Context context1, String fileName)
    {
        // The history starts out pending and changed, so the first getInstance call for this file
        // queues a read; historyRead stays false until then.
        lock = new Object();
        activities = new ArrayList();
        historicalRecords = new ArrayList();
        policy = new DefaultHistoryPolicy();
        historySize = 50;
        historyPending = true;
        historyRead = false;
        historyChanged = true;
        handler = new Handler();
        context = context1.getApplicationContext();
        // A non-empty name gets the .xml suffix once, so "history" becomes "history.xml", while
        // "history.xml" and an empty or null name are kept as given.
        if(!TextUtils.isEmpty(fileName) && !fileName.endsWith(".xml"))
            historyFileName = fileName + ".xml";
        else
            historyFileName = fileName;
    }

    public static ActivityChooserModel getInstance(Context context1, String fileName)
    {
        ActivityChooserModel activitychoosermodel;
        // Models are cached by file name under STATIC_LOCK, so callers naming the same file share
        // one instance and one history.
        synchronized(STATIC_LOCK)
        {
            activitychoosermodel = (ActivityChooserModel)HISTORY_MODELS.get(fileName);
            if(activitychoosermodel == null)
            {
                activitychoosermodel = new ActivityChooserModel(context1, fileName);
                HISTORY_MODELS.put(fileName, activitychoosermodel);
            }
            // The history file is read only once per model
            synchronized(activitychoosermodel.lock)
            {
                if(activitychoosermodel.historyPending && activitychoosermodel.historyChanged)
                {
                    activitychoosermodel.historyPending = false;
                    activitychoosermodel.historyRead = true;
                    // With no file name the flags still change, so records can be added later, but
                    // no read or save task is ever queued.
                    if(!TextUtils.isEmpty(activitychoosermodel.historyFileName))
                        PERSIST_EXECUTOR.execute(new ReadHistoryTask(activitychoosermodel));
                }
            }
        }
        return activitychoosermodel;
    }

    private boolean addHistoricalRecord(HistoricalRecord historicalrecord)
    {
        boolean flag;
        synchronized(lock)
        {
            flag = historicalRecords.add(historicalrecord);
            if(flag)
            {
                historyChanged = true;
                // Trimming runs before the save is queued, so the list holds at most historySize
                // records at that point.
                trimHistory();
                synchronized(lock)
                {
                    // A record can be added only after getInstance has marked the history as read;
                    // otherwise this throws IllegalStateException.
                    if(!historyRead)
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    if(historyChanged)
                    {
                        historyChanged = false;
                        // Clearing historyChanged and setting historyPending queues one save per
                        // change; the single-thread executor runs it after any read queued
                        // earlier.
                        historyPending = true;
                        if(!TextUtils.isEmpty(historyFileName))
                            PERSIST_EXECUTOR.execute(new PersistHistoryTask(this));
                    }
                }
                sortActivities();
            }
        }
        return flag;
    }

    final void sortActivities()
    {
        synchronized(lock)
        {
            if(policy != null && !activities.isEmpty())
            {
                policy.sort(activities, Collections.unmodifiableList(historicalRecords));
                notifyChanged();
            }
        }
    }

    final void trimHistory()
    {
        List list = historicalRecords;
        // Drops the oldest records from the front: with 53 records and historySize 50, i is 3 and
        // the records at 0 to 2 go. It takes no lock itself; its caller here already holds lock.
        int i = list.size() - historySize;
        if(i > 0)
        {
            historyChanged = true;
            for(int j = 0; j < i; j++)
                list.remove(0);

        }
    }

    /**
     * Sets historyChanged without taking lock and returns true in every case.
     */
    static boolean markHistoryChanged(ActivityChooserModel activitychoosermodel)
    {
        activitychoosermodel.historyChanged = true;
        return true;
    }

    public final int getActivityCount()
    {
        synchronized(lock)
        {
            return activities.size();
        }
    }

    public final int getActivityIndex(ResolveInfo resolveinfo)
    {
        List list = activities;
        int i = list.size();
        // Matching is by reference, not equals, so only ResolveInfo objects taken from this list
        // are found; any other object gives -1.
        for(int j = 0; j < i; j++)
        {
            if(((ActivityResolveInfo)list.get(j)).resolveInfo == resolveinfo)
                return j;
        }
        return -1;
    }

    public final ResolveInfo getActivity(int i)
    {
        synchronized(lock)
        {
            return ((ActivityResolveInfo)activities.get(i)).resolveInfo;
        }
    }

    public final void setIntent(Intent intent1)
    {
        synchronized(lock)
        {
            // Passing the same Intent object again does nothing and keeps the current list and
            // order.
            if(intent != intent1)
            {
                intent = intent1;
                activities.clear();
                if(intent != null)
                {
                    List list = context.getPackageManager().queryIntentActivities(intent, 0);
                    int i = list.size();
                    for(int j = 0; j < i; j++)
                    {
                        ResolveInfo resolveinfo = (ResolveInfo)list.get(j);
                        activities.add(new ActivityResolveInfo(resolveinfo));
                    }
                    // If the query finds no activities, sortActivities returns early and observers
                    // are not notified.
                    sortActivities();
                } else
                {
                    notifyChanged();
                }
            }
        }
    }

    public final void setListener(OnChooseActivityListener onchooseactivitylistener)
    {
        listener = onchooseactivitylistener;
    }

    public final Intent chooseActivity(int i)
    {
        ActivityResolveInfo activityresolveinfo = (ActivityResolveInfo)activities.get(i);
        ComponentName componentname = new ComponentName(activityresolveinfo.resolveInfo.activityInfo.packageName, activityresolveinfo.resolveInfo.activityInfo.name);
        // The result is a copy of the current Intent made explicit for the chosen component, so
        // the stored Intent is left unchanged.
        Intent intent1 = new Intent(intent);
        intent1.setComponent(componentname);
        if(listener != null)
        {
            // A listener returning true takes over the choice: null is returned and no history
            // record is added.
            if(listener.onChooseActivity())
                return null;
        }
        addHistoricalRecord(new HistoricalRecord(componentname, System.currentTimeMillis(), 1.0F));
        return intent1;
    }

    public final ResolveInfo getDefaultActivity()
    {
        synchronized(lock)
        {
            if(!activities.isEmpty())
            {
                // Index 0 is whatever the last sort put first; an empty list gives null.
                return ((ActivityResolveInfo)activities.get(0)).resolveInfo;
            }
        }
        return null;
    }

    public final void setDefaultActivity(int i)
    {
        ActivityResolveInfo activityresolveinfo = (ActivityResolveInfo)activities.get(i);
        ActivityResolveInfo activityresolveinfo1 = (ActivityResolveInfo)activities.get(0);
        float f;
        if(activityresolveinfo1 != null)
            f = (5F + (activityresolveinfo1.weight - activityresolveinfo.weight)) * 1.0F;
        else
            f = 1.0F;
        ComponentName componentname = new ComponentName(activityresolveinfo.resolveInfo.activityInfo.packageName, activityresolveinfo.resolveInfo.activityInfo.name);
        addHistoricalRecord(new HistoricalRecord(componentname, System.currentTimeMillis(), f));
    }

    private static final Object STATIC_LOCK = new Object();
    private static final Map HISTORY_MODELS = new HashMap();
    /**
     * One background thread runs the history read and save tasks in the order they were queued.
     */
    private static final Executor PERSIST_EXECUTOR = Executors.newSingleThreadExecutor();
    static final String LOG_TAG = ActivityChooserModel.class.getSimpleName();
    final Object lock;
    private final List activities;
    final List historicalRecords;
    final Context context;
    final String historyFileName;
    private Intent intent;
    private HistoryPolicy policy;
    private int historySize;
    private OnChooseActivityListener listener;
    private boolean historyPending;
    private boolean historyRead;
    boolean historyChanged;
    final Handler handler;

}
