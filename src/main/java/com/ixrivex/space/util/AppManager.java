package com.ixrivex.space.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Stack of the open activities; BaseActivity adds itself on create and removes itself on destroy.
 */
public class AppManager {
    public static Stack<Activity> activityStack = new Stack<>();
    private static final AppManager instance = new AppManager();

    private AppManager() {
    }

    public static AppManager M() {
        return instance;
    }

    public void addActivity(Activity activity) {
        synchronized (activityStack) {
            activityStack.remove(activity);
            activityStack.add(activity);
        }
    }

    /**
     * The activity on top of the stack, or null when none is open.
     */
    public Activity currentActivity() {
        synchronized (activityStack) {
            return activityStack.isEmpty() ? null : activityStack.lastElement();
        }
    }

    /**
     * Removes the activity from the stack and finishes it unless it is already finishing.
     */
    public void finishActivity(Activity activity) {
        if (activity == null) return;
        synchronized (activityStack) {
            activityStack.remove(activity);
        }
        // An activity destroyed for a configuration change (recreate) shares its token with the
        // new instance, so finishing it would close the new one.
        if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
            activity.finish();
        }
    }

    private void finishAllActivity() {
        List<Activity> all;
        synchronized (activityStack) {
            all = new ArrayList<>(activityStack);
            activityStack.clear();
        }
        for (Activity activity : all) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes every open activity and ends the process, so the splash screen does not start the
     * main screen again.
     */
    public void AppExit(Context context) {
        finishAllActivity();
        Process.killProcess(Process.myPid());
    }

    /**
     * Starts the launcher activity in a new, cleared task, finishes every open activity and ends
     * the process: the system starts the app afresh, so the servers bind their new ports.
     */
    public void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            // no launcher entry known: restart from the bottom activity of the stack
            synchronized (activityStack) {
                if (activityStack.isEmpty()) return;
                intent = new Intent(context, activityStack.firstElement().getClass());
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        finishAllActivity();
        Process.killProcess(Process.myPid());
    }
}
