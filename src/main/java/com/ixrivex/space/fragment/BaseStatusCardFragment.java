/*
 * Runs a status card for the local play servers. Each switch writes its state to the DPlayUser
 * record with id 1 and, for HTTP and HTTPS, starts or shuts down the matching server, with a
 * permission window shown first when UserPermissions.IP reports a first install. initView finds
 * the views and attaches listeners. initData then sets texts and switch states from the record and
 * starts two self-restarting background threads: one refreshes the address card every second, the
 * other refreshes the online-user count every 300 ms. Port and password editors are opened with
 * request codes 1, 6 and 2, and receiveEvent refreshes the card when an SW_REFRESH event carries
 * one of those codes.
 */
package com.ixrivex.space.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.ixrivex.space.HttpPlayHandler;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.BaseActivity;
import com.ixrivex.space.activity.BaseFragment;
import com.ixrivex.space.activity.EditPasswordActivity;
import com.ixrivex.space.activity.EditPortActivity;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.tmp.DHostname;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.permisson.PermissionWin;
import com.ixrivex.space.permisson.SysPermissions;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.service.SM;
import com.ixrivex.space.service.UploadProcess;
import com.ixrivex.space.util.AppManager;
import com.ixrivex.space.util.HotspotUtils;
import com.ixrivex.space.util.ToastManager;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.eventbus.EventBusUtil;
import com.ixrivex.space.view.ShowQcodeDialog;
import com.ixrivex.space.view.TipsBottomSheet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BaseStatusCardFragment extends BaseFragment {

    private ImageView iv_qcode, iv_qcode2;
    private TextView tv_wifi_name, tv_wifi_addr, tv_wifi_addr2;
    private TextView tv_port, tv_onlineusers, tv_password, tv_share;
    private LinearLayout llt_http, llt_https, llt_port, llt_password, llt_defaulttab, llt_set_https;
    private TextView tv_defaulttab;
    private TextView tv_copy_wifi, tv_copy_wifi2;
    private TextView tv_httpsPort;
    private Switch sw_httpEnable, sw_httpsEnable, sw_shareEnable, sw_needlogin;
    private TextView tv_mgr_files_pem, tv_test_all_file_pem;
    /**
     * Loaded once in initView. Every switch listener and the default-tab picker write through this
     * same instance, and both timer threads read it for ports and enable flags.
     */
    private DPlayUser playUser;
    /**
     * Reassigned on every pass of loopCheckNetHost, so it holds only the newest thread of the
     * chain.
     */
    private Thread loopTimer;
    private Thread refreshTimer;
    private MyActivity activity;
    /**
     * Together with fragmentUid, this is the address that receiveEvent compares against incoming
     * FragmentTab_MY events.
     */
    private int position = 0;
    private long fragmentUid = 1000;

    /**
     * Reached only through newInstance, which is how a caller gives the card its event address.
     */
    private BaseStatusCardFragment(long fragmentUid, int position) {
        this.fragmentUid = fragmentUid;
        this.position = position;
    }

    /**
     * Leaves position at 0 and fragmentUid at 1000, so an instance built this way reacts only to
     * events addressed to that pair.
     */
    public BaseStatusCardFragment() {
    }

    public static BaseStatusCardFragment newInstance(long fragmentUid, int position) {
        return new BaseStatusCardFragment(fragmentUid, position);
    }

    @Override
    protected int setLayout() {
        return R.layout.fragment_basestatus;
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void initView() {
        // All later reads and writes in this class go through this record, so it must exist before
        // any listener fires.
        playUser = DPlayUser.data(1L);
        // The cast requires the host to be a MyActivity; any other host throws ClassCastException
        // here.
        activity = (MyActivity) getActivity();
        tv_wifi_name = getView().findViewById(R.id.tv_wifi_name);
        tv_wifi_name.setOnClickListener(this);
        tv_wifi_addr = getView().findViewById(R.id.tv_wifi_addr);
        tv_wifi_addr2 = getView().findViewById(R.id.tv_wifi_addr2);

        tv_copy_wifi = getView().findViewById(R.id.tv_copy_wifi);
        tv_copy_wifi2 = getView().findViewById(R.id.tv_copy_wifi2);
        tv_copy_wifi.setOnClickListener(this);
        tv_copy_wifi2.setOnClickListener(this);

        iv_qcode = getView().findViewById(R.id.iv_qcode);
        iv_qcode.setOnClickListener(this);
        iv_qcode2 = getView().findViewById(R.id.iv_qcode2);
        iv_qcode2.setOnClickListener(this);

        tv_test_all_file_pem = getView().findViewById(R.id.tv_test_all_file_pem);
        tv_test_all_file_pem.setOnClickListener(this);
        tv_test_all_file_pem.setVisibility(View.GONE);

        tv_mgr_files_pem = getView().findViewById(R.id.tv_mgr_files_pem);
        tv_mgr_files_pem.setOnClickListener(this);

        tv_onlineusers = getView().findViewById(R.id.tv_onlineusers);

        llt_http = getView().findViewById(R.id.llt_http);
        llt_https = getView().findViewById(R.id.llt_https);

        llt_port = getView().findViewById(R.id.llt_port);
        llt_password = getView().findViewById(R.id.llt_password);
        llt_defaulttab = getView().findViewById(R.id.llt_defaulttab);
        llt_set_https = getView().findViewById(R.id.llt_set_https);
        llt_port.setOnClickListener(this);
        llt_password.setOnClickListener(this);
        llt_defaulttab.setOnClickListener(this);
        llt_set_https.setOnClickListener(this);

        tv_port = getView().findViewById(R.id.tv_port);
        tv_password = getView().findViewById(R.id.tv_password);
        tv_defaulttab = getView().findViewById(R.id.tv_defaulttab);
        tv_httpsPort = getView().findViewById(R.id.tv_httpsPort);
        tv_share = getView().findViewById(R.id.tv_share);

        sw_httpEnable = getView().findViewById(R.id.sw_httpEnable);
        // The listener runs both for user taps and for setChecked calls that change the state,
        // including those made in initData. Calling setChecked with the value the switch already
        // has does not run it again.
        sw_httpEnable.setOnCheckedChangeListener((compoundButton, b) -> {

            Runnable setOpenRunnable = () -> {
                tv_port.setText(playUser.getPort() + "");
                sw_httpEnable.setChecked(true);
                playUser.setEnable(true);
                // The server receives the configured port, the handler class and sendMessTo1001 as
                // its upload-progress callback.
                SM.playSM.getHttpServer().start(playUser.getPort(), HttpPlayHandler.class, this::sendMessTo1001);
            };

            Runnable setCloseRunnable = () -> {
                tv_port.setText(getString(R.string.closed));
                sw_httpEnable.setChecked(false);
                playUser.setEnable(false);
                SM.playSM.getHttpServer().shutdown();
            };

            if (b) {
                // On first install the permission window decides the outcome. apply opens the
                // server. reject unchecks the switch, which runs this listener again with b false
                // and so performs the close path.
                if (UserPermissions.IP.isFirstInstall(getContext())) {
                    PermissionWin.openGetIP((BaseActivity) getActivity(), new PermissionWin.Callback() {
                        @Override
                        public void apply() {
                            setOpenRunnable.run();
                        }

                        @Override
                        public void reject() {
                            setCloseRunnable.run();
                        }
                    });
                } else {
                    setOpenRunnable.run();
                }
            } else {
                setCloseRunnable.run();
            }
        });

        sw_httpsEnable = getView().findViewById(R.id.sw_httpsEnable);
        // Mirrors the HTTP switch but uses the HTTPS port, the HTTPS flag and the HTTPS server.
        sw_httpsEnable.setOnCheckedChangeListener((compoundButton, b) -> {
            Runnable setOpenRunnable = () -> {
                tv_httpsPort.setText(playUser.getHttpsPort() + "");
                sw_httpsEnable.setChecked(true);
                playUser.setHttpsEnable(true);
                SM.playSM.getHttpsServer().start(playUser.getHttpsPort(), HttpPlayHandler.class, this::sendMessTo1001);
            };

            Runnable setCloseRunnable = () -> {
                tv_httpsPort.setText(getString(R.string.closed));
                sw_httpsEnable.setChecked(false);
                playUser.setHttpsEnable(false);
                SM.playSM.getHttpsServer().shutdown();
            };

            if (b) {
                if (UserPermissions.IP.isFirstInstall(getContext())) {
                    PermissionWin.openGetIP((BaseActivity) getActivity(), new PermissionWin.Callback() {
                        @Override
                        public void apply() {
                            setOpenRunnable.run();
                        }

                        @Override
                        public void reject() {
                            setCloseRunnable.run();
                        }
                    });
                } else {
                    setOpenRunnable.run();
                }
            } else {
                setCloseRunnable.run();
            }

            // Runs after every HTTPS toggle, whichever branch was taken, so the all-files
            // permission row matches the current grant.
            checkMgrAllFilesPemStatus();
        });

        sw_needlogin = getView().findViewById(R.id.sw_needlogin);
        // Turning login on shows the stored password. Turning it off shows the closed label.
        sw_needlogin.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                tv_password.setText(playUser.getPassword());
            } else {
                tv_password.setText(getString(R.string.closed));
            }
            playUser.setNeedlogin(b);
            // Resetting lastLogin to 0 on every change to the login flag makes any stored login
            // time start over. For example, switching login off and on again leaves lastLogin at
            // 0.
            playUser.setLastLogin(0L);
        });

        sw_shareEnable = getView().findViewById(R.id.sw_shareEnable);
        // Only flips the share flag and its label; no server is started or stopped here.
        sw_shareEnable.setOnCheckedChangeListener((compoundButton, b) -> {
            Runnable setOpen = () -> {
                tv_share.setText(getString(R.string.opened));
                sw_shareEnable.setChecked(true);
                playUser.setEnableShare(true);
            };

            Runnable setClosed = () -> {
                tv_share.setText(getString(R.string.closed));
                sw_shareEnable.setChecked(false);
                playUser.setEnableShare(false);
            };

            if (b) {
                if (UserPermissions.IP.isFirstInstall(getContext())) {
                    PermissionWin.openGetIP((BaseActivity) getActivity(), new PermissionWin.Callback() {
                        @Override
                        public void apply() {
                            setOpen.run();
                        }

                        @Override
                        public void reject() {
                            setClosed.run();
                        }
                    });
                } else {
                    setOpen.run();
                }
            } else {
                setClosed.run();
            }

            checkMgrAllFilesPemStatus();
        });

    }


    /**
     * Can be called off the main thread by a server. The static UploadProcess.uploadProcess is set
     * on the calling thread, while the event is built and sent on the main looper.
     */
    private void sendMessTo1001(UploadProcess uploadProcess) {
        UploadProcess.uploadProcess = uploadProcess;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Addressed to fragmentUid 1001 and position 1 with the UPLOAD_PROCESS id. This
            // class's receiveEvent does not act on UPLOAD_PROCESS, so only an instance with that
            // address that handles the id would use it.
            Event event = new Event(EventBusCode.EventCode.FragmentTab_MY, 1001L, 1, EventBusCode.EventID.UPLOAD_PROCESS);
            event.setMsg(uploadProcess);
            EventBusUtil.sendEvent(event);
        });
    }

    @Override
    protected void initData() {
        // Starts the 300 ms online-user chain before the labels and switches below are set.
        refreshData();
        tv_port.setText(playUser.getPort() + "");
        // If the stored login flag differs from the switch's current state, setChecked also runs
        // the listener, which writes the flag back and resets lastLogin to 0.
        if (playUser.getNeedlogin()) {
            tv_password.setText(playUser.getPassword());
            sw_needlogin.setChecked(true);
        } else {
            tv_password.setText(getString(R.string.closed));
            sw_needlogin.setChecked(false);
        }

        // If the saved flag is true and the switch was unchecked, setChecked(true) runs the
        // listener's open path. The HTTP server therefore starts here, possibly after the IP
        // permission window.
        if (playUser.getEnable()) {
            tv_port.setText(playUser.getPort() + "");
            sw_httpEnable.setChecked(true);
        } else {
            tv_port.setText(getString(R.string.closed));
            sw_httpEnable.setChecked(false);
        }

        // Same mechanism as the HTTP block, so a saved true flag starts the HTTPS server on
        // display.
        if (playUser.getHttpsEnable()) {
            tv_httpsPort.setText(playUser.getHttpsPort() + "");
            sw_httpsEnable.setChecked(true);
        } else {
            tv_httpsPort.setText(getString(R.string.closed));
            sw_httpsEnable.setChecked(false);
        }

        if (playUser.getEnableShare()) {
            tv_share.setText(getString(R.string.opened));
            sw_shareEnable.setChecked(true);
        } else {
            tv_share.setText(getString(R.string.closed));
            sw_shareEnable.setChecked(false);
        }

        // getDefaultTab is used directly as an array index, so the stored value must lie within
        // RM.tabs or this throws.
        tv_defaulttab.setText(RM.tabs[playUser.getDefaultTab()]);
        // Starts the one-second address-refresh chain; until its first pass posts, both address
        // labels keep their layout text.
        loopCheckNetHost();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Stays empty for every case except the QR and copy branches, which fill it from an
        // address label.
        String copyAddr = "";
        switch (id) {

            case R.id.llt_defaulttab:
                showDefaultTab(activity);
                break;
            case R.id.llt_password:
                Intent passwordIntent = new Intent(activity, EditPasswordActivity.class);
                // Request code 2 matches the requestCode 2 branch in receiveEvent, which re-reads
                // the login flag and password.
                activity.startActivityForResult(passwordIntent, 2);
                break;
            case R.id.llt_port:
                Intent portIntent = new Intent(activity, EditPortActivity.class);
                // The type extra tells EditPortActivity which port it edits: 1 for HTTP, here
                // paired with request code 1.
                portIntent.putExtra("type", 1);
                activity.startActivityForResult(portIntent, 1);
                break;
            case R.id.llt_set_https:
                Intent httpsPortIntent = new Intent(activity, EditPortActivity.class);
                // Type 2 with request code 6 is the HTTPS port; receiveEvent treats requestCode 6
                // as an HTTPS port change.
                httpsPortIntent.putExtra("type", 2);
                activity.startActivityForResult(httpsPortIntent, 6);
                break;
            case R.id.iv_qcode:
            case R.id.iv_qcode2:
                // The shared case picks the label by view id. An empty label, for example before
                // the first network pass has written an address, shows no dialog.
                if (id == R.id.iv_qcode) {
                    copyAddr = tv_wifi_addr.getText().toString();
                }
                if (id == R.id.iv_qcode2) {
                    copyAddr = tv_wifi_addr2.getText().toString();
                }
                if (!copyAddr.isEmpty()) {
                    ShowQcodeDialog showQcodeDialog = new ShowQcodeDialog(activity);
                    showQcodeDialog.showLinkCode(copyAddr);
                    showQcodeDialog.show();
                }
                break;
            case R.id.tv_copy_wifi:
            case R.id.tv_copy_wifi2:
                if (id == R.id.tv_copy_wifi) {
                    copyAddr = tv_wifi_addr.getText().toString();
                }
                if (id == R.id.tv_copy_wifi2) {
                    copyAddr = tv_wifi_addr2.getText().toString();
                }

                if (!copyAddr.isEmpty()) {
                    // Copy uses the same label selection as the QR case; a null clipboard service
                    // gives a toast instead of copying.
                    ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb != null) {
                        ClipData clipData = ClipData.newPlainText("copy_addr", copyAddr);
                        cmb.setPrimaryClip(clipData);
                        ToastManager.showShortToast(requireContext(), getString(R.string.hadcopyed));
                    } else {
                        ToastManager.showShortToast(requireContext(), getString(R.string.askcopyedlimited));
                    }
                }
                break;
            case R.id.iv_setting:
                startActivity(new Intent(mContext, SetupActivity.class));
                break;
            case R.id.tv_mgr_files_pem:
                // Uses the same check as checkMgrAllFilesPemStatus, but asks AppManager's current
                // activity rather than this fragment's host.
                if (!SysPermissions.hasMgrAllFiles(AppManager.M().currentActivity())) {
                    PermissionWin.openMgrFilesPerm((BaseActivity) getActivity());
                } else {
                    Toast.makeText(activity, getString(R.string.hadgetmgrfilesperm), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_test_all_file_pem:
                // Opens the system page for this package's all-files access, passing a package URI
                // built from the host's package name.
                Intent testIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                testIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                startActivity(testIntent);
                break;
            case R.id.tv_wifi_name:
                // Fine location is checked with ContextCompat, so the request window opens
                // whenever it is not granted. Otherwise a toast reports that it is already held.
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    // 授权
                    PermissionWin.openWifiLocation((BaseActivity) getActivity());
                } else {
                    Toast.makeText(mContext, getString(R.string.hadgetlocaionperm), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grant can change in system settings while the fragment is away, so visibility of the
        // permission row is re-evaluated on each resume.
        checkMgrAllFilesPemStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isAlive checks skip threads that have already finished their pass; interrupting a
        // live thread during its sleep ends that chain.
        if (loopTimer != null && loopTimer.isAlive()) {
            loopTimer.interrupt();
        }
        if (refreshTimer != null && refreshTimer.isAlive()) {
            refreshTimer.interrupt();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);

        int code = event.getCode();
        long curFragmentUid = event.getFragmentUid();

        if (code == EventBusCode.EventCode.FragmentTab_MY) {
            Log.d("receiveEvent", "pos:" + position + ", fragmentUid:" + fragmentUid);
            // Both the position and the uid must match. For example, a card made with
            // newInstance(1000, 0) ignores the upload event sent with uid 1001 and position 1.
            if (event.getPosition() == position && curFragmentUid == fragmentUid) {
                if (event.getEventID() == EventBusCode.EventID.WIFI_STATUS && isWifiConnected(activity)) {
                    onWifiConnected(1);
                }

                if (event.getEventID() == EventBusCode.EventID.SW_REFRESH) {
                    // For SW_REFRESH the message must be a Map with an integer under requestCode;
                    // a missing key makes the int unboxing throw NullPointerException.
                    Map<String, Object> map = (Map<String, Object>) event.getMsg();
                    int requestCode = (int) map.get("requestCode");
                    boolean needRestart = false;
                    // Only the label is updated here. A running server keeps its old port, which
                    // is why a port change sets needRestart.
                    if (requestCode == 1) {
                        tv_port.setText(playUser.getPort() + "");
                        needRestart = true;
                    }

                    if (requestCode == 6) {
                        tv_httpsPort.setText(playUser.getHttpsPort() + "");
                        needRestart = true;
                    }

                    if (needRestart) {
                        // Confirming the sheet shuts down both servers before AppManager restarts
                        // the app, so after the restart the servers start on the new ports.
                        TipsBottomSheet sheet = new TipsBottomSheet(() -> {
                            SM.playSM.getHttpServer().shutdown();
                            SM.playSM.getHttpsServer().shutdown();
                            AppManager.M().restartApp(activity);
                        });
                        sheet.show(activity.getSupportFragmentManager(), getString(R.string.changeporttips), getString(R.string.closerestart));
                    }

                    // Refreshes the password label and the login switch; setChecked runs the login
                    // listener only if the state changed.
                    if (requestCode == 2) {
                        if (playUser.getNeedlogin()) {
                            tv_password.setText(playUser.getPassword());
                            sw_needlogin.setChecked(true);
                        } else {
                            tv_password.setText(getString(R.string.closed));
                            sw_needlogin.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    private void checkMgrAllFilesPemStatus() {
        // Shows the request row while all-files access is missing and hides it once granted.
        if (!SysPermissions.hasMgrAllFiles(AppManager.M().currentActivity())) {
            tv_mgr_files_pem.setVisibility(View.VISIBLE);
        } else {
            tv_mgr_files_pem.setVisibility(View.GONE);
        }
    }


    /**
     * Returns true only when an active network exists and its type is TYPE_WIFI. No active network
     * returns false, and so does any other network type.
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }


    private void onWifiConnected(int resp) {
    }

    private void loopCheckNetHost() {
        // Each pass sleeps one second, posts one UI update and then calls itself, which starts a
        // new thread and stores it in loopTimer. onDestroyView can therefore only interrupt
        // whichever thread is current at that moment; an interrupt during the sleep ends the loop.
        loopTimer = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // The UI work is posted to the main looper; the isAdded and getActivity guard drops
            // the pass if the fragment has been detached before the post runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                // 确保Fragment已经添加到activity
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // Each HTTP and HTTPS address row is visible only while its server flag is set on
                // the record.
                llt_http.setVisibility(playUser.getEnable() ? View.VISIBLE : View.GONE);
                llt_https.setVisibility(playUser.getHttpsEnable() ? View.VISIBLE : View.GONE);
                List<String> wiFiIPAddress;
                // With the hotspot enabled, the address comes from the hotspot interface;
                // otherwise it comes from the Wi-Fi connection. In both lists, index 0 is shown as
                // the network name and index 1 as the IP.
                if (HotspotUtils.isWifiHotspotEnabled(activity)) {
                    wiFiIPAddress = HotspotUtils.getHotspotIpAddress(activity);
                } else {
                    wiFiIPAddress = UserModel.getWiFiIPAddress(activity);
                }
                if (wiFiIPAddress != null) {
                    tv_wifi_name.setText(wiFiIPAddress.get(0));
                    tv_wifi_name.setTextColor(getResources().getColor(R.color.main_color));
                    tv_wifi_addr.setText("http://" + wiFiIPAddress.get(1) + ":" + playUser.getPort());
                    tv_wifi_addr2.setText("https://" + wiFiIPAddress.get(1) + ":" + playUser.getHttpsPort());

                    // The name is lowercased before matching, so any name containing ssid in any
                    // letter case is replaced with the prompt string.
                    if (wiFiIPAddress.get(0).toLowerCase().indexOf("ssid") > -1) {
                        tv_wifi_name.setText(getString(R.string.getwifiname));
                    }
                }
            });
            // The next pass starts right after posting and does not wait for the posted UI update
            // to run.
            loopCheckNetHost();
        });
        loopTimer.start();
    }

    public void refreshData() {
        // 在这里执行需要定时执行的代码
        refreshTimer = new Thread(() -> {
            try {
                // The 300 ms sleep sets the refresh rate of the online-user count.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt(); // 重置中断状态
                return;
            }
            // The DHostname count is read on the main thread when the posted lambda runs, not when
            // it is posted.
            new Handler(Looper.getMainLooper()).post(() -> tv_onlineusers.setText(DHostname.data().size() + ""));
            // 递归调用自身以实现定时执行
            refreshData();
        });
        refreshTimer.start();
    }

    public void showDefaultTab(Context context) {
        // The picker lists RM.tabs and preselects the stored index; the callback writes the chosen
        // index options1 to both the label and the record.
        List<String> listOptions = Arrays.asList(RM.tabs);
        int selectOption = playUser.getDefaultTab();
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, (options1, option2, options3, v) -> {
            tv_defaulttab.setText(listOptions.get(options1));
            playUser.setDefaultTab(options1);
        })
                .setTitleText(getString(R.string.defaultposition))
                .setContentTextSize(18)
                .setDividerColor(0xFF888888)
                .setBgColor(0xFFFFFFFF)
                .setTitleBgColor(0xFFFFFFFF)
                .setCancelColor(color)
                .setSubmitColor(color)
                .setTextColorCenter(0xFF000000)
                .isRestoreItem(true)
                .build();
        // The list is set before the selection so that setSelectOptions has items to point at;
        // both must come before show.
        pvOptions.setPicker(listOptions);
        pvOptions.setSelectOptions(selectOption);
        pvOptions.show();
    }
}
