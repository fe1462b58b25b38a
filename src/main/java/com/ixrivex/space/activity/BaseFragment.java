/*
 * Abstract base for the app's fragments. It inflates the layout a subclass names, calls initView
 * once the view exists, and calls initData once the host activity is created, after forcing
 * portrait and optionally registering with EventBus. Events arrive on the main thread through two
 * subscriber methods that hand non-null events to overridable hooks, and onDestroy unregisters
 * when the subclass opted in. The other members are shared helpers for starting BaseActivity
 * screens, showing one reused Toast, toggling the soft keyboard and limiting how often clicks are
 * handled.
 */
package com.ixrivex.space.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixrivex.space.MyApplication;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusUtil;
import com.lzy.okgo.utils.HttpUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply setLayout, initView and initData, and must implement onClick, because the
 * class declares View.OnClickListener without implementing it.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * 全局上下文
     */
    protected Context mContext;
    /**
     * 当前Fragment渲染的视图View
     **/
    private View view;
    /**
     * 全局Toast
     */
    private static Toast toast;
    /**
     * EventBus注册
     */
    private EventBus eventBus;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept from attach onward, so it is set before onCreateView and every later callback.
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the result is kept in view, which getView returns.
        view = inflater.inflate(setLayout(), null);
        return view;
    }

    @Override
    public View getView() {
        // Returns the view stored by onCreateView, so it is null until that call has run.
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after inflation, so initView can use fvbi.
        initView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every fragment on this base pins its host activity to portrait.
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The isRegistered check on the default bus skips registration when this fragment is
        // already subscribed, since EventBus refuses to register the same subscriber twice.
        if (isRegisterEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBusUtil.register(this);
        }
        myApplication = (MyApplication) getActivity().getApplication();

        // initData runs last, after the orientation request, the EventBus registration and the
        // application lookup.
        initData();
    }

    /**
     * 设置当前布局
     *
     * @return
     */
    protected abstract int setLayout();

    /**
     * 初始化View控件
     */
    protected abstract void initView();

    /**
     * 获取View
     *
     * @param viewId
     * @param <T>
     * @return
     */
    protected <T extends View> T fvbi(int viewId) {
        // Unchecked cast: T comes from the call site, and a mismatched type throws
        // ClassCastException at the assignment. Needs onCreateView to have run, because getView()
        // is dereferenced.
        return (T) getView().findViewById(viewId);
    }

    /**
     * 初始化相关数据
     */
    protected abstract void initData();

    /**
     * 跳转到指定Activity
     * @param mContext
     * @param targetActivityClass
     */
    protected void toClass(Context mContext, Class<? extends BaseActivity> targetActivityClass) {
        // Passes a null bundle, so the intent carries no extras.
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
        // Started through the given context, not through the fragment.
        mContext.startActivity(intent);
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
        // Started from the host activity, so the result comes back to that activity's
        // onActivityResult with this requestCode rather than to the fragment.
        getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * 是否注册EventBus
     *
     * @return
     */
    protected boolean isRegisterEventBus() {
        // Subclasses return true to subscribe. onDestroy calls this again, so it must give the
        // same answer both times.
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
            // Null events are dropped before the hook; the subscriber runs on the main thread.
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
        // A sticky subscriber also gets every ordinary post; only the stored sticky Event counts.
        if (event != null && event == EventBus.getDefault().getStickyEvent(Event.class)) {
            receiveStickyEvent(event);
        }
    }

    /**
     * 当前fragment生命周期结束，自动处理EventBus注销
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRegisterEventBus()) {
            // Unregisters only when the subclass opted in, pairing with the registration in
            // onActivityCreated.
            EventBusUtil.unregister(this);
        }
    }

    /**************************************************************日志输出*/
    protected void $Log(String message) {
    }
    /***************************************************************End*/

    /**************************************************************软键盘操作*/

    /**
     * 隐藏输入法键盘
     */
    public void hideSoftInput() {
        // Does nothing when no view in the activity has focus. Requires the fragment to be
        // attached, because getActivity() is used without a check.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null && imm != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * 显示输入法键盘
     */
    public void showSoftInput() {
        // Shows the keyboard for whichever view has focus, under the same attached-and-focused
        // conditions as hideSoftInput.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null && imm != null)
            imm.showSoftInput(getActivity().getCurrentFocus(), 0);
    }
    /***************************************************************End*/

    private long lastClick = 0;

    /**
     * 防止View点击频繁
     *
     * @return
     */
    private boolean fastClick() {
        // A call is accepted only when more than 1000 ms have passed since the last accepted one,
        // and only an accepted call moves lastClick. Example: accepted at 5000, a call at 5800
        // returns false, and one at 6001 returns true and sets lastClick to 6001.
        if (System.currentTimeMillis() - lastClick <= 1000) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    /*************************************************************轻提示Toast*/

    /**
     * 普通提示消息
     *
     * @param message
     */
    public void showToast(final String message) {
        try {
            // The Toast is static, so every fragment of this class shares one instance, built with
            // the first caller's activity. Later calls only swap its text, so a new message
            // replaces the one showing instead of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            // The show call itself is handed to HttpUtils.runOnUiThread, so it happens on the UI
            // thread even when showToast is called from another thread once the Toast exists.
            HttpUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A thread without a Looper cannot make a toast: it is made on the UI thread instead,
            // and not at all once the fragment has no activity.
            final Activity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }
    }
    /***************************************************************End*/

    /**************************************************************防重复点击*/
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
        public void onClick(final View v) {
            long currentTime = System.currentTimeMillis();
            // Each listener instance keeps its own timestamp, starting at 0, so its first click
            // always passes. Later clicks pass once 1000 ms or more have gone by. Example: clicks
            // at 5000, 5999 and 6000 run onSingleClick at 5000 and 6000 only.
            if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onSingleClick(v);
            }
        }

        /**
         * 单击事件
         *
         * @param v
         */
        public abstract void onSingleClick(View v);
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
    /***************************************************************End*/

    private MyApplication myApplication;

}
