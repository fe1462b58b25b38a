// Stand-in for the phone (the device), written for this project: runs the app under Robolectric as
// the phone does. It launches StartActivity as the launcher does, starts each activity and service
// the app starts, keeps the main looper running, and takes a user's commands on standard input.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.QueuedWork;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixrivex.space.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = PhoneApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Device {

    public static void main(String[] args) {
        // What the app prints goes to the log (standard error); standard output carries the answers.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        Result result = new JUnitCore().run(Device.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One screen of the back stack; without a controller it is a screen outside the app. */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Intent intent;
        int requestCode;
        Entry caller;
        boolean resumed, stopped;
        Intent permissionRequest;
    }

    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> toldCallbacks = new HashSet<>();
    private Application app;
    private Activity anyActivity;
    private long clock;
    private int startId, toastsSeen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.register(PhoneApplication.STORAGE);
        Thread reader = new Thread(() -> {
            // Unbuffered, a byte at a time: a restarted app (start.sh) reads the lines after this one.
            try (FileInputStream in = new FileInputStream(FileDescriptor.in)) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int b; (b = in.read()) >= 0; ) {
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                }
                if (line.size() > 0) lines.add(line.toString(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StartActivity.class));
        startActivity(launch, -1);
        clock = System.nanoTime();
        while (true) {
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                try {
                    PhoneApplication.statStorage();
                    command(line.trim());
                    advance();
                    out.println("ok");
                } catch (Throwable e) {
                    e.printStackTrace();
                    out.println("error: " + e);
                }
            }
            step();
        }
    }

    /** Runs what is due on the main looper, the fake clock following real time, then the starts. */
    private void advance() throws Exception {
        long ms = (System.nanoTime() - clock) / 1_000_000;
        clock += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private void step() {
        try {
            advance();
        } catch (Throwable e) {
            System.err.print("device: the app threw on the main thread: ");
            e.printStackTrace();
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? line.substring(w[0].length()).trim() : "";
        switch (w[0]) {
            case "screen":
                screen();
                break;
            case "click": {
                int n = w.length > 2 ? Integer.parseInt(w[2]) : 1;
                List<View> found = new ArrayList<>();
                for (View v : shownViews()) if (w.length > 1 && w[1].equals(name(v))) found.add(v);
                if (found.size() < n) throw new IllegalArgumentException("no shown view " + arg);
                press(found.get(n - 1));
                break;
            }
            case "tap": {
                View hit = null;
                for (View v : shownViews())
                    if (v instanceof TextView && arg.equals(((TextView) v).getText().toString())) {
                        hit = v;
                        break;
                    }
                if (hit == null) throw new IllegalArgumentException("no shown text " + arg);
                press(hit);
                break;
            }
            // The text replaces the field's content in one setText call, with no key events or
            // input method, whereas a phone's keyboard enters it key by key.
            case "type": {
                View v = null;
                for (View s : shownViews()) if (w.length > 1 && w[1].equals(name(s))) v = v == null ? s : v;
                if (!(v instanceof EditText)) throw new IllegalArgumentException("no shown text field " + (w.length > 1 ? w[1] : ""));
                ((EditText) v).setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "tab": {
                // Jumps straight to page N with no smooth scroll, so the pager gets no touch or
                // drag events, unlike a user's swipe on a phone.
                for (View v : shownViews())
                    if (v instanceof ViewPager) {
                        ((ViewPager) v).setCurrentItem(Integer.parseInt(arg), false);
                        return;
                    }
                throw new IllegalArgumentException("no pager on screen");
            }
            case "back":
                back();
                break;
            case "grant":
                grant(arg);
                break;
            case "wait": {
                long end = System.nanoTime() + (long) (Double.parseDouble(arg) * 1e9);
                while (System.nanoTime() < end) {
                    step();
                    Thread.sleep(5);
                }
                break;
            }
            case "quit":
                QueuedWork.waitToFinish();
                out.println("ok");
                System.exit(0);
            default:
                throw new IllegalArgumentException("unknown command " + w[0]
                        + " (screen, click ID [N], tap TEXT, type ID TEXT, tab N, back, grant files|location, wait S, quit)");
        }
    }

    // ---- the back stack ----

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Starts what the app asked for: finished screens go, started screens and services come. */
    private void pump() throws Exception {
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            // The app ended its process: AppExit, or restartApp with its new task waiting to start,
            // which start.sh runs as a new process.
            Intent next = shadowOf(app).peekNextStartedActivity();
            boolean restart = next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            QueuedWork.waitToFinish();
            out.println(restart ? "app restarting" : "app exited");
            System.exit(restart ? 3 : 0);
        }
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                // Activity.recreate() puts a new activity in the controller and destroys the old one.
                if (e.controller != null && e.activity != e.controller.get()) {
                    if (anyActivity == e.activity) anyActivity = e.controller.get();
                    e.activity = e.controller.get();
                }
                if (e.activity != null && e.activity.isFinishing()) {
                    close(e, true);
                    changed = true;
                }
            }
            if (anyActivity != null) {
                ShadowActivity.IntentForResult next = shadowOf(anyActivity).getNextStartedActivityForResult();
                if (next != null) {
                    shadowOf(app).getNextStartedActivity();
                    startActivity(next.intent, next.requestCode);
                    changed = true;
                }
            }
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) startService(s);
            for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> c = s.getComponent() == null ? null
                        : services.remove(s.getComponent().getClassName());
                if (c != null) c.destroy();
            }
            for (String k : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(k).get()).isStoppedBySelf()) services.remove(k).destroy();
        }
        resumeTop();
        // A default-network callback hears at once of the Wi-Fi the phone is on.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        // Every registered callback, whatever request it was registered with, gets onAvailable
        // once with the active network and nothing after it. Android follows onAvailable with
        // onCapabilitiesChanged and onLinkPropertiesChanged, tells only callbacks whose request
        // the network matches, and reports later changes and losses.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            if (net != null && toldCallbacks.add(cb)) cb.onAvailable(net);
    }

    private void startActivity(Intent intent, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Class<? extends Activity> cls = null;
        if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            try {
                cls = Class.forName(cn.getClassName(), false, getClass().getClassLoader()).asSubclass(Activity.class);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // FLAG_ACTIVITY_CLEAR_TASK is the only intent flag acted on. Launch modes,
        // FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP are ignored and every start pushes
        // a new entry, unlike Android's task handling.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty()) close(top(), false);
        Entry caller = top();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && caller != null) {
            // The system's permission dialog: answered by grant or back.
            caller.permissionRequest = intent;
            pause(caller);
            return;
        }
        if (caller != null) pause(caller);
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = requestCode;
        e.caller = caller;
        stack.add(e);
        // An intent for another package, or for a class that is not found, leaves the entry
        // without a controller. Backing out of it gives the caller RESULT_CANCELED with no data,
        // whereas on Android the other app sets its own result.
        if (cls != null) {
            e.controller = Robolectric.buildActivity(cls, intent);
            e.activity = anyActivity = e.controller.get();
            try {
                e.controller.setup();
                e.resumed = true;
            } catch (RuntimeException ex) {
                stack.remove(e);
                throw ex;
            }
        }
        if (caller != null) stop(caller);
    }

    private void pause(Entry e) {
        if (e.controller != null && e.resumed) e.controller.pause();
        e.resumed = false;
    }

    private void stop(Entry e) {
        pause(e);
        if (e.controller != null && !e.stopped) e.controller.stop();
        e.stopped = true;
        QueuedWork.waitToFinish();
    }

    private void resumeTop() {
        Entry t = top();
        if (t == null || t.controller == null || t.resumed || t.permissionRequest != null || t.activity.isFinishing())
            return;
        if (t.stopped) t.controller.restart();
        t.stopped = false;
        t.controller.resume();
        t.resumed = true;
    }

    /** Takes a screen off the stack, its result going to the screen that started it for one. */
    private void close(Entry e, boolean withResult) {
        pause(e);
        stack.remove(e);
        if (withResult && e.requestCode >= 0 && e.caller != null && e.caller.activity != null
                && stack.contains(e.caller)) {
            int code = e.activity == null ? Activity.RESULT_CANCELED : shadowOf(e.activity).getResultCode();
            Intent data = e.activity == null ? null : shadowOf(e.activity).getResultIntent();
            shadowOf(e.caller.activity).receiveResult(e.intent, code, data);
        }
        if (withResult) resumeTop();
        if (e.controller != null) {
            stop(e);
            e.controller.destroy();
        }
    }

    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) return;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        ServiceController<? extends Service> c = services.get(cn.getClassName());
        if (c == null) {
            try {
                c = Robolectric.buildService(Class.forName(cn.getClassName(), false, getClass().getClassLoader())
                        .asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return;
            }
            services.put(cn.getClassName(), c);
        }
        // Start ids come from one counter shared by all services and the flags are always 0, so a
        // service can see gaps in its ids; Android numbers starts per service.
        c.withIntent(intent).startCommand(0, ++startId);
    }

    // ---- what is on the screen ----

    /**
     * The top screen's windows, newest first: dialogs, sheets and pop-ups before the activity. A
     * window no longer attached (that of a destroyed activity) is not shown.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Entry t = top();
        if (t == null || t.activity == null) return roots;
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        String[] names = g.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = g.getRootView(names[i]);
            boolean screen = false;
            for (Entry e : stack) screen |= e.activity != null && root == e.activity.getWindow().peekDecorView();
            Activity owner = root == null ? null : owner(root.getContext());
            if (root != null && root.isShown() && !screen && (owner == null || owner == t.activity)) roots.add(root);
        }
        View decor = t.activity.getWindow().peekDecorView();
        if (decor != null) roots.add(decor);
        return roots;
    }

    private static Activity owner(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private List<View> shownViews() {
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        return all;
    }

    /** The shown views in drawing order; of a pager only the page in view. */
    private static void collect(View v, List<View> into) {
        if (!v.isShown()) return;
        into.add(v);
        if (!(v instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = ((ViewGroup) v).getChildAt(i);
            if (!(v instanceof ViewPager) || v.getWidth() == 0
                    || c.getLeft() < v.getScrollX() + v.getWidth() && c.getRight() > v.getScrollX()) collect(c, into);
        }
    }

    private static String name(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            Resources r = v.getResources();
            String n = r.getResourceEntryName(v.getId());
            return "android".equals(r.getResourcePackageName(v.getId())) ? "android:" + n : n;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private void screen() {
        Entry t = top();
        if (t == null) {
            out.println("home screen: the app shows no screen");
        } else if (t.activity == null) {
            out.println("outside the app: " + t.intent.toUri(0) + "  (back returns)");
        } else {
            out.println("activity " + t.activity.getClass().getName());
            if (t.permissionRequest != null) out.println("permission request: " + String.join(", ",
                    t.permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                    + "  (grant location, or back to refuse)");
            for (View root : roots()) {
                out.println("-- " + (root == t.activity.getWindow().peekDecorView() ? "screen"
                        : root.getClass().getSimpleName().contains("Popup") ? "pop-up" : "dialog"));
                List<View> views = new ArrayList<>();
                collect(root, views);
                for (View v : views) {
                    String n = name(v);
                    if (n == null) continue;
                    String cls = v.getClass().getSimpleName();
                    StringBuilder b = new StringBuilder("  ").append(n).append(' ')
                            .append(cls.isEmpty() ? v.getClass().getSuperclass().getSimpleName() : cls);
                    if (v instanceof TextView) {
                        TextView tv = (TextView) v;
                        b.append(" \"").append(escape(tv.getText())).append('"');
                        if (tv.getText().length() == 0 && tv.getHint() != null)
                            b.append(" hint \"").append(escape(tv.getHint())).append('"');
                    }
                    if (v instanceof CompoundButton || v instanceof CheckedTextView)
                        b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
                    b.append(" visible");
                    if (!v.isEnabled()) b.append(" disabled");
                    out.println(b);
                }
            }
        }
        int shown = ShadowToast.shownToastCount();
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.println((shown > toastsSeen ? "toast: " : "earlier toast: ") + escape(toast));
        toastsSeen = shown;
    }

    private static String escape(CharSequence s) {
        return s.toString().replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
    }

    // ---- the user's hand ----

    /** A tap lands on the view or the nearest ancestor that takes clicks, or on a list's row. */
    private static void press(View v) {
        for (View cur = v; cur != null; ) {
            ViewParent p = cur.getParent();
            if (cur.isClickable()) {
                // A disabled clickable view makes the command fail here, whereas on Android a
                // touch on one is swallowed without a click. The press also follows the view tree
                // rather than screen coordinates, so OnTouchListeners and views drawn on top are
                // not consulted.
                if (!cur.isEnabled()) throw new IllegalStateException("disabled");
                cur.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(cur);
                list.performItemClick(cur, pos, list.getItemIdAtPosition(pos));
                return;
            }
            cur = p instanceof View ? (View) p : null;
        }
        v.performClick();
    }

    private void back() {
        Entry t = top();
        if (t == null) throw new IllegalStateException("no screen");
        if (t.activity == null) {
            close(t, true);
            return;
        }
        if (t.permissionRequest != null) {
            answer(t, false);
            return;
        }
        View root = roots().get(0);
        long now = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    /** The permission dialog closes; its answer reaches the activity as the system sends it. */
    private void answer(Entry e, boolean granted) {
        Intent request = e.permissionRequest;
        e.permissionRequest = null;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++)
            results[i] = granted || e.activity.checkSelfPermission(names[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        pause(e);
        shadowOf(e.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        resumeTop();
    }

    /** The user grants in the system settings and comes back to the app. */
    private void grant(String what) throws IOException {
        if (!PhoneApplication.grant(app, what)) throw new IllegalArgumentException("grant files|location");
        Entry t = top();
        if (t == null) return;
        if (t.activity == null) {
            close(t, true);
        } else if (t.permissionRequest != null && what.equals("location")) {
            answer(t, true);
        } else {
            stop(t);
            resumeTop();
        }
    }
}
