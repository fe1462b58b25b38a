package com.ixrivex.space.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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
        if (!activity.isFinishing()) {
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

    public void AppExit(Context context) {
        finishAllActivity();
    }

    /**
     * Starts the launcher activity in a new, cleared task and finishes every open activity.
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
    }
}
