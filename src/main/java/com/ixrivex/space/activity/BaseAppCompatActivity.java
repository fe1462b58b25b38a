/*
 * Abstract base activity with the same lifecycle order as the other base class: content view,
 * EventBus and AppManager registration, orientation, status-bar styling, then setView and setData.
 * Title and fullscreen flags are applied before super.onCreate, and EventBus registration is
 * skipped when the activity is already registered. By default the status bar is drawn as a solid
 * R.color.write bar. onResume stores a dialog flag only when none is saved yet. It shares the same
 * navigation, keyboard, toast, click-throttling, back-to-exit and JSON helpers.
 */
package com.ixrivex.space.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.ixrivex.space.MyApplication;
import com.ixrivex.space.R;
import com.ixrivex.space.config.SaveAPPData;
import com.ixrivex.space.util.AppManager;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and implementing View.OnClickListener without onClick, so concrete screens must supply
 * onClick along with the three abstract hooks.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements View.OnClickListener {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Launching intent's extras, or null if there were none.
     */
    private Bundle bundle;

    /**
     * Assigned in onCreate before status-bar styling, which reads it through isLightColor.
     */
    public Context context;
    private MyApplication myApplication;

    /**
     * These flags are consulted only in onCreate; a setter must run before this class's onCreate
     * reaches the checks to matter.
     */
    private boolean isShowTitle = true;
    private boolean isShowStatusBar = true;
    private boolean isAllowScreenRotate = true;
    private boolean isNoShowStatusBar = true;

    protected abstract int setLayout();

    protected abstract void setView();

    protected abstract void setData();

    /**
     * 是否允许注册EventBus
     *
     * @return
     */
    protected boolean isRegisterEventBus() {
        // Checked in both onCreate and onDestroy, so an override should give the same answer both
        // times.
        return false;
    }

    /**
     * Luminance of the resolved colour at or above 0.5 counts as light; white gives 1.0, black
     * 0.0.
     */
    public boolean isLightColor(Context context, @ColorRes int id) {
        return ColorUtils.calculateLuminance(
                ContextCompat.getColor(context, id)) >= 0.5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        if (!isShowTitle) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!isShowStatusBar)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(setLayout());
        context = this;
        bundle = getIntent().getExtras();
        if (isRegisterEventBus()) {
            // EventBus throws when the same subscriber registers twice, so registration is skipped
            // if this instance is already registered.
            if (!EventBus.getDefault().isRegistered(BaseAppCompatActivity.this)) {
                EventBusUtil.register(this);
            }
        }
        // Requires the application class to be MyApplication, or the cast throws.
        myApplication = (MyApplication) getApplication();
        AppManager.M().addActivity(this);


        // A false flag locks landscape, a true flag locks portrait.
        if (!isAllowScreenRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Default here is false, so screens get a solid R.color.write status bar unless they
        // override isStatusBarHasBg.
        if (isStatusBarHasBg()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);

            Window window = getWindow();

            // Reads the current flags back so only the light-status-bar bit is toggled.
            int uiVisibility = window.getDecorView().getSystemUiVisibility();
            // Light colours (luminance ≥ 0.5) set the flag that makes status-bar icons dark; dark
            // colours clear it.
            if (isLightColor(context, R.color.write)) {
                // 修改深色模式
                uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // 修改浅色模式
                uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(uiVisibility);
        } else {
            Window window = getWindow();
            // Needed before setStatusBarColor for the colour to be drawn.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色
            window.setStatusBarColor(getResources().getColor(R.color.write));
            int uiVisibility = window.getDecorView().getSystemUiVisibility();

            if (isLightColor(context, R.color.write)) {
                // 修改深色模式
                uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                // 修改浅色模式
                uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(uiVisibility);
        }
        // Last, so both hooks see the final content view and window styling.
        setView();
        setData();
    }


    /**
     * Override to return true for content drawn behind a transparent status bar.
     */
    protected boolean isStatusBarHasBg() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegisterEventBus()) {
            EventBusUtil.unregister(this);
        }
        // Called on every destroy, including recreation on configuration change.
        AppManager.M().finishActivity(this);
    }

    //弹窗标志未保存时写入默认值
    @Override
    protected void onResume() {
        super.onResume();
        // An empty string counts as not saved, just like null.
        if (TextUtils.isEmpty(getSharedPreferences(
                SaveAPPData.UPDATE_APP_IS_SHOW, Context.MODE_PRIVATE).getString(SaveAPPData.DIALOG_APP_IS_SHOW, null))) {
            new SaveAPPData();
            SaveAPPData.SaveUpdateDialogIsShow(this, "111");
        }
    }

    /**
     * Generic return inferred from the caller's variable; a wrong type fails there with
     * ClassCastException.
     */
    protected <T extends View> T fvbi(int id) {
        return findViewById(id);
    }

    protected void toClass(Context context, Class<? extends BaseAppCompatActivity> claz) {
        toClass(context, claz, null);
    }

    /**
     * Extras are added only when the bundle is non-null.
     */
    protected void toClass(Context context, Class<? extends BaseAppCompatActivity> claz, Bundle bundle) {
        Intent intent = new Intent(context, claz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * The result returns to this activity's onActivityResult with the given requestCode.
     */
    protected void toClass(Context context, Class<? extends BaseAppCompatActivity> claz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, claz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Main-thread handler; null events never reach receiveEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        if (event != null)
            receiveEvent(event);
    }

    /**
     * An ordinary post reaches both handlers, since both accept Event; sticky adds delivery of the
     * latest sticky Event at registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEventBusCome(Event event) {
        if (event != null)
            receiveStickyEvent(event);
    }

    /**
     * No-op unless overridden, and only called when isRegisterEventBus returns true.
     */
    protected void receiveEvent(Event event) {

    }

    protected void receiveStickyEvent(Event event) {

    }

    /**
     * One Toast shared by every instance, built from the first caller's context and then reused
     * with setText.
     */
    private static Toast toast;

    /**
     * A new message replaces the current text instead of queueing another toast; show is posted to
     * the UI thread.
     */
    public void showToast(final String str) {
        try {
            if (toast == null) {
                toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
            } else {
                toast.setText(str);
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A thread without a Looper cannot make a toast: it is made on the UI thread instead.
            runOnUiThread(() -> Toast.makeText(context, str, Toast.LENGTH_SHORT).show());
        }
    }


    protected void $Log(String str) {
    }

    /**
     * Uses the focused view's window token; nothing happens if no view has focus.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
    }

    public void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && imm != null)
            imm.showSoftInput(getCurrentFocus(), 0); //弹出键盘
    }

    /**
     * 设置屏幕是否可以旋转
     *
     * @param allowScreenRotate
     */
    public void setAllowScreenRotate(boolean allowScreenRotate) {
        isAllowScreenRotate = allowScreenRotate;
    }

    /**
     * 设置是否显示titleBar 默认显示
     *
     * @param showTitle
     */
    public void setShowTitle(boolean showTitle) {
        isShowTitle = showTitle;
    }

    /**
     * 设置是否显示状态栏 默认显示
     *
     * @param showStatusBar
     */
    public void setShowStatusBar(boolean showStatusBar) {
        isShowStatusBar = showStatusBar;
    }

    /**
     * Initial 0 means the first back press always shows the prompt.
     */
    long firstTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Applies only to the last activity in AppManager's stack: a press more than 2000 ms after
        // the previous prompt shows the prompt and consumes the key; a press within 2000 ms calls
        // AppExit and falls through to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AppManager.activityStack != null
                && AppManager.activityStack.size() == 1) {
            if ((System.currentTimeMillis() - firstTime) > 2000) {
                Toast.makeText(AppManager.M().currentActivity(),
                        "再按一次退出app", Toast.LENGTH_SHORT).show();
                firstTime = System.currentTimeMillis();
                return true;
            } else {
                AppManager.M().AppExit(getApplicationContext());
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shared timer for fastClick only.
     */
    private long lastClick = 0L;


    /**
     * Each instance throttles separately; clicks at 0 and 999 ms after an accepted one are
     * dropped, one at 1000 ms fires.
     */
    public abstract class OnSingleClickListener implements View.OnClickListener {
        //两次延时
        private final static int MIN_CLICK_DELAY_TIME = 1000;
        private long lastClickTime;

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onSingleClick(v);
            }
        }

        public abstract void onSingleClick(View v);
    }

    /**
     * Passes every click through with no time check.
     */
    public abstract class OnMultiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onMultiClick(v);
        }

        public abstract void onMultiClick(View v);
    }

    /**
     * More than 1000 ms since the last accepted click is required; 1000 ms exactly returns false.
     */
    private boolean fastClick() {
        long time = System.currentTimeMillis();
        //1000毫秒内不能重复点击
        if (time - lastClick <= 1000) {
            return false;
        }
        lastClick = time;
        return true;
    }


    /**
     * 获取数据
     */
    public String[] getJSonDataInfo(String msg) {
        JSONObject jsonObject = null;
        String result = "";
        String code = "";
        String message = "";
        // Filled as {code, msg, data} only after all three reads succeed, so a JSONException
        // leaves all three slots null; {"code":0,"msg":"","data":"x"} gives ["0","","x"].
        String[] all = new String[3];
        try {
            jsonObject = new JSONObject(msg);
            result = jsonObject.getString("data");
            int codeInt = jsonObject.getInt("code");
            code = codeInt + "";
            message = jsonObject.getString("msg");
            all[0] = code;
            all[1] = message;
            all[2] = result;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return all;
    }

    /**
     * json 数据去掉多余的引号
     *
     * @param str
     * @return
     */
    public static String jsonStrRemoveExtraQuotationMarks(String str) {
        // Static and independent of the activity. Strips whitespace and asterisks, then inside
        // each value opened by :" turns quotes not followed by , or } into spaces and removes
        // them; {"k":"a"b"} becomes {"k":"ab"}.
        char[] array = str.replaceAll("[\\s*\t\n\r]", "").toCharArray();
        int len = array.length;
        for (int i = 0; i < len; i++) {
            if (array[i] == ':')
                if (array[i + 1] == '"') {
                    b:
                    {
                        for (int j = i + 2; j < len; j++) {
                            if (array[j] == '"') {
                                if (array[j + 1] == ',' || array[j + 1] == '}')
                                    break b;
                                else {
                                    array[j] = ' ';
                                }
                            }
                        }
                    }
                }
        }
        return new String(array).replaceAll("[\\s*\t\n\r]", "");
    }

    /**
     * json 数据中多余的引号替换为中文引号
     *
     * @param str
     * @return
     */
    public String jsonStringConvert(String str) {

        // Keeps whitespace; inner value quotes become the character with code 8221 while the
        // closing quote, the one followed by , or }, stays.
        char[] array = str.toCharArray();
        int len = array.length;
        for (int i = 0; i < len; i++) {
            //找到“：“
            if (array[i] == ':') {
                if (array[i + 1] == '"') {
                    b:
                    {
                        for (int j = i + 2; j < len; j++) {
                            if (array[j] == '"') {
                                if (array[j + 1] == ',' || array[j + 1] == '}')
                                    break b;
                                else {

                                    array[j] = 8221;
                                }
                            }
                        }
                    }
                }

            }
        }
        return new String(array);
    }


    /**
     * Null input gives "". Otherwise whitespace is removed, =" becomes =', and a quote followed by
     * optional NUL characters and > becomes >'.
     */
    public String replaceBlank(String src) {
        String dest = "";
        if (src != null) {
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            Matcher matcher = pattern.matcher(src);
            dest = matcher.replaceAll("");
            dest = dest.replace("=\"", "='");
            Pattern pattern1 = Pattern.compile("\"\0*>");
            Matcher matcher1 = pattern1.matcher(dest);
            dest = matcher1.replaceAll(">'");
        }
        return dest;
    }

    /**
     * 校验是否安装了指定的app
     *
     * @param packageName 包名
     * @return boolean 是否已安装
     */
    public boolean checkHasInstalledApp(String packageName) {
        // A successful lookup means installed; a missing package or any runtime failure during the
        // lookup returns false.
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(
                    packageName, PackageManager.GET_GIDS);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            //抛出找不到的异常，说明该程序未安装
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

}
