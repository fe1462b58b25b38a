/*
 * Settings screen that shows storage use, the app version and crash-log status, and lets the user
 * turn master mode, guest mode and crash-log upload on or off, pick a default language, and open
 * rating, mail, share, policy and web pages. setView loads the user record with id 1 into playUser
 * and attaches the listeners. setData fills the labels and sets the switches from that record, and
 * setting a switch to a new state also runs its listener. Every toggle writes into that one shared
 * playUser object. Crash logs sit in the directory CrashHandler reports: getCrashLogInfo counts
 * them, and uploadBugfileAndDelete sends and removes them when the user leaves with logs pending.
 * The master setup screen reports back through onActivityResult under request code 7.
 */
package com.ixrivex.space.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.ixrivex.space.R;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.UserMaster;
import com.ixrivex.space.permisson.PermissionWin;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.util.CrashHandler;
import com.ixrivex.space.util.FileUtil;
import com.ixrivex.space.util.StringUtils;
import com.ixrivex.space.util.VersionUtil;
import com.ixrivex.space.view.ConfirmBottomSheet;
import com.ixrivex.space.view.MyTextView;
import com.ixrivex.space.view.TipsBottomSheet;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SetupActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private LinearLayout llt_openAppRating, llt_sendemail, llt_developer, llt_qqqun, llt_colleague, llt_share,
            llt_userproto, llt_privacy, llt_master, llt_guest, llt_donate_users, llt_defaultlang;


    private TextView tv_beianhao, tv_availbalesize, tv_hasusedsize, tv_localVersion, tv_guest, tv_master, tv_sendBugFileStatus, tv_sendBugFileLogInfos, tv_defaultlang;

    private MyTextView mytv_newversion;
    private Switch sw_master, sw_guest, sw_sendBugFile;

    /**
     * Record with id 1, loaded in setView. setData and every listener read and change this one
     * instance, so it must be set before any switch can fire.
     */
    private DPlayUser playUser;


    /**
     * Delegates to BaseActivity unchanged, so this screen keeps the base status bar setting.
     */
    @Override
    protected boolean isStatusBarHasBg() {
        return super.isStatusBarHasBg();
    }

    protected void setView() {
        // Loaded before any listener is attached, since each listener dereferences playUser when
        // it fires.
        playUser = DPlayUser.data(1L);//获取用户信息

        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(this);

        llt_colleague = findViewById(R.id.llt_colleague);


        llt_openAppRating = findViewById(R.id.llt_openAppRating);
        llt_sendemail = findViewById(R.id.llt_sendemail);
        llt_developer = findViewById(R.id.llt_developer);
        llt_qqqun = findViewById(R.id.llt_qqqun);
        llt_share = findViewById(R.id.llt_share);
        llt_userproto = findViewById(R.id.llt_userproto);
        llt_privacy = findViewById(R.id.llt_privacy);
        llt_donate_users = findViewById(R.id.llt_donate_users);
        llt_master = findViewById(R.id.llt_master);
        llt_guest = findViewById(R.id.llt_guest);
        llt_defaultlang = findViewById(R.id.llt_defaultlang);

        tv_beianhao = findViewById(R.id.tv_beianhao);
        tv_sendBugFileStatus = findViewById(R.id.tv_sendBugFileStatus);
        tv_sendBugFileLogInfos = findViewById(R.id.tv_sendBugFileLogInfos);
        tv_localVersion = findViewById(R.id.tv_localVersion);
        mytv_newversion = findViewById(R.id.mytv_newversion);
        tv_hasusedsize = findViewById(R.id.tv_hasusedsize);
        tv_availbalesize = findViewById(R.id.tv_availbalesize);
        tv_master = findViewById(R.id.tv_master);
        tv_guest = findViewById(R.id.tv_guest);
        tv_defaultlang = findViewById(R.id.tv_defaultlang);

        llt_openAppRating.setOnClickListener(this);
        llt_sendemail.setOnClickListener(this);
        llt_developer.setOnClickListener(this);
        llt_qqqun.setOnClickListener(this);
        llt_share.setOnClickListener(this);
        llt_userproto.setOnClickListener(this);
        llt_privacy.setOnClickListener(this);
        llt_donate_users.setOnClickListener(this);
        llt_master.setOnClickListener(this);
        llt_guest.setOnClickListener(this);
        llt_defaultlang.setOnClickListener(this);

        tv_beianhao.setOnClickListener(this);
        tv_localVersion.setOnClickListener(this);
        mytv_newversion.setOnClickListener(this);


        sw_master = findViewById(R.id.sw_master);
        sw_master.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Turning master on shows the ask IP list as text and reveals the guest row. The guest
            // row is visible only while master is on.
            if (checked) {
                tv_master.setText(StringUtils.list2string(playUser.getUserMaster().getAskIpList()));
                llt_guest.setVisibility(View.VISIBLE);

                if(UserPermissions.isCanUseUmeng(this)){
                    //统计
                    MobclickAgent.onEvent(this,"enter_setup");
                }
            } else {
                tv_master.setText(getString(R.string.closed));
                llt_guest.setVisibility(View.GONE);
            }
            // The flag is written and superModify saves the record for both on and off, before the
            // tip below may open.
            playUser.setEnableMaster(checked);
            playUser.superModify();
            // An empty ask IP list right after enabling opens a tip whose action starts
            // MasterSetupActivity with request code 7. Its result is read in onActivityResult.
            if (checked && playUser.getUserMaster().getAskIpList().isEmpty()) {
                new TipsBottomSheet(() -> {
                    Intent intent = new Intent(SetupActivity.this, MasterSetupActivity.class);
                    startActivityForResult(intent, 7);
                }).show(getSupportFragmentManager(), getString(R.string.setuptips3), getString(R.string.skip));
            }
        });
        sw_guest = findViewById(R.id.sw_guest);
        sw_guest.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                tv_guest.setText(getString(R.string.entersetupitems));
            } else {
                tv_guest.setText(getString(R.string.closed));
            }
            // Guest on/off is kept on the UserMaster inside playUser, not on playUser itself, and
            // saved the same way.
            playUser.getUserMaster().setEnableGuest(checked);
            playUser.superModify();
        });

        sw_sendBugFile = findViewById(R.id.sw_sendBugFile);
        sw_sendBugFile.setOnCheckedChangeListener((compoundButton, checked) -> {

            // Each outcome sets the label and the flag together, so the text shown matches the
            // flag it sets. A declined consent also turns the switch back off.
            Runnable setOpen = () -> {
                tv_sendBugFileStatus.setText(getString(R.string.opened));
                playUser.setEnableSendBugFile(true);
            };
            Runnable setClose = () -> {
                tv_sendBugFileStatus.setText(getString(R.string.closed));
                // When consent is declined, the switch is still checked, so this call fires the
                // listener again with false and runs setClose once more. The second
                // setChecked(false) changes nothing, so the chain stops there.
                sw_sendBugFile.setChecked(false);
                playUser.setEnableSendBugFile(false);
            };

            if (checked) {
                // Consent is asked only when UserPermissions reports a first install. Otherwise
                // enabling takes effect at once.
                if (UserPermissions.UploadLog.isFirstInstall(SetupActivity.this)) {
                    //提示用户是否允许上传日志
                    PermissionWin.openUploadLog(this, new PermissionWin.Callback() {
                        @Override
                        public void apply() {
                            setOpen.run();
                        }

                        @Override
                        public void reject() {
                            setClose.run();
                        }
                    });
                } else {
                    //直接打开
                    setOpen.run();
                }
            } else {
                setClose.run();
            }
        });

        // The analytics event is logged only when UserPermissions allows analytics.
        if(UserPermissions.isCanUseUmeng(this)){
            //统计
            MobclickAgent.onEvent(this,"enter_setup");
        }
    }


    @Override
    protected void setData() {

        if(UserPermissions.isCanUseUmeng(this)){
            //统计
            MobclickAgent.onEvent(this,"enter_setuppage");
        }

        // Starts hidden. The last step of setData hands this view to
        // VersionUtil.setCheckUpdateText.
        mytv_newversion.setVisibility(View.GONE);


        getStorageInfo();  //获取手机当前剩余空间
        // Reads this app's own package info. A NameNotFoundException is rethrown unchecked and
        // would end the screen.
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        tv_localVersion.setText(getString(R.string.versionNumber) + ":" + info.versionName);


        // The master and guest switches are set only when a UserMaster exists; otherwise they keep
        // their layout state. setChecked runs a listener only when the state changes. Checking a
        // switch here therefore also saves the record, and for master it may log an event or open
        // the empty-list tip.
        UserMaster userMaster = playUser.getUserMaster();
        if (userMaster != null) {
            if (playUser.getEnableMaster()) {
                tv_master.setText(StringUtils.list2string(userMaster.getAskIpList()));
                sw_master.setChecked(true);
                llt_guest.setVisibility(View.VISIBLE);
            } else {
                tv_master.setText(getString(R.string.closed));
                sw_master.setChecked(false);
                llt_guest.setVisibility(View.GONE);
            }

            if (userMaster.getEnableGuest()) {
                tv_guest.setText(getString(R.string.entersetupitems));
                sw_guest.setChecked(true);
            } else {
                tv_guest.setText(getString(R.string.closed));
                sw_guest.setChecked(false);
            }
        }

        // Checking the crash-log switch here fires its listener as well, which can open the upload
        // consent window on a first install.
        if (playUser.getEnableSendBugFile()) {
            tv_sendBugFileStatus.setText(getString(R.string.opened));
            sw_sendBugFile.setChecked(true);
        } else {
            tv_sendBugFileStatus.setText(getString(R.string.closed));
            sw_sendBugFile.setChecked(false);
        }
        //获取日志
        int[] logInfo = getCrashLogInfo();
        // getCrashLogInfo returns {file count, total bytes}. For example, three files of 1000,
        // 2000 and 500 bytes give {3, 3500}, shown with the size formatted by FileUtil. That call
        // has already set this label, so the text is written again here.
        int filenum = logInfo[0];
        long filesizenum = logInfo[1];
        if (filenum > 0) {
            tv_sendBugFileLogInfos.setText(getString(R.string.total) + filenum + getString(R.string.file) + ", " + getString(R.string.size) + ":" + FileUtil.getFileSize(filesizenum));
        } else {
            tv_sendBugFileLogInfos.setText(getString(R.string.nolog));
        }

        // The stored language index picks the entry directly, so it must lie within RM.languages.
        List<String> list = Arrays.asList(RM.languages);
        int defaultLang = playUser.getDefaultLang();
        tv_defaultlang.setText(list.get(defaultLang));

        new VersionUtil(SetupActivity.this).setCheckUpdateText(mytv_newversion);
    }


    /**
     * Sends each regular file in the crash-log directory through CrashHandler and deletes it right
     * after the upload call returns. The result of the upload is not checked here. Subdirectories
     * are skipped, and a path that is not a directory does nothing.
     */
    private void uploadBugfileAndDelete() {
        String logDirPath = CrashHandler.getInstance().getmLogPath();
        File logDir = new File(logDirPath);
        if (logDir.isDirectory()) {
            File[] files = logDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    CrashHandler.getInstance().uploadExceptionToServer(files[i]);
                    files[i].delete();
                }
            }
        }
    }


    /**
     * Opens url in whichever app handles ACTION_VIEW. When none resolves, a toast is shown instead
     * and startActivity is never called.
     */
    private void openWebSite(String url) {
        //创建一个意图对象
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // 检查是否有应用可以处理这个意图
        if (intent.resolveActivity(getPackageManager()) != null) {
            // 有应用可以处理，启动应用
            startActivity(intent);
        } else {
            // 没有应用可以处理，提示用户
            Toast.makeText(this, getString(R.string.novaildapp), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llt_defaultlang:
                showDefaultLang(this);
                break;
            // Leaving first checks for pending crash logs. With none, the screen finishes. With
            // some, the screen stays open and a sheet is shown instead.
            case R.id.iv_back:
                int[] result = getCrashLogInfo();
                if (result[0] == 0) {//没有日志
                    finish();
                } else {//有日志
                    //判断是否已允许上传日志
                    if (!playUser.getEnableSendBugFile()) {
                        //提醒用户
                        new ConfirmBottomSheet(new ConfirmBottomSheet.Callback() {
                            @Override
                            public void apply() {
                                // Agreeing turns upload on, then sends and deletes the logs at
                                // once. Declining leaves everything as it was.
                                playUser.setEnableSendBugFile(true);
                                //尝试提交日志
                                uploadBugfileAndDelete();
                            }

                            @Override
                            public void reject() {
                            }
                        }).show(getSupportFragmentManager(), getString(R.string.setuperrorlogtips1));
                    } else {
                        //提醒用户已经发送
                        new TipsBottomSheet(() -> {
                            //尝试提交日志
                            uploadBugfileAndDelete();
                        }).show(getSupportFragmentManager(), getString(R.string.setuperrorlogtips2), getString(R.string.ok));
                    }
                }
                break;

            case R.id.llt_openAppRating:
                openAppRating();
                break;
            case R.id.llt_sendemail:
                sendEmail();
                break;
            case R.id.llt_share:
                shareContent();
                break;
            case R.id.llt_userproto:
                Intent intent = new Intent(this, UserProtoActivity.class);
                startActivity(intent);
                break;
            case R.id.llt_privacy:
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                break;
            // Opened only when some app resolves the link; otherwise the tap does nothing.
            case R.id.tv_beianhao://点击备案信息
                Uri uri_beianhao = Uri.parse("https://beian.miit.gov.cn/");
                Intent intent_beian = new Intent(Intent.ACTION_VIEW, uri_beianhao);
                if (intent_beian.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent_beian);
                }
                break;
            // Request codes 7 and 8 tag the master and guest setup screens. onActivityResult acts
            // on 7 only.
            case R.id.llt_master:
                Intent intent_master = new Intent(this, MasterSetupActivity.class);
                startActivityForResult(intent_master, 7);
                break;
            case R.id.llt_guest:
                Intent intent_guest = new Intent(this, GuestSetupActivity.class);
                startActivityForResult(intent_guest, 8);
                break;

            case R.id.llt_donate_users:
                openWebSite("https://easyfiletransfer.github.io/EasyFileTransfer/index.html");

                if(UserPermissions.isCanUseUmeng(this)){
                    //统计
                    MobclickAgent.onEvent(this,"donate_click");
                }
                break;
            // Both the version label and the new-version tag start a user-triggered update check.
            case R.id.mytv_newversion:
            case R.id.tv_localVersion://获取版本信息

                new VersionUtil(SetupActivity.this).checkUpdate(true);
                break;
        }
    }

    /**
     * Counts the regular files in the crash-log directory and sums their lengths. As a side effect
     * it updates the log label: the count text and VISIBLE when files exist, the no-log text and
     * GONE when there are none. It returns {0, 0} and leaves the label untouched when the path is
     * not a directory. The byte total is stored as an int in slot 1.
     */
    private int[] getCrashLogInfo() {
        int filenum = 0;
        long filesizenum = 0;
        int[] logInfo = new int[2];
        String logDirPath = CrashHandler.getInstance().getmLogPath();
        File logDir = new File(logDirPath);
        if (logDir.isDirectory()) {
            File[] files = logDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    filesizenum = filesizenum + files[i].length();
                    filenum++;
                }
            }
            if (filenum > 0) {
                tv_sendBugFileLogInfos.setText( getString(R.string.total) + filenum + getString(R.string.file) + ", " + getString(R.string.size) + ":" + FileUtil.getFileSize(filesizenum));
                tv_sendBugFileLogInfos.setVisibility(View.VISIBLE);
            } else {
                tv_sendBugFileLogInfos.setText(getString(R.string.nolog));
                tv_sendBugFileLogInfos.setVisibility(View.GONE);
            }
            logInfo[0] = filenum;
            logInfo[1] = (int) filesizenum;
        }
        return logInfo;
    }

    /**
     * Reads the shared storage volume through StatFs. Used bytes = block size × total blocks −
     * block size × available blocks. With 4096-byte blocks, 1,000,000 total and 250,000 available,
     * that gives 3,072,000,000 used and 1,024,000,000 available, both formatted by FileUtil.
     */
    public void getStorageInfo() {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();// 共享存储路径
        StatFs statFs = new StatFs(externalStorageDirectory.getPath());

        long blockSizeLong = statFs.getBlockSizeLong();
        long blockCountLong = statFs.getBlockCountLong();
        long availableBlocksLong = statFs.getAvailableBlocksLong();
        long hasusedsize = blockSizeLong * blockCountLong - availableBlocksLong * blockSizeLong;
        tv_hasusedsize.setText( FileUtil.formatSize(hasusedsize)+ getString(R.string.phoneused));
        tv_availbalesize.setText( FileUtil.formatSize(blockSizeLong * availableBlocksLong)+ getString(R.string.phonelast));

    }


    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. The recipient,
     * subject and body travel as extras. A toast replaces the chooser when no activity can take
     * it.
     */
    public void sendEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"example@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.text92));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text91));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.text94)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.text93), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers a plain-text subject and body to any app that accepts ACTION_SEND. The share event is
     * logged once the chooser is started, not when sharing completes.
     */
    public void shareContent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text97));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.text95));
        startActivity(Intent.createChooser(intent,  getString(R.string.text96)));
        if(UserPermissions.isCanUseUmeng(this)){
            //统计
            MobclickAgent.onEvent(this,"shareapp");
        }
    }


    /**
     * Picks the store URI and store package from the lowercased device brand by substring match.
     * The first matching brand wins, so the order of the checks matters. For an unmatched brand, a
     * toast is shown and no intent is started.
     */
    public void openAppRating() {
        String packageName = this.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String deviceBrand = Build.BRAND.toLowerCase();
        // 检查是否是荣耀设备
        if (deviceBrand.contains("honor")) {
            // 荣耀设备，尝试直接跳转荣耀应用商店
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.hihonor.appmarket"); // 荣耀应用市场的包名
        } else if (deviceBrand.contains("huawei")) {
            // 华为设备，尝试直接跳转华为应用市场
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.huawei.appmarket"); // 华为应用市场的包名
        } else if (deviceBrand.contains("xiaomi")) {
            // 小米设备，尝试直接跳转小米应用市场
            intent.setData(Uri.parse("miui://appdetail/" + packageName));
            intent.setPackage("com.xiaomi.market"); // 小米应用市场的包名
        } else if (deviceBrand.contains("oppo")) {
            // OPPO设备，尝试直接跳转OPPO应用市场
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.oppo.market"); // OPPO应用市场的包名
        } else if (deviceBrand.contains("vivo")) {
            // vivo设备，尝试直接跳转vivo应用市场
            intent.setData(Uri.parse("vivo://store/apps/details?id=" + packageName));
            intent.setPackage("com.vivo.appstore"); // vivo应用商店的包名
        } else if (deviceBrand.contains("meizu")) {
            // 魅族设备，尝试直接跳转魅族应用市场
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.meizu.mstore"); // 魅族应用市场的包名
        } else if (deviceBrand.contains("samsung")) {
            // 三星设备，尝试直接跳转三星应用商店
            intent.setData(Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.sec.android.app.samsungapps"); // 三星应用商店的包名
        } else {
            // 其他品牌设备，提示用户
            Toast.makeText(this, getString(R.string.text98), Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(intent);

    }

    protected int setLayout() {
        return R.layout.activity_setup;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only positive result codes are acted on, and of those only request 7 from
        // MasterSetupActivity is handled. Other results pass through after super.
        if (resultCode > 0) {
            switch (requestCode) {
                case 7:

                    // The switch follows the mode the master setup saved, then the label and a
                    // tip show the result.
                    sw_master.setChecked(playUser.getEnableMaster());
                    // With master on, the label shows the ask IPs and one tip is shown. With
                    // master off, a different tip with an empty action is shown and the label is
                    // not changed here.
                    if (playUser.getEnableMaster()) {
                        //切换显示
                        tv_master.setText(StringUtils.list2string(playUser.getUserMaster().getAskIpList()));
                        new TipsBottomSheet().show(getSupportFragmentManager(), getString(R.string.text99), getString(R.string.ok));
                    } else {
                        //出现提示
                        new TipsBottomSheet(() -> {

                        }).show(getSupportFragmentManager(), getString(R.string.text100), getString(R.string.ok));
                    }
                    break;
            }
        }
    }


    // 显示默认语言设置
    public void showDefaultLang(Context context) {
        // Shows a single-column picker over RM.languages, starting at the stored index.
        List<String> languageList = Arrays.asList(RM.languages);
        int defaultLangIndex = playUser.getDefaultLang();
        int defaultColor = ContextCompat.getColor(context, R.color.colorPrimary);

        OptionsPickerBuilder builder = new OptionsPickerBuilder(
                context,
                (int options1, int option2, int options3, View v) -> {

                    // On confirm, the chosen position is the index into both RM.languages (display
                    // name) and RM.langs (locale code), so the two arrays must stay in the same
                    // order. The index is stored on playUser and the locale is applied to the base
                    // context. recreate() then rebuilds the screen so its views reload resources
                    // in the new language.
                    tv_defaultlang.setText(RM.languages[options1]);

                    playUser.setDefaultLang(options1);
                    //实现默认语言的更改
                    changeLanguage(getBaseContext(), RM.langs[options1]);

                    recreate();

                }
        )
                .setTitleText(getString(R.string.DefaultLang))
                .setContentTextSize(18)
                .setDividerColor(Color.GRAY)
                .setBgColor(Color.WHITE)
                .setTitleBgColor(Color.WHITE)
                .setCancelColor(defaultColor)
                .setSubmitColor(defaultColor)
                .setTextColorCenter(Color.BLACK)
                .isRestoreItem(true);

        OptionsPickerView<String> pickerView = builder.build();
        pickerView.setPicker(languageList);
        pickerView.setSelectOptions(defaultLangIndex);
        pickerView.show();
    }


    /**
     * Changes both the process-wide default Locale and the given context's resources (the app's at
     * start, this screen's base context here). The code is used as a bare language with no region.
     */
    public static void changeLanguage(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
