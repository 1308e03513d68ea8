/*
 * Drives the launcher's screen under Robolectric, playing the part of the phone's sensors,
 * voice-data check, permission dialog, headset button and clock. LaunchActivityTest reuses its
 * static steps. run chains them in launch order from system properties: it opens the screen with
 * or without sensors, answers the voice check, answers any permission request, waits one second,
 * presses, waits three more seconds, then prints speech, started intents and the app folder. The
 * shadow started-activity list and the JVM security manager are process-wide, so started drains
 * the list and endsProcess always removes its manager.
 */
package open.way.monstrastour.Views.MenuActivities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.session.MediaSessionManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import open.way.monstrastour.R;

/**
 * Starts the app as the launcher does, with Robolectric as the phone, and plays the phone's and
 * the user's part: mvn -q test -Dtest=LaunchRun [-Dsensors=yes|no] [-Dvoice=pass|fail]
 * [-Dpermissions=allow|refuse|granted] [-Dpress=none|media|back|tap]. The tests use its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    /**
     * Nine permissions; tests grant slices of this array, and the order matters because the first
     * eight leave READ_PHONE_STATE as the one missing.
     */
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.DISABLE_KEYGUARD, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * The three sensor types whose presence lets the screen go past its refusal.
     */
    static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE};

    /** Gives the phone these sensors, then opens the launcher's activity of the manifest. */
    static ActivityController<? extends Activity> open(int... sensorTypes) throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        for (int type : sensorTypes) {
            // Sensors build up across calls within a test until ShadowSensorManager.reset is
            // called.
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // Resolves the class through the manifest's MAIN/LAUNCHER filter instead of naming it, so
        // the run follows whichever activity the manifest declares.
        String name = application.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        // setup runs create, start, postCreate, resume and visible, so the screen's creation work
        // is done on return.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher).setup();
    }

    /** Answers the voice-data check that the screen started. */
    static void answerVoiceCheck(Activity activity, int resultCode) {
        ShadowActivity shadow = shadowOf(activity);
        // Peeks at the next intent started for result without removing it and returns the code
        // with an empty data intent.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, resultCode, new Intent());
        // Runs the tasks that are already due, so work posted while handling the result happens
        // now.
        idle(Duration.ZERO);
    }

    /** Answers the permission request, granting or refusing each permission asked for. */
    static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per permission asked, all of them alike: three asked with allow false gives
        // three PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Also grants in the shadow application, so later permission checks agree with the
            // result delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Delivered with the request's own code, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Presses the headset button (down, then up) the way the system hands it to the active session. */
    static void pressMediaButton(Activity activity) {
        // Reads the screen's private field by its name; renaming that field breaks this step.
        MediaSessionCompat session = ReflectionHelpers.getField(activity, "mediaSession");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK));
            // Goes through the framework session's dispatchMediaButton, so the session's callback
            // gets the key as if from a remote controller; the sender is package android with pid
            // 0 and uid 1000.
            ReflectionHelpers.callInstanceMethod(session.getMediaSession(), "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                            new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                    ClassParameter.from(Intent.class, intent));
        }
        idle(Duration.ZERO);
    }

    /** Lets the clock run. */
    static void idle(Duration duration) {
        // Advances the main looper's clock and runs every task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets the clock run; a screen that finished is destroyed first and after, as the system does. */
    static void idle(ActivityController<? extends Activity> controller, Duration duration) {
        // The zero step destroys a screen that had already finished before time passes; the second
        // check catches one that finished during the wait.
        for (Duration step : new Duration[] {Duration.ZERO, duration}) {
            idle(step);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the action and tells whether it ended the process through System.exit. */
    @SuppressWarnings("removal")
    static boolean endsProcess(Runnable action) {
        // checkPermission allows everything, so the manager can later be set back to null, while
        // checkExit turns System.exit into an exception that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            // Other security exceptions are rethrown, so only exits count as ending the process.
            if (!exit.getMessage().startsWith("System.exit")) {
                throw exit;
            }
            return true;
        } finally {
            // The manager is removed even when the action throws something else.
            System.setSecurityManager(null);
        }
    }

    /** The activities started so far, oldest first, taken off the list. */
    static List<Intent> started() {
        LinkedList<Intent> started = new LinkedList<>();
        // getNextStartedActivity hands back the newest intent first, so adding each one at the
        // front gives oldest first: check and then installer come out as check, installer.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.addFirst(intent);
        }
        return started;
    }

    /** The class an intent starts, or else its action. */
    static String name(Intent intent) {
        // An explicit intent gives its class name; an implicit one such as the voice-data check
        // gives its action.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "MonStrasTour");
    }

    static String read(File file) throws Exception {
        // Decoded with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void run() throws Exception {
        String permissions = System.getProperty("permissions", "allow");
        String press = System.getProperty("press", "none");
        // With granted, all permissions exist before open, so no request is expected.
        if (permissions.equals("granted")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        ActivityController<? extends Activity> controller =
                open(System.getProperty("sensors", "yes").equals("yes") ? SENSORS : new int[0]);
        Activity activity = controller.get();
        TextView refusal = activity.findViewById(R.id.tvLaunch);
        // The picture view exists only on an accepted phone; otherwise the refusal text is
        // printed.
        System.out.println("Screen: " + (activity.findViewById(R.id.ivLaunch) != null
                ? "the launch picture" : "\"" + refusal.getText() + "\""));

        answerVoiceCheck(activity, System.getProperty("voice", "pass").equals("pass")
                ? TextToSpeech.Engine.CHECK_VOICE_DATA_PASS : TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Permissions requested: "
                + (request == null ? "none" : String.join(", ", request.requestedPermissions)));
        // Skipped when the screen asked for nothing, as with permissions=granted.
        if (request != null) {
            answerPermissions(activity, permissions.equals("allow"));
        }

        // One second brings the screen to the point where a media press is taken.
        idle(controller, Duration.ofSeconds(1));
        // Wrapped in endsProcess because back and tap end the process through System.exit.
        boolean ended = endsProcess(() -> {
            switch (press) {
                case "media": pressMediaButton(activity); break;
                case "back": activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); break;
                case "tap": refusal.performClick(); break;
                default: break;
            }
        });
        // After an exit, the clock is not run any further.
        if (!ended) {
            idle(controller, Duration.ofSeconds(3));
        }

        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (String phrase : textToSpeech == null ? Arrays.<String>asList() : shadowOf(textToSpeech).getSpokenTextList()) {
            System.out.println("Spoken: " + phrase);
        }
        for (Intent intent : started()) {
            TreeMap<String, String> extras = new TreeMap<>();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    // Wrapping the value in an array lets deepToString print arrays and plain
                    // values alike.
                    extras.put(key, Arrays.deepToString(new Object[] {intent.getExtras().get(key)}));
                }
            }
            System.out.println("Started: " + name(intent) + " " + extras);
        }
        printFiles(appFolder());
        System.out.println(ended ? "The app ended the process: System.exit(0) was called (and caught here)."
                : activity.isFinishing() ? "The launch screen finished." : "The launch screen is still open.");
    }

    private static void printFiles(File file) throws Exception {
        if (file.isDirectory()) {
            System.out.println("Folder: " + relative(file));
            File[] children = file.listFiles();
            // Sorted so the listing comes out in the same order on every run.
            Arrays.sort(children);
            for (File child : children) {
                printFiles(child);
            }
        } else if (file.exists()) {
            System.out.println("File: " + relative(file) + " = \"" + read(file) + "\"");
        }
    }

    private static String relative(File file) {
        // Paths are printed relative to external storage, so MonStrasTour begins each one.
        return Environment.getExternalStorageDirectory().toPath().relativize(file.toPath()).toString();
    }
}
