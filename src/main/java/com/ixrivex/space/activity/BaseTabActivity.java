/*
 * Abstract base for TabActivity screens. onCreate applies the title, full-screen and orientation
 * choices, sets the subclass layout, optionally subscribes to EventBus and adds the activity to
 * AppManager, then calls setView and setData in that order. onDestroy unregisters from EventBus
 * and passes the activity to AppManager.finishActivity. onResume writes a marker through
 * SaveAPPData when none is stored yet. When this is the only activity in AppManager's stack,
 * releasing the back key asks for a second press within two seconds before calling AppExit. The
 * remaining members are helpers for navigation, a reused Toast, keyboard control and click
 * limiting.
 */
package com.ixrivex.space.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixrivex.space.MyApplication;
import com.ixrivex.space.config.SaveAPPData;
import com.ixrivex.space.util.AppManager;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>功   能：Activity基类</p>
 */
public abstract class BaseTabActivity extends TabActivity implements View.OnClickListener {

    /**
     * Simple name of the runtime subclass, not of this base class.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * 全局上下文
     */
    public Context context;
    /**
     * 全局Toast
     */
    private static Toast toast;
    private boolean isShowTitle = true;

    private boolean isShowStatusBar = true;

    /**
     * When true, onCreate requests portrait; when false, it requests landscape. Neither value
     * leaves the orientation free.
     */
    private boolean isAllowScreenRotate = true;
    /**
     * EventBus注册
     */
    private EventBus eventBus;
    private MyApplication myApplication;
    /**
     * Time of the last back press that showed the exit prompt. Starting at 0 makes the first press
     * always prompt.
     */
    long firstTime = 0;

    /**
     * Order: title feature, layout, EventBus registration, AppManager stack, window flags,
     * orientation, then setView and setData. The three is* flags must be set before onCreate runs
     * to have any effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before the content is set.
        if (!isShowTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(setLayout());
        // Set before setView and setData, which may reach it through showToast.
        this.context = this;
        if (isRegisterEventBus()) {
            // Registration happens before setView and setData, so subscriptions are active while
            // they run.
            EventBusUtil.register(this);
        }
        myApplication = (MyApplication) getApplication();
        // onKeyUp later reads AppManager.activityStack to decide whether this is the last screen.
        AppManager.M().addActivity(this);
        if (!isShowStatusBar) {
            //设置全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!isAllowScreenRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // setView runs before setData, so subclasses can bind views first and fill them
        // afterwards.
        setView();
        setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //第一条判断程序是否第一次运行
        SharedPreferences sp = getSharedPreferences(SaveAPPData.UPDATE_APP_IS_SHOW, Context.MODE_PRIVATE);
        // The flag is read from the preferences file named by SaveAPPData.UPDATE_APP_IS_SHOW. A
        // missing or empty value counts as a first run and causes a value to be written, so later
        // resumes skip the write.
        String is_DialogShow = sp.getString(SaveAPPData.DIALOG_APP_IS_SHOW, null);
        if (TextUtils.isEmpty(is_DialogShow)) {
            new SaveAPPData();
            SaveAPPData.SaveUpdateDialogIsShow(this, "111");
        }
    }

    /**
     * 设置当前布局
     *
     * @return
     */
    protected abstract int setLayout();

    /**
     * 初始化触摸事件
     */
    protected abstract void setView();

    /**
     * 初始化初始数数据据
     */
    protected abstract void setData();

    /**
     * 获取View
     *
     * @param viewId
     * @param <T>
     * @return
     */
    protected <T extends View> T fvbi(int viewId) {
        // Unchecked cast: T comes from the call site, and a mismatched type throws
        // ClassCastException at the assignment. Returns null before setContentView or for an id
        // that is not in the layout.
        return (T) findViewById(viewId);
    }

    /**
     * 跳转到指定Activity
     *
     * @param mContext
     * @param targetActivityClass
     */
    protected void toClass(Context mContext, Class<? extends BaseActivity> targetActivityClass) {
        // A null bundle means the intent carries no extras.
        toClass(mContext, targetActivityClass, null);
    }

    /**
     * 跳转到指定Activity并携带参数
     *
     * @param mContext            上下文
     * @param targetActivityClass 目标Activity
     * @param data                数据包
     */
    protected void toClass(Context mContext, Class<? extends BaseActivity> targetActivityClass, Bundle data) {
        Intent intent = new Intent(mContext, targetActivityClass);
        if (data != null) {
            intent.putExtras(data);
        }
        // Started from this activity; the mContext argument is used only to build the intent.
        startActivity(intent);
    }

    /**
     * 跳转到指定Activity并携带参数并能够获取其回传的数据
     *
     * @param mContext            上下文
     * @param targetActivityClass 目标Activity
     * @param data                数据包
     * @param requestCode         请求码
     */
    protected void toClass(Context mContext, Class<? extends BaseActivity> targetActivityClass, Bundle data, int requestCode) {
        Intent intent = new Intent(mContext, targetActivityClass);
        intent.putExtras(data);
        // The result returns to this activity's onActivityResult with requestCode.
        startActivityForResult(intent, requestCode);
    }

