/*
 * Keeps a process-wide registry of live activities, at most one per class name, plus a separately
 * tracked resumed activity. Callers register activities with addCurrentActivity and report the
 * resumed one with setCurrentResumedActivity. getCurrentActivity prefers that resumed instance and
 * otherwise falls back to the most recently added entry. Lookups first prune finishing or
 * destroyed activities, so the list may hold dead entries between calls. roomDestroy and the
 * finishAll methods tear activities down from a copy of the list, keeping MainActivity where
 * asked, and cloud game screens close through their own exit method.
 */
package com.briteto.roamtool.manager;

import android.app.Activity;
import android.util.Log;

import com.briteto.roamtool.rt.CloudGameActivity;
import com.briteto.roamtool.rt.CloudGameConfig;
import com.briteto.roamtool.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtActivityManager {
    private static final String TAG = "RtActivityManager";
    /**
     * volatile so the double-checked locking in get never hands out a partly constructed instance.
     */
    private static volatile RtActivityManager sInstance;

    /**
     * A copy-on-write list lets the for-each loops remove elements mid-iteration without
     * ConcurrentModificationException, because each loop walks a snapshot.
     */
    private final List<Activity> activityList = new CopyOnWriteArrayList<>();
    /**
     * removeCurrentActivity does not clear this, so it can point at a finished activity;
     * getCurrentActivity rechecks its state before returning it.
     */
    private volatile Activity currentResumedActivity;

    private RtActivityManager() {

    }

    public static RtActivityManager get() {
        if (sInstance == null) {
            synchronized (RtActivityManager.class) {
                if (sInstance == null) {
                    sInstance = new RtActivityManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Replaces any earlier instance of the same class, matched by class name, and appends the new
     * one at the end. For example, list [Main, Game] plus a new Game instance gives [Main, Game'],
     * which makes the new one the fallback for getCurrentActivity.
     */
    public void addCurrentActivity(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "添加Activity失败：实例为空或已销毁");
            return;
        }
        for (Activity act : activityList) {
            if (act.getClass().getName().equals(activity.getClass().getName())) {
                activityList.remove(act);
                break;
            }
        }
        activityList.add(activity);
        Log.d(TAG, "添加Activity：" + activity.getClass().getSimpleName() + "，当前列表大小：" + activityList.size());
    }

    /**
     * Matches by class name rather than identity, so passing an old instance removes whichever
     * instance of that class is registered. It then prunes dead entries.
     */
    public void removeCurrentActivity(Activity activity) {
        if (activity == null || activityList.isEmpty()) {
            return;
        }
        for (Activity act : activityList) {
            if (act.getClass().getName().equals(activity.getClass().getName())) {
                activityList.remove(act);
                Log.d(TAG, "移除Activity：" + activity.getClass().getSimpleName() + "，当前列表大小：" + activityList.size());
                break;
            }
        }
        cleanInvalidActivities();
    }

    /**
     * Resolution order: the tracked resumed activity if still alive, else the last list entry
     * after pruning, else null.
     */
    public Activity getCurrentActivity() {
        if (currentResumedActivity != null && !currentResumedActivity.isFinishing() && !currentResumedActivity.isDestroyed()) {
            return currentResumedActivity;
        }
        cleanInvalidActivities();
        if (!activityList.isEmpty()) {
            Activity act = activityList.get(activityList.size() - 1);
            if (!act.isFinishing() && !act.isDestroyed()) {
                return act;
            }
        }
        Log.w(TAG, "未找到活跃的Activity，列表为空或所有实例已销毁");
        return null;
    }

    /**
     * A null or dying activity is ignored, and the previous value is kept.
     */
    public void setCurrentResumedActivity(Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            this.currentResumedActivity = activity;
            Log.d(TAG, "当前活跃Activity更新为：" + activity.getClass().getSimpleName());
        }
    }

    /**
     * Compares exact class names, so an instance of a subclass does not count as a match for its
     * parent class.
     */
    public boolean isContainActivity(Class<?> cls) {
        if (cls == null) {
            return false;
        }
        cleanInvalidActivities();
        for (Activity act : activityList) {
            if (cls.getName().equals(act.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first registered instance whose class name equals cls exactly, or null if none
     * does.
     */
    public Activity getAppointActivity(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        cleanInvalidActivities();
        for (Activity act : activityList) {
            if (cls.getName().equals(act.getClass().getName())) {
                return act;
            }
        }
        return null;
    }

    /**
     * Acts only when roomId is the current room. The id is zeroed first, so a second call with the
     * same id does nothing. It iterates a copy because removeCurrentActivity changes the list.
     */
    public void roomDestroy(int roomId) {
        if (roomId == CloudGameConfig.gamePara.room_id) {
            CloudGameConfig.gamePara.room_id = 0;
            cleanInvalidActivities();
            if (!activityList.isEmpty()) {
                List<Activity> tempList = new ArrayList<>(activityList);
                for (Activity act : tempList) {
                    if (!(act instanceof MainActivity)) {
                        if (act instanceof CloudGameActivity) {
                            CloudGameActivity cloudGameActivity = (CloudGameActivity) act;
                            // Cloud game activities are not removed from the list here; they are
                            // pruned later once they are finishing or destroyed.
                            cloudGameActivity.exitGame("房间销毁退出");
                        } else {
                            if (!act.isFinishing()) {
                                act.finish();
                            }
                            removeCurrentActivity(act);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects dead entries first and removes them in one removeAll call, so the copy-on-write
     * list is rewritten once rather than once per entry.
     */
    private void cleanInvalidActivities() {
        if (activityList.isEmpty()) {
            return;
        }
        List<Activity> invalidActivities = new ArrayList<>();
        for (Activity act : activityList) {
            if (act == null || act.isFinishing() || act.isDestroyed()) {
                invalidActivities.add(act);
            }
        }
        if (!invalidActivities.isEmpty()) {
            activityList.removeAll(invalidActivities);
            Log.d(TAG, "清理无效Activity数量：" + invalidActivities.size() + "，清理后列表大小：" + activityList.size());
            invalidActivities.clear();
        }
    }

    public void finishAllActivitiesExceptMain() {
        cleanInvalidActivities();
        List<Activity> tempList = new ArrayList<>(activityList);
        for (Activity act : tempList) {
            // instanceof keeps MainActivity and any subclass of it. Entries already finishing are
            // skipped, though pruning has just dropped those anyway.
            if (!(act instanceof MainActivity) && !act.isFinishing()) {
                act.finish();
                removeCurrentActivity(act);
            }
        }
    }

    public void finishAllActivities() {
        cleanInvalidActivities();
        List<Activity> tempList = new ArrayList<>(activityList);
        for (Activity act : tempList) {
            if (!act.isFinishing()) {
                act.finish();
                removeCurrentActivity(act);
            }
        }
    }

    /**
     * Counts only after pruning, so finishing or destroyed activities are excluded.
     */
    public int getActivityCount() {
        cleanInvalidActivities();
        return activityList.size();
    }
}
