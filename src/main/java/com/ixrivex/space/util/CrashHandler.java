/*
 * Installs itself as the process-wide default handler for uncaught exceptions, writes each crash
 * to a timestamped text file, optionally uploads that file, then passes the crash on. init must
 * run first on the single shared instance: it records the previously installed handler, the log
 * directory and the application context. On a crash, uncaughtException calls
 * dumpExceptionToSDCard, which uses dumpPhoneInfo and stores the new file in the shared file
 * field. uploadExceptionToServer then reads that file and posts it asynchronously, and finally the
 * saved handler or System.exit ends the crash.
 */
package com.ixrivex.space.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ixrivex.space.data.table.data.DPlayUser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final boolean DEBUG = false;

    private static CrashHandler sInstance = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;//系统默认的

    private Context mContext;

    private String mLogPath = null;

    private File file;

    private static final String FILE_NAME = "crash";

    private static final String FILE_NAME_SUFFIX = ".txt";

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * Must run before any crash, since uncaughtException relies on the saved previous handler, the
     * log path and the context set here.
     */
    public void init(Context ctx, String logPath) {
        //获取系统默认的UncaughtException处理器
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context is kept so that no Activity passed in stays referenced for the
        // life of the process.
        mContext = ctx.getApplicationContext();
        mLogPath = logPath;
    }

    public String getmLogPath() {
        return mLogPath;
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            dumpExceptionToSDCard(ex);
            // The upload depends on the flag of the record returned by DPlayUser.data(1L) and uses
            // the file just written.
            if (DPlayUser.data(1L).getEnableSendBugFile()) {
                uploadExceptionToServer(file);
            }
            // The four-second pause delays handing off, so the enqueued upload has time to run on
            // OkHttp's thread before the process ends.
            Thread.sleep(4000);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        ex.printStackTrace();
        //如果系统提供了默认的异常处理器，则交给系统去结束程序，否则就由我们自己结束自己
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(thread, ex);
        } else {
            // With no earlier handler, the process is ended here directly.
            System.exit(0);
        }
    }


    /**
     * @param ex 异常信息
     * @throws IOException
     */
    private void dumpExceptionToSDCard(Throwable ex) throws IOException {
        String externalStorageState = Environment.getExternalStorageState();
        externalStorageState.equals(Environment.MEDIA_MOUNTED);

        File dir = new File(mLogPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(current));
        // mLogPath is joined without a separator, so it must end with one, giving e.g.
        // "<logPath>crash-yyyy-MM-dd-HH-mm-ss.txt". Crashes in the same second reuse the name, and
        // FileWriter truncates the earlier file.
        file = new File(mLogPath + FILE_NAME + "-" + time + FILE_NAME_SUFFIX);
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            dumpPhoneInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
            Log.e(TAG, "dump crash info failed");
        }
    }

    /**
     * 收集设备参数信息
     *
     * @param pw
     * @throws NameNotFoundException
     */
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        // 应用的版本名称和版本号
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("App Version(应用的版本名称和版本号): ");
        pw.print(pi.versionName);
        pw.print('_');
        // Written as versionName_versionCode, e.g. "1.2_12".
        pw.println(pi.versionCode);

        // android版本号
        pw.print("OS Version(android版本号): ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);

        // 手机制造商
        pw.print("Vendor(手机制造商): ");
        pw.println(Build.MANUFACTURER);

        // 手机型号
        pw.print("Model(手机型号): ");
        pw.println(Build.MODEL);

        // cpu架构
        pw.print("CPU ABI(cpu架构): ");
        pw.println(Build.CPU_ABI);
    }

    //上传日志文件到服务器
    public void uploadExceptionToServer(File file) {
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        // Read now: the settings screen deletes the file right after this call, before the
        // request body would be read.
        RequestBody fileBody;
        // try-with-resources closes the source. If reading fails, nothing is sent and the method
        // returns.
        try (okio.BufferedSource in = okio.Okio.buffer(okio.Okio.source(file))) {
            fileBody = RequestBody.create(MediaType.parse("text/plain"), in.readByteString());
        } catch (IOException e) {
            Log.d(TAG, "cannot read " + file + ": " + e.getMessage());
            return;
        }
        RequestBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("reportbugfile", file.getName(), fileBody)
                .build();
        Request multipartRequest = new Request.Builder()
                .url("https://app.example/app/reportbugfile_easyft_async.wlt")
                .post(multipartBody)
                .build();
        Call call = client.newCall(multipartRequest);

        //异步请求方法返回onResponse()或onFailure()
        call.enqueue(new Callback() {
                         @Override
                         public void onFailure(Call call, IOException e) {
                             Log.d("fklsjlfkjsdksfjskfjs", "onFailure: " + e.getMessage());
                         }

                         @Override
                         public void onResponse(Call call, Response response) throws IOException {
                             Log.d("fklsjlfkjsdksfjskfjs", response.protocol() + " " + response.code() + " " + response.message());
                         }
                     }
        );
    }
}