    /**
     * 子类若是没有覆盖此方法，则默认不注册
     *
     * @return 默认不订阅EventBus
     */
    protected boolean isRegisterEventBus() {
        // Subclasses return true to subscribe. onDestroy calls this again, so it must answer the
        // same both times.
        return false;
    }

    /**
     * 接受到EventBus数据
     *
     * @param event
     */
    protected void receiveEvent(Event event) {

    }

    /**
     * 接受到EventBus粘性数据
     *
     * @param event
     */
    protected void receiveStickyEvent(Event event) {

    }

    /**
     * EventBus数据接收触发
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        if (event != null) {
            // Null events are skipped; the subscriber runs on the main thread.
            receiveEvent(event);
        }
    }

    /**
     * EventBus粘性数据接收触发
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStickyEventBusCome(Event event) {
        // EventBus also delivers ordinary posts to sticky subscribers, so any non-null Event
        // reaches this method. A single post therefore calls both receiveEvent and
        // receiveStickyEvent.
        if (event != null) {
            receiveStickyEvent(event);
        }
    }

    /**
     * 当前activity生命周期结束，自动处理EventBus注销
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegisterEventBus()) {
            EventBusUtil.unregister(this);
        }
        // Pairs with addActivity in onCreate and runs after the EventBus unregistration.
        AppManager.M().finishActivity(this);
    }

    /**************************************************************日志输出*/
    protected void $Log(String message) {
    }
    /***************************************************************End*/


    /*******************************************************View点击事件*/

    private long lastClick = 0;

    /**
     * 防止View点击频繁
     *
     * @return
     */
    private boolean fastClick() {
        // A call is accepted only when more than 1000 ms have passed since the last accepted one.
        // Example: accepted at 2000, a call at 3000 returns false, and one at 3001 returns true
        // and moves lastClick to 3001.
        if (System.currentTimeMillis() - lastClick <= 1000) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    /***************************************************************End*/

    /*************************************************************轻提示Toast*/

    /**
     * 普通提示消息
     *
     * @param message
     */
    public void showToast(final String message) {
        try {
            // The Toast is static, so all instances of this class share one, built with the first
            // caller's context. Later calls only replace its text, so a new message supersedes the
            // one on screen.
            if (toast == null) {

                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            // Activity.runOnUiThread runs the Runnable at once when already on the UI thread and
            // posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A thread without a Looper cannot make a toast: it is made on the UI thread instead.
            runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }
    }
    /***************************************************************End*/

    /**************************************************************软键盘操作*/

    /**
     * 隐藏输入法键盘
     */
    public void hideSoftInput() {
        // Does nothing when no view in this activity has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * 显示输入法键盘
     */
    public void showSoftInput() {
        // Shows the keyboard for the focused view, and does nothing without focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null)
            imm.showSoftInput(getCurrentFocus(), 0);
    }
    /***************************************************************End*/


    /**
     * 防重复点击
     */
    public abstract class OnSingleClickListener implements View.OnClickListener {

        /**
         * 最短点击相隔时间
         */
        private static final int MIN_CLICK_DELAY_TIME = 1000;

        /**
         * 上一次点击时间戳
         */
        private long lastClickTime;

        @Override
        public void onClick(final View view) {
            long currentTime = System.currentTimeMillis();
            // lastClickTime starts at 0, so the first click passes. After that a click needs at
            // least 1000 ms since the last accepted one. Example: clicks at 3000, 3500 and 4000
            // fire at 3000 and 4000 only.
            if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onSingleClick(view);
            }
        }

        /**
         * 单击事件
         *
         * @param view
         */
        public abstract void onSingleClick(View view);
    }

    /**
     * 多重点击事件
     */
    public abstract class OnMultiClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Every click is forwarded with no time limit.
            onMultiClick(v);
        }

        /**
         * 多重点击事件
         *
         * @param v
         */
        public abstract void onMultiClick(View v);
    }


    public void setAllowScreenRotate(boolean allowScreenRotate) {
        // Read only in onCreate: true keeps portrait, false switches to landscape.
        this.isAllowScreenRotate = allowScreenRotate;
    }

    public void setShowTitle(boolean showTitle) {
        // false makes onCreate request FEATURE_NO_TITLE.
        this.isShowTitle = showTitle;
    }

    public void setShowStatusBar(boolean isShowStatus) {
        // false makes onCreate add FLAG_FULLSCREEN.
        this.isShowStatusBar = isShowStatus;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key asks for confirmation only when AppManager tracks exactly one
                // activity. With a null stack or any other size, it gets the default handling.
                if (AppManager.activityStack == null || AppManager.activityStack.size() != 1)
                    return super.onKeyUp(keyCode, event);
                // A press more than 2000 ms after the last prompt shows the prompt again and
                // consumes the key. Example: with a prompt at 10000, a press at 11500 exits, while
                // one at 12500 prompts again.
                if ((System.currentTimeMillis() - firstTime) > 2000) {
                    Toast.makeText(AppManager.M().currentActivity(), "再按一次退出app", Toast.LENGTH_SHORT).show();
                    firstTime = System.currentTimeMillis();
                    return true;
                }
                // A second press within 2000 ms calls AppExit, then falls through to the default
                // handling below.
                AppManager.M().AppExit(getApplicationContext());
        }
        return super.onKeyUp(keyCode, event);
    }
}
