/*
 * Stand-in for the Android TV launcher and device: it does Robolectric's host part outside a test
 * run. It starts the provider and HTTPS stand-ins, launches CompatibilityActivity as the launcher would,
 * follows its intent to MainActivity, pumps the main looper in real time, runs the services the app
 * starts, allows the VPN when the app asks for the system's consent and takes commands on standard
 * input, one a line:
 *   key DPAD_DOWN | key ENTER | key BACK | key MENU ...   a key press on the top window
 *   text WORDS                                           typed into the focused field
 *   shot FILE.png                                        screenshot of the top window
 *   dump                                                 the texts the top window shows
 *   notifications                                        the notifications the app shows, one a line
 *   wait MILLISECONDS                                    let the app run
 *   update newer|current|hash|other|redirect             the update feed's case (UpdateStandIn.arrange)
 *   portal|updates|diagnostics ... (any other line)      a command for the HTTPS stand-ins,
 *                                                        e.g. "approve CODE" (see HttpsStandIns)
 *   quit
 */
package de.eldanex.auroratv.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.eldanex.auroratv.CompatibilityActivity;

public final class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    public static final class Host {
        private Activity activity;
        private HttpsStandIns servers;

        @Test public void run() throws Exception {
            KeyStoreStandIn.install();
            DeviceStandIn.install();
            ProviderStandIn provider = ProviderStandIn.start(
                    Integer.getInteger("provider.port", 8080), new File("stubs/data/provider"));
            System.out.println("Anbieter: http://127.0.0.1:" + provider.port() + " (demo/demo)");
            servers = HttpsStandIns.start();
            Activity gate = Robolectric.buildActivity(CompatibilityActivity.class).setup().get();
            Intent next = Shadows.shadowOf(gate).getNextStartedActivity();
            if (next == null) activity = gate;
            else {
                @SuppressWarnings("unchecked") Class<? extends Activity> type =
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                activity = controller.get();
            }
            servers.updates.arrange(activity, "newer");
            System.out.println("bereit: " + activity.getClass().getSimpleName());
            BlockingQueue<String> commands = new LinkedBlockingQueue<>();
            Thread input = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) commands.add(line.trim());
                } catch (Exception ignored) {
                    // End of input ends the run below.
                }
                commands.add("quit");
            });
            input.setDaemon(true);
            input.start();
            while (true) {
                String command = commands.poll(20, TimeUnit.MILLISECONDS);
                pump();
                if (command == null || command.isEmpty()) continue;
                if (command.equals("quit")) break;
                try {
                    if (!run(command)) System.out.println(servers.command(command));
                    System.out.println("ok: " + command);
                } catch (Exception error) {
                    System.out.println("fehler: " + command + ": " + error);
                }
            }
            provider.stop();
            servers.close();
        }

        private long real = System.nanoTime();

        /** Advances the app's clock by the real time that passed and runs what is due. */
        private void pump() {
            current();
            long now = System.nanoTime();
            long elapsed = (now - real) / 1_000_000;
            real += elapsed * 1_000_000;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
            DeviceStandIn.attachSurfaces(current().getWindow().getDecorView());
        }

        /** Runs a command of the device; false when it is none. */
        private boolean run(String command) throws Exception {
            String[] parts = command.split(" ", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + argument)); break;
                case "text": {
                    View focused = top().findFocus();
                    if (!(focused instanceof EditText)) throw new IllegalStateException("kein Eingabefeld");
                    ((EditText) focused).append(argument);
                    break;
                }
                case "shot": shot(new File(argument)); break;
                case "update": servers.updates.arrange(current(), argument); break;
                case "dump": dump(top()); break;
                case "notifications":
                    for (Notification shown : Shadows.shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
                        System.out.println("Benachrichtigung: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + " · " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                    break;
                case "wait": {
                    long end = System.currentTimeMillis() + Long.parseLong(argument);
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(20);
                        pump();
                    }
                    break;
                }
                default: return false;
            }
            pump();
            return true;
        }

        /** The decor view of the top window: a showing dialog, else the activity. */
        private View top() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
            return current().getWindow().getDecorView();
        }

        /** The activity in front: the one the app started last, while it is alive. */
        private Activity current() {
            Intent next;
            while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.filterEquals(VpnService.prepare(activity))) {
                    // The system's VPN consent dialog: the user allows the app's VPN.
                    ShadowVpnService.setPrepareResult(null);
                    Shadows.shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
                    continue;
                }
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(activity.getPackageName())) {
                    outside(next);
                    continue;
                }
                try {
                    @SuppressWarnings("unchecked") Class<? extends Activity> type =
                            (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    if (type == activity.getClass()) continue;
                    activity = Robolectric.buildActivity(type, next).setup().get();
                } catch (ClassNotFoundException ignored) {
                    // Not one of the app's activities.
                }
            }
            services();
            return activity;
        }

        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        private int startId;

        /** As the device does: a started service is created once and gets each start; one that stopped itself ends. */
        private void services() {
            services.values().removeIf(running -> {
                if (!Shadows.shadowOf(running.get()).isStoppedBySelf()) return false;
                running.destroy();
                return true;
            });
            Intent start;
            while ((start = Shadows.shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                try {
                    @SuppressWarnings("unchecked") Class<? extends Service> type =
                            (Class<? extends Service>) Class.forName(start.getComponent().getClassName());
                    Intent intent = start;
                    services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, intent).create())
                            .get().onStartCommand(start, 0, ++startId);
                } catch (ClassNotFoundException ignored) {
                    // Not one of the app's services.
                }
            }
        }

        /** Stands in for the other app an intent goes to (e.g. the package installer): prints it and reads its content URI. */
        private void outside(Intent intent) {
            String read = "";
            if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
                try (java.io.InputStream input = activity.getContentResolver().openInputStream(intent.getData())) {
                    read = " (" + input.readAllBytes().length + " Bytes gelesen)";
                } catch (Exception error) {
                    read = " (nicht lesbar: " + error + ")";
                }
            }
            System.out.println("an andere App: " + intent.getAction() + " " + intent.toUri(0) + read);
        }

        /** A key press through the window's input path, as the device delivers it. */
        private void key(int code) {
            View root = top();
            // The window in front has the input focus, as on the device.
            if (!root.hasWindowFocus())
                ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
            long time = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                root.getViewRootImpl().dispatchInputEvent(new KeyEvent(time, time, action, code, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD));
                pump();
            }
        }

        private void dump(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof android.widget.TextView text && text.getText().length() > 0)
                System.out.println("text: " + text.getText().toString().replace("\n", " | "));
            if (view instanceof android.view.ViewGroup group)
                for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i));
        }

        private void shot(File file) throws Exception {
            View root = top();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
