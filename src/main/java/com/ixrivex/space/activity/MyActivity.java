/*
 * Builds the three-tab main screen and, on the first setup in the process, starts the background
 * work. That work is a database timer, a MemoryToDatabaseTmp task, the WebSocket server, LAN
 * discovery receive and broadcast, the foreground MyService and a network callback. setData wires
 * the pager and tabs, then calls startServices. onResume makes the storage folders once all-files
 * access is granted. onActivityResult turns returns from the settings editors into refresh events
 * for the status tab.
 */
package com.ixrivex.space.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.flyco.tablayout.SlidingTabLayout;
import com.ixrivex.space.R;
import com.ixrivex.space.adapter.MyPagerAdapter;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.tmp.DHostname;
import com.ixrivex.space.fragment.BaseStatusCardFragment;
import com.ixrivex.space.fragment.TextMessageCardFragment;
import com.ixrivex.space.fragment.UploadFileCardFragment;
import com.ixrivex.space.permisson.PermissionWin;
import com.ixrivex.space.permisson.SysPermissions;
import com.ixrivex.space.service.MyService;
import com.ixrivex.space.timer.MemoryToDatabaseTmp;
import com.ixrivex.space.udpserver.UdpSendReceive;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.eventbus.EventBusUtil;
import com.ixrivex.space.websocket.WebSocketServer;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: the status, received-files and text-message tabs. It starts the parts that need a
 * current activity or run while the app is on screen, once per process.
 */
public class MyActivity extends BaseActivity {

    /**
     * Static, so a recreated or second instance of this screen does not start the servers and
     * timers twice; the shown code only ever sets it to true.
     */
    private static boolean servicesStarted = false;

    private SlidingTabLayout sliding_tag;
    private ViewPager vp;
    private ImageView iv_setting;
    private BaseStatusCardFragment statusFragment;

    @Override
    protected int setLayout() {
        return R.layout.activity_my;
    }

    @Override
    protected void setView() {
        sliding_tag = findViewById(R.id.sliding_tag);
        vp = findViewById(R.id.vp);
        iv_setting = findViewById(R.id.iv_setting);
    }

    @Override
    protected void setData() {
        // Id 1000 and position 0 match the target of the WIFI_STATUS and SW_REFRESH events sent
        // below, so those events address this card.
        statusFragment = BaseStatusCardFragment.newInstance(1000, 0);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(statusFragment);
        fragments.add(UploadFileCardFragment.newInstance(1001, 1));
        fragments.add(TextMessageCardFragment.newInstance(1002, 2));
        String[] titles = {getString(R.string.statusinfo), getString(R.string.receivefiles), getString(R.string.textmessage)};
        // The Long ids are given in the same order as the fragments and titles, one per page.
        vp.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), fragments, titles, new Long[]{1000L, 1001L, 1002L}));
        // A limit equal to the page count keeps all three fragments alive, so no tab is torn down
        // when it is off screen.
        vp.setOffscreenPageLimit(fragments.size());
        sliding_tag.setViewPager(vp);
        // The status card handles the settings button in its onClick.
        iv_setting.setOnClickListener(statusFragment);

        // When the starter passes isFirstEnter=true the Android ID prompt is shown; either answer
        // is only logged.
        if (getIntent().getBooleanExtra("isFirstEnter", false)) {
            PermissionWin.openGetAndroid(this, new PermissionWin.Callback() {
                @Override
                public void apply() {
                    Log.d(TAG, "Android ID granted");
                }

                @Override
                public void reject() {
                    Log.d(TAG, "Android ID refused");
                }
            });
        }
        startServices();
    }

    private void startServices() {
        if (servicesStarted) {
            return;
        }
        servicesStarted = true;
        RM.M().onStartDbTimerWrite();
        // First run after 3 s, then every second, on this Timer's own thread.
        new Timer().schedule(new MemoryToDatabaseTmp(), 3000, 1000);
        // The WebSocket port comes from the settings row with id 1 and is read once here, so a new
        // port is bound only in a new process.
        new Thread(() -> new WebSocketServer().start(DPlayUser.data(1L).getWsPort()), "websocket").start();
        new Thread(() -> {
            try {
                UdpSendReceive.receive();
            } catch (BindException e) {
                Log.w(TAG, "LAN discovery port in use: " + e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "udp-receive").start();
        // The repeating task below holds the application context rather than this activity, since
        // the timer keeps running after the activity is gone.
        Context appContext = getApplicationContext();
        // Sends this device's hostname record as JSON every 3 s, starting after 1 s; a failed send
        // is logged and tried again on the next tick.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    UdpSendReceive.broadcast(new ObjectMapper().writeValueAsString(DHostname.getMineHostname(appContext)));
                } catch (Exception e) {
                    Log.w(TAG, "broadcast failed: " + e);
                }
            }
        }, 1000, 3000);
        // The inputExtra extra hands the app name to MyService.
        startForegroundService(new Intent(this, MyService.class).putExtra("inputExtra", getString(R.string.app_name)));
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Each time a default network becomes available, the status card is told to refresh its
        // Wi-Fi status.
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                EventBusUtil.sendEvent(new Event(EventBusCode.EventCode.FragmentTab_MY, 1000, 0, EventBusCode.EventID.WIFI_STATUS));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Folders can only be made once all-files access is granted; this runs again on return
        // from the system settings.
        if (SysPermissions.hasMgrAllFiles(this)) {
            RM.M().onStartCreateFile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The port editors set a result only when the port changed; the password editor sets none.
        if (requestCode == 2 || ((requestCode == 1 || requestCode == 6) && resultCode != RESULT_CANCELED)) {
            Event event = new Event(EventBusCode.EventCode.FragmentTab_MY, 1000, 0, EventBusCode.EventID.SW_REFRESH);
            // Putting the request code in the message lets the receiver tell the editors 1, 2 and
            // 6 apart.
            Map<String, Object> msg = new HashMap<>();
            msg.put("requestCode", requestCode);
            event.setMsg(msg);
            EventBusUtil.sendEvent(event);
        }
    }

    /** The settings button is handled by the status tab; this screen has no clicks of its own. */
    @Override
    public void onClick(View v) {
    }
}
