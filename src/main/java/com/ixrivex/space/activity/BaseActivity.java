/*
 * Abstract base activity that a screen extends by supplying a layout id, a view-setup hook and a
 * data-setup hook. onCreate runs in a fixed order: it sets the default HTTPS socket factory, sets
 * the content view, registers with EventBus and AppManager, applies orientation and status-bar
 * styling, then calls setView and setData last. Teardown in onDestroy undoes the EventBus
 * registration and hands the activity to AppManager. One static Toast is shared by every instance.
 * Beyond the lifecycle, it offers navigation, keyboard, click-throttling, back-to-exit and JSON
 * string helpers.
 */
package com.ixrivex.space.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and implementing View.OnClickListener without defining onClick, so each
 * concrete subclass must provide onClick as well as the three abstract hooks.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Uses the runtime subclass's simple name, so each screen gets its own tag without declaring
     * one.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Extras of the launching intent, captured in onCreate; null when the intent carried none.
     */
    private Bundle bundle;

    /**
     * Set to this in onCreate before the styling code runs, because isLightColor and showToast
     * read it; it is null until then.
     */
    public Context context;
    private MyApplication myApplication;

    /**
     * The three flags are read only inside onCreate, so their setters have an effect only if
     * called before this class's onCreate reaches the checks, e.g. in a subclass onCreate ahead of
     * super.onCreate.
     */
    private boolean isShowTitle = true;
    private boolean isShowStatusBar = true;
    private boolean isAllowScreenRotate = true;

    /**
     * Resource id handed straight to setContentView.
     */
    protected abstract int setLayout();

    /**
     * Called after the content view and window styling are in place, so findViewById works here;
     * setData runs right after it.
     */
    protected abstract void setView();

    protected abstract void setData();
    /**
     * 是否状态栏是否有背景，默认true(图片或者颜色可以作为背景)
     *
     * @return
     */
    protected boolean isStatusBarHasBg()
    {
        return true;
    }
    /**
     * 是否隐藏导航栏，默认true
     *
     * @return
     */
    protected boolean isHideNavigation()
    {
        return true;
    }
    /**
     * Resolves the colour resource to ARGB and compares its relative luminance with 0.5; white
     * (1.0) gives true, black (0.0) gives false.
     */
    public boolean isLightColor(Context context, @ColorRes int id) {
        return ColorUtils.calculateLuminance(
                ContextCompat.getColor(context, id)) >= 0.5;
    }
    /**
     * 是否允许注册EventBus
     *
     * @return
     */
    protected boolean isRegisterEventBus() {
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default SSL socket factory for HttpsURLConnection on every
        // activity creation, not just the first.
        handleSSLHandshake();
        // A window feature must be requested before the content is set.
        if (!isShowTitle)requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setLayout's id must be valid here; setView and setData both depend on this content.
        setContentView(setLayout());
        context = this;
        bundle = getIntent().getExtras();
        // The same hook decides unregistration in onDestroy, so an override must return the same
        // value at both times.
        if (isRegisterEventBus())
            EventBusUtil.register(this);
        // The cast requires the manifest's application class to be MyApplication; any other class
        // throws ClassCastException here.
        myApplication = (MyApplication) getApplication();
        // The stack maintained through AppManager is what onKeyUp checks to decide whether this is
        // the last screen.
        AppManager.M().addActivity(this);

        if (!isShowStatusBar)getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Either branch fixes the orientation: a false flag requests landscape, a true flag
        // portrait.
        if (!isAllowScreenRotate)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // When true, content is drawn behind a transparent status bar; otherwise the bar gets a
        // solid R.color.write background.
        if (isStatusBarHasBg()) {
            View mDecorView = getWindow().getDecorView();
                if (isHideNavigation()){
                    mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }else mDecorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                getWindow().setStatusBarColor(Color.TRANSPARENT);

                Window window = getWindow();

                // Reads back the flags just applied, so toggling only the light-status-bar bit
                // keeps the fullscreen and navigation bits.
                int uiVisibility = window.getDecorView().getSystemUiVisibility();
                // A colour with luminance of at least 0.5 sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                // which makes the system draw dark status-bar icons.
                if (isLightColor(context, R.color.write)){
                    // 修改深色模式
                    uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    // 修改浅色模式
                    uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(uiVisibility);
        } else {
                Window window = getWindow();
                // setStatusBarColor takes effect only once the window draws system bar
                // backgrounds, so this flag must come first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // 设置状态栏颜色
                window.setStatusBarColor(getResources().getColor(R.color.write));
                int uiVisibility = window.getDecorView().getSystemUiVisibility();

                if (isLightColor(context, R.color.write)){
                    // 修改深色模式
                    uiVisibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    // 修改浅色模式
                    uiVisibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                window.getDecorView().setSystemUiVisibility(uiVisibility);
        }

        setView();
        setData();
    }

    /**
     * 使用系统默认的证书校验及主机名校验
     */
    public void handleSSLHandshake() {
        try {
            // Passing null key and trust managers makes init use the platform defaults; any
            // exception is swallowed, leaving the previous default factory in place.
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegisterEventBus())
            EventBusUtil.unregister(this);
        // Runs on every destroy, including configuration changes, so AppManager sees each instance
        // leave.
        AppManager.M().finishActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the stored dialog flag, which reads null if nothing was saved under that key.
        Log.i("sdfjskfsjfsf", "打开标志数据" + getSharedPreferences(
                SaveAPPData.UPDATE_APP_IS_SHOW, Context.MODE_PRIVATE).getString(SaveAPPData.DIALOG_APP_IS_SHOW, null)
                + "结尾数据");
        new SaveAPPData();
        // Writes the fixed value on every resume, regardless of what was stored before.
        SaveAPPData.SaveUpdateDialogIsShow(this, "111");
    }

    /**
     * The return type is inferred from the assignment target; a mismatched view type fails with
     * ClassCastException at the caller.
     */
    protected <T extends View> T fvbi(int id) {
        return findViewById(id);
    }

    protected void toClass(Context context, Class<? extends BaseActivity> claz) {
        toClass(context, claz, null);
    }

    /**
     * A null bundle starts the target with no extras rather than an empty Bundle.
     */
    protected void toClass(Context context, Class<? extends BaseActivity> claz, Bundle bundle) {
        Intent intent = new Intent(context, claz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void toClass(Context context, Class<? extends BaseAppCompatActivity> claz,
                           Bundle bundle, int firstEnterAnim, int secondEnterAnim) {
        Intent intent = new Intent(context, claz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }


    /**
     * The result comes back through this activity's onActivityResult with the same requestCode.
     */
    protected void toClass(Context context, Class<? extends BaseActivity> claz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, claz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Runs on the main thread; null events are dropped before the receiveEvent hook.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        if (event != null)
            receiveEvent(event);
    }

    /**
     * Because both handlers take Event, an ordinary post reaches both hooks; sticky also delivers
     * the latest sticky Event as soon as registration happens.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEventBusCome(Event event) {
        if (event != null)
            receiveStickyEvent(event);
    }

    /**
     * Empty by default; a subclass overrides it and must also return true from isRegisterEventBus
     * to receive anything.
     */
    protected void receiveEvent(Event event) {

    }

    protected void receiveStickyEvent(Event event) {

    }

    /**
     * Static, so one Toast is shared by all instances; it is built with the first caller's context
     * and later calls only change its text.
     */
    private static Toast toast;

    /**
     * Reuses the shared Toast so a new message replaces the one on screen, and posts show to the
     * UI thread so callers may be on any thread.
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
     * Needs a focused view for its window token; does nothing when no view has focus.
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
     * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
     * always show it.
     */
    long firstTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only acts when AppManager's stack holds exactly one activity. Pressing at t=10000 shows
        // the prompt and consumes the key; a second press at t=11500 (1500 ≤ 2000 ms) calls
        // AppExit and then falls through to super.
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
     * Timestamp of the last click accepted by fastClick.
     */
    private long lastClick = 0L;



    /**
     * Inner, non-static class, so it holds this activity; each listener instance keeps its own
     * timer. Clicks at 5000 and 5600 ms fire once; a third at 6000 fires, since 1000 ≥ 1000.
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
     * Forwards every click without throttling.
     */
    public abstract class OnMultiClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onMultiClick(v);
        }

        public abstract void onMultiClick(View v);
    }

    /**
     * Accepts a click only if more than 1000 ms passed since the last accepted one; exactly 1000
     * ms is rejected here, unlike OnSingleClickListener.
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
        // Returns {code, msg, data}. All three are assigned only after every read succeeds, so any
        // JSONException yields an array of three nulls. Example:
        // {"code":200,"msg":"ok","data":{"a":1}} gives ["200","ok","{\"a\":1}"].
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
        // The character class also removes asterisks, and whitespace inside values goes too. For
        // each :" it scans forward; a quote not followed by , or } becomes a space, and the first
        // quote followed by , or } ends the value. The spaces are then stripped, so {"k":"a"b"}
        // becomes {"k":"ab"}.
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

        // Same scan without whitespace removal; each inner quote of a value is replaced by the
        // character with code 8221 instead of being deleted, so {"k":"a"b"} keeps its length.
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
     * Returns "" rather than null for null input. It first deletes all whitespace, then turns each
     * =" into =', then rewrites a quote followed by zero or more NUL characters and > as >'; e.g.
     * x = "y" becomes x='y" after the first two steps.
     */
    public String replaceBlank(String src){
        String dest = "";
        if(src != null){
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            Matcher matcher = pattern.matcher(src);
            dest = matcher.replaceAll("");
            dest = dest.replace("=\"","='");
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
        // Any successful lookup counts as installed; NameNotFoundException and any other runtime
        // failure from the lookup give false.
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
