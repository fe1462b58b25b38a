/*
 * Lets the user edit the single IPv4 address stored as the master ask-IP list of the user record
 * with key 1, and switches the master flag to match. The record is loaded into playUser when the
 * views are bound, and its list is shown as text. The confirm button compares the edited text with
 * that same rendering, so nothing is written unless it changed. A quick-fill button puts the
 * current WiFi subnet prefix in the field, showing the IP permission window first when
 * UserPermissions reports a first install.
 */
package com.ixrivex.space.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrivex.space.R;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.model.UserModel;
import com.ixrivex.space.permisson.PermissionWin;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.util.IPAddressValidator;
import com.ixrivex.space.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MasterSetupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Record loaded with key 1L; setData and onClick read and modify its user-master data, so
     * setView must assign it before either runs.
     */
    private DPlayUser playUser;
    private ImageView iv_back;
    private ImageView iv_ok;
    private EditText et_askIpList;
    private Button bt_quick;
    private TextView tv_showfindip;
    private LinearLayout llt_showfindip;

    @Override
    protected void setView() {
        playUser = DPlayUser.data(1L);
        iv_back = findViewById(R.id.iv_back);
        iv_ok = findViewById(R.id.iv_ok);
        et_askIpList = findViewById(R.id.et_password);
        bt_quick = findViewById(R.id.bt_quick);
        tv_showfindip = findViewById(R.id.tv_showfindip);
        llt_showfindip = findViewById(R.id.llt_showfindip);

        bt_quick.setOnClickListener(this);
        tv_showfindip.setOnClickListener(this);
        llt_showfindip.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
    }

    @Override
    protected void setData() {
        // list2string renders the stored list as the same text that onClick compares against, so
        // an untouched field counts as unchanged.
        et_askIpList.setText(StringUtils.list2string(playUser.getUserMaster().getAskIpList()));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_ok) {
            String ipList = et_askIpList.getText().toString();
            // Only a changed entry is saved and reported to the caller; either way the screen
            // closes below.
            if (!ipList.equals(StringUtils.list2string(playUser.getUserMaster().getAskIpList()))) {
                if (ipList.isEmpty()) {
                    // An empty input clears the list and turns the master mode off
                    List<String> ips = new ArrayList<>();
                    playUser.getUserMaster().setAskIpList(ips);
                    playUser.setEnableMaster(false);
                    playUser.superModify();
                } else {
                    // The whole field must be one IPv4 address, so only one entry is ever stored;
                    // on failure the screen stays open and shows a format-error toast.
                    if (!IPAddressValidator.isIPv4(ipList)) {
                        Toast.makeText(this, "IP地址格式错误，请检查再重新输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<String> ips = new ArrayList<>();
                    ips.add(ipList);
                    playUser.getUserMaster().setAskIpList(ips);
                    playUser.setEnableMaster(true);
                    playUser.superModify();
                }
                // Result code 1 is set only after a save, telling the caller the settings were
                // rewritten.
                setResult(1);
            }
            finish();

        } else if (id == R.id.bt_quick) {
            if (isWifiConnected(this)) {
                // Prefills the subnet prefix of the current WiFi address
                Runnable prefillSubnet = () -> {
                    List<?> listedIP = UserModel.getWiFiIPAddress(this);
                    String wifiIp = (String) listedIP.get(1);
                    int indexlast = wifiIp.lastIndexOf(".");
                    String showip = wifiIp.substring(0, indexlast + 1);
                    et_askIpList.setText(showip);
                };

                // On first install the permission window decides: apply fills the field and reject
                // leaves it unchanged. Later taps fill it at once.
                if (UserPermissions.IP.isFirstInstall(this)) {
                    PermissionWin.openGetIP(this, new PermissionWin.Callback() {
                        @Override
                        public void apply() {
                            prefillSubnet.run();
                        }

                        @Override
                        public void reject() {
                        }
                    });
                } else {
                    prefillSubnet.run();
                }
            } else {
                Toast.makeText(this, "请先连接WIFI网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when an active network exists and its type is WiFi; when there is no active
     * network, info is null and the result is false.
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isStatusBarHasBg() {
        return true;
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_mastersetup;
    }
}
