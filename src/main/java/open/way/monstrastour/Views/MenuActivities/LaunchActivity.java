/*
 * Shows a splash screen and, on a device that has an accelerometer, magnetometer and gyroscope,
 * readies text-to-speech, permissions and files before handing over to the navigation screen; on a
 * device missing one of them it shows a refusal message instead. onCreate starts a text-to-speech
 * data check, and onActivityResult then either runs the launch steps directly or requests
 * permissions and resumes in onRequestPermissionsResult. The launch steps create a folder tree of
 * default setting files on external storage, send error logs to a file, and start a one-second
 * timer. When that timer ends, it speaks a prompt and opens a three-second window in which a media
 * button press moves on at once; otherwise a second timer moves on when the window closes. The
 * flags phoneRejected and waitingForConfirmation, the two timers and the shared speech engine link
 * these callbacks.
 */
package open.way.monstrastour.Views.MenuActivities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.way.monstrastour.R;
import open.way.monstrastour.Views.TrekActivities.TrekNavigationActivity;

/**
 * Implements TextToSpeech.OnInitListener so that onInit receives the engine's start-up status. The
 * SensorEventListener callbacks at the bottom of the class are empty.
 */
public class LaunchActivity extends Activity implements SensorEventListener, TextToSpeech.OnInitListener{

    /* Layout */
    private int layoutId;

    /* GUI Objects */
    private LinearLayout linearlayout;
    /**
     * Splash image; initialiseRejectionView removes it from linearlayout when a required sensor is
     * absent.
     */
    private ImageView ivLaunch;
    /**
     * Looked up only by initialiseRejectionView, so it stays null on a device that passes the
     * sensor checks.
     */
    private TextView tvLaunch;

    /* Sensor Objects */
    private SensorManager sensorManager;

    /* Accessibility Objects */
    private boolean isTalkBackEnable;
    /**
     * stopTalkBack reads it to choose between stopping speech (touch exploration on) and clearing
     * the layout's content description (touch exploration off).
     */
    private AccessibilityManager accessibilityManager;
    /**
     * Null until onActivityResult gets CHECK_VOICE_DATA_PASS, so every use below checks it for
     * null first.
     */
    private TextToSpeech textToSpeech;
    /**
     * Reused buffer for spoken messages: it is cleared before each message and spoken through its
     * toString, so a single entry "Hi" is read as "[Hi]".
     */
    private ArrayList<String> vocalFeedback;

    /* Volume Objects */
    private MediaSessionCompat mediaSession;

    /* Permissions Objects */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    /* Launch Activity Objects*/
    private boolean waitingForConfirmation = false;
    /**
     * Built in onCreate but started only from onActivityResult or onRequestPermissionsResult, once
     * the permissions are confirmed.
     */
    private CountDownTimer cdtLaunchVocalText;
    /**
     * Replaced each time the first timer finishes; the old instance is cancelled first so that
     * only one three-second countdown can be pending.
     */
    private CountDownTimer cdtLaunchVocalText2;

    //Indique que le smartphone ne possède pas les capteurs nécessaires à l'application.
    private boolean phoneRejected = false;



    /**
     * Builds the splash view, checks the sensors, starts the speech data check and sets up the
     * timers and the media session; the rest of the launch happens asynchronously in
     * onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the findViewById calls below; otherwise they return null.
        super.onCreate(savedInstanceState);

        layoutId = R.layout.launch_view;
        setContentView(layoutId);

        ivLaunch = findViewById(R.id.ivLaunch);
        ivLaunch.setImageDrawable(getDrawable(R.drawable.launch_monstrastour));

        // Fetched before the sensor checks because initialiseRejectionView removes the image from
        // this layout.
        linearlayout = findViewById(R.id.linearlayout);

        /* Font Size Initialisation */
        initialiseFontSize();

        /*
         * Si le smartphone ne possède pas d'accéléromètre, de magnétomètre ou de gyroscope,
         * un message de refus est affiché.
         */
        sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Each missing sensor sets phoneRejected and swaps in the refusal view. With two sensors
        // missing, the view is set up twice with the same result. phoneRejected later stops
        // onActivityResult from requesting permissions, writing files or starting the timers.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
        {
            phoneRejected =true;
            initialiseRejectionView();
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)
        {
            phoneRejected =true;
            initialiseRejectionView();
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null)
        {
            phoneRejected =true;
            initialiseRejectionView();
        }

        /* Default Audio Stream Initialisation */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Screen On Initialisation */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Accessibility initialisation */
        accessibilityManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Created here, before any callback can call feedTalkBack with it.
        vocalFeedback = new ArrayList<>();

        /*Text to Speech initialisation */
        Intent checkIntent = new Intent();
        // Asks the speech engine whether its voice data is installed; the answer arrives in
        // onActivityResult under MY_DATA_CHECK_CODE (0). The constant is static, so it can be used
        // here even though it is declared further down.
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);

        /* Launch Activity Initialisation */
        cdtLaunchVocalText = new CountDownTimer(1000, 1000) {
            // The interval equals the duration, so only onFinish has work to do; the tick is left
            // empty.
            @Override
            public void onTick(long l)
            {

            }
            @Override
            public void onFinish()
            {
                Log.d("cdtLaunchVocalText", "onFinish");
                // The flag is raised before the prompt is spoken, so a media button press during
                // the prompt already counts as confirmation.
                waitingForConfirmation = true;
                // Empties the buffer so that earlier messages are not spoken again with the
                // prompt.
                vocalFeedback.clear();
                vocalFeedback.add(getString(R.string.launch));
                feedTalkBack(vocalFeedback, true);
                Log.d("cdtLaunchVocalText", "waitingTime");
                // Cancels any earlier confirmation countdown so that two of them cannot both call
                // goToActivity.
                if(cdtLaunchVocalText2 != null)
                {
                    cdtLaunchVocalText2.cancel();
                }
                // Three-second confirmation window: if no media button press has moved on first,
                // onFinish goes to the navigation screen anyway.
                cdtLaunchVocalText2 = new CountDownTimer(3000, 3000) {
                    public void onTick(long l)
                    {

                    }
                    public void onFinish()
                    {
                        Log.d("cdtLaunchVocalText2", "onFinish");
                        cdtLaunchVocalText2.cancel();
                        Log.d("cdtLaunchVocalText2", "cancellled");
                        // goToActivity also finishes this activity, so the launch screen runs only
                        // once per start.
                        goToActivity(TrekNavigationActivity.class);
                        Log.d("cdtLaunchVocalText2", "goToActivity");
                    }
                }.start();
            }
        };

        /* Media Session Creation */
        mediaSession = new MediaSessionCompat(this, "MediaSessionCompat");
        // The callback flag and setActive(true) together route headset and media button presses to
        // MediaSessionCallback while this screen is shown.
        mediaSession.setCallback(new MediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setActive(true);

    }

    @Override
    protected void onResume()
    {
        Log.d("launch", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.d("launch", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Uses stopTalkBack, which stops speech only while touch exploration is on; otherwise it
        // clears the layout's content description.
        if(textToSpeech!=null) {Log.i("launch","tellUser.onStop()"); stopTalkBack();}
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("launch", "onDestroy");
        // Cancelling both timers prevents a pending onFinish from calling goToActivity on a
        // destroyed activity.
        if (cdtLaunchVocalText !=null){cdtLaunchVocalText.cancel(); Log.i("launch","cdtLaunchVocalText.cancel()");}
        if(cdtLaunchVocalText2!=null){cdtLaunchVocalText2.cancel(); Log.i("launch","cdtLaunchVocalText2.cancel()");}
        // The session is deactivated before release, so it stops receiving media buttons before
        // its resources are freed.
        if (mediaSession != null)
        {
            if (mediaSession.isActive())
            {
                mediaSession.setActive(false);
            }
            mediaSession.release();

            Log.d("CustomMenu", "onDestroy mediaSession.release()");

        }
        // Any speech in progress is stopped, then the engine is shut down to free its service
        // connection.
        if(textToSpeech!=null)
        {
            Log.i("launch","tellUser.shutdown()");
            if (textToSpeech.isSpeaking())
            {
                textToSpeech.stop();
            }
            textToSpeech.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Back does not just close this screen: exit() removes the task and ends the whole process.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /* MEDIA SESSION CALLBACK CLASS */
    private class MediaSessionCallback extends MediaSessionCompat.Callback
    {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent)
        {
            // Takes the key event that the media button intent carries.
            KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Acts only on ACTION_DOWN, so one press and release counts once.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
            {
                // Any button press cuts off the current speech; only inside the confirmation
                // window does it also move on.
                stopTalkBack();
                if (waitingForConfirmation)
                {
                    // The flag is cleared before navigating, so a second quick press cannot start
                    // a second navigation.
                    waitingForConfirmation = false;
                    goToActivity(TrekNavigationActivity.class);
                }
            }
            // Hands the intent on to the default handling, which may turn it into play or pause
            // callbacks.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }
    }

//region TALKBACK METHODS
    /* Accessibility Methods */
    //Gère la synthèse vocale
    private static final int MY_DATA_CHECK_CODE = 0;
    /**
     * Receives the speech data check started in onCreate and, when the data is present, continues
     * the launch sequence.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d("launch", "onActivityResult");

        if (requestCode == MY_DATA_CHECK_CODE) {

            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The engine is created even on a rejected phone so that speech is available;
                // onInit reports its status later.
                textToSpeech = new TextToSpeech(this, this);
                // A rejected phone stops here, leaving the refusal message on screen.
                if(!phoneRejected) {
                    // If all permissions are already granted, files, log and timer are set up at
                    // once; otherwise the same steps wait for onRequestPermissionsResult.
                    if (checkPermissions()) {
                        Log.i("onActivityResult", "initialiseFileSystem()");
                        initialiseFileSystem();
                        Log.i("onActivityResult", "initialiseErrorLogFile()");
                        initialiseErrorLogFile();
                        Log.i("onActivityResult", "cdtLaunchVocalText.start()");
                        // cancel followed by start restarts the one-second countdown from the
                        // beginning, even if it was already running.
                        if(cdtLaunchVocalText!=null) {cdtLaunchVocalText.cancel(); cdtLaunchVocalText.start();}
                        Log.i("onActivityResult", "done");
                    }
                    else {
                        requestPermissions();
                    }
                }
            }

            else {
                //missing data, install it
                Intent installIntent = new Intent();
                // Voice data is missing: the engine's install screen opens, and this call does not
                // start the launch sequence.
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    /**
     * Set true by onInit only when the engine reports SUCCESS; on ERROR it stays false.
     */
    private boolean textToSpeechAvailable = false;
    public void onInit(int status){
        if (status == TextToSpeech.SUCCESS){
            Log.i("status", "SUCCESS");
            textToSpeechAvailable = true;
        }
        else if(status == TextToSpeech.ERROR){
            Log.i("status", "ERROR");
        }
    }

    /**
     * Joins the list with ArrayList.toString: ["Bonjour", "ami"] is spoken as "[Bonjour, ami]".
     * With queueFlush false, commas become periods ("[Bonjour. ami]"). Both branches use
     * QUEUE_FLUSH, so any speech in progress is cut off. With a null engine nothing is spoken.
     */
    private void feedTalkBack(ArrayList<String> vocalFeedback, boolean queueFlush)
    {
        Log.d("Custom", "feedTalkBack");
        if(textToSpeech != null)
        {
            if(queueFlush)
            {
                textToSpeech.speak(vocalFeedback.toString(), TextToSpeech.QUEUE_FLUSH, null, null);
            }
            else
            {
                textToSpeech.speak(vocalFeedback.toString().replace(",", "."), TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }
    }

    private void stopTalkBack()
    {
        // With touch exploration on, the screen reader is in use and only this activity's own
        // speech is stopped.
        if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled())
        {
            if(textToSpeech != null)
            {
                if (textToSpeech.isSpeaking())
                {
                    textToSpeech.stop();
                }
            }
        }
        else
        {
            // Without touch exploration, the layout's content description is emptied instead of
            // stopping speech.
            View view = findViewById(R.id.linearlayout);
            view.setContentDescription("");
        }
    }
//endregion


    private void exit()
    {
        // Stops speech before the process ends.
        if (textToSpeech != null && textToSpeech.isSpeaking())
        {
            textToSpeech.stop();
        }
        // finishAndRemoveTask clears the app from the recent tasks list, and System.exit(0) then
        // ends the process.
        finishAndRemoveTask();
        System.exit(0);
    }


    /* GO TO ACTIVITY METHOD */
    private void goToActivity(Class activityClass)
    {
        // The caller's class travels as the "parent" extra; Class is Serializable, so putExtra
        // accepts it.
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("parent", this.getClass());
        startActivity(intent);
        // Finishing here keeps Back on the next screen from returning to the launch screen.
        finish();
    }

    /* Diplay Initialisation Methods */

    private void initialiseFontSize()
    {
        // Forces the font scale to 1 so the system font size setting does not enlarge this app's
        // text, for example the 28sp refusal message.
        Configuration config = getResources().getConfiguration();
        config.fontScale = 1;

        getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private void initialiseRejectionView()
    {
        // The image is removed so that the text view can take the full screen.
        ImageView rejectedImage = findViewById(R.id.ivLaunch);
        linearlayout.removeView(rejectedImage);


        tvLaunch = findViewById(R.id.tvLaunch);
        tvLaunch.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Size is in sp units, so screen density still applies; the scale was pinned to 1 by
        // initialiseFontSize.
        tvLaunch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tvLaunch.setText(getString(R.string.sensorRejectionMessage));
        tvLaunch.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
        // Tapping the refusal message ends the app through exit().
        tvLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                exit();
            }
        });

    }

    /* Launch Event Methods */
    private void launchScript()
    {

        // Runs the same steps as cdtLaunchVocalText's onFinish: raise the flag, speak the prompt,
        // then start the three-second fallback.
        Log.d("launchScript", "onFinish");
        waitingForConfirmation = true;
        vocalFeedback.clear();
        vocalFeedback.add(getString(R.string.launch));
        feedTalkBack(vocalFeedback, true);

        Log.d("launchScript", "waitingTime");
        if(cdtLaunchVocalText2 != null)
        {
            cdtLaunchVocalText2.cancel();
        }
        // Cancels and replaces the shared second timer, as in the onCreate version, so only one
        // countdown is pending.
        cdtLaunchVocalText2 = new CountDownTimer(3000, 3000)
        {
            public void onTick(long l)
            {

            }
            public void onFinish()
            {
                Log.d("cdtLaunchVocalText2", "onFinish");
                cdtLaunchVocalText2.cancel();
                Log.d("cdtLaunchVocalText2", "cancellled");
                goToActivity(TrekNavigationActivity.class);
                Log.d("cdtLaunchVocalText2", "goToActivity");
            }
        }.start();
    }






    /* Permissions Initialisation Methods */
    private void requestPermissions() {
        // permissionsList collects the permission names to request; permissionsNeeded collects
        // readable labels, added only when addPermission returns false.
        List<String> permissionsNeeded = new ArrayList<String>();
        List<String> permissionsList = new ArrayList<String>();

        if (!addPermission(permissionsList, android.Manifest.permission.INTERNET))
        {
            permissionsNeeded.add(getString(R.string.internet));
        }
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_NETWORK_STATE))
        {
            permissionsNeeded.add(getString(R.string.network));
        }
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            permissionsNeeded.add(getString(R.string.coarseLocation));
        }
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
        {
            permissionsNeeded.add(getString(R.string.fineLocation));
        }
        if (!addPermission(permissionsList, android.Manifest.permission.DISABLE_KEYGUARD))
        {
            permissionsNeeded.add(getString(R.string.keyguard));
        }
        if (!addPermission(permissionsList, android.Manifest.permission.RECORD_AUDIO))
        {
            permissionsNeeded.add(getString(R.string.microphone));
        }
        if (!addPermission(permissionsList, android.Manifest.permission.VIBRATE))
        {
            permissionsNeeded.add(getString(R.string.vibrator));
        }
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            permissionsNeeded.add(getString(R.string.storage));
        }
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
        {
            // This label is a literal string, while the other labels come from resources.
            permissionsNeeded.add("à l'état du téléphone");
        }

        // A request is made only if something is missing and the system supports runtime
        // permissions (API 23+); the result arrives in onRequestPermissionsResult with code 124.
        if (permissionsList.size() > 0)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    //Vérifie que chaque autorisation de l'app a été donnée.
    private Boolean checkPermissions()
    {
        // Checks the same nine permissions that requestPermissions asks for and returns false at
        // the first one not granted; it returns true only when all nine are granted.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.DISABLE_KEYGUARD) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.VIBRATE) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        return true;
    }

    /**
     * On API 23+, adds a permission that is not granted to the list and returns false unless a
     * rationale should be shown. Example: on the first request,
     * shouldShowRequestPermissionRationale is false, so the permission is listed and false is
     * returned. It returns true when the permission is granted, when a rationale applies, or below
     * API 23.
     */
    private boolean addPermission(List<String> permissionsList, String permission)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        }
        return true;
    }


    ////Permet de vérifier que les différentes autorisations demandées ont été validées par l'utilisateur.
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 124 is handled here; other codes go to the superclass.
        switch (permissionRequestCode)
        {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Every entry starts as granted, so permissions left out of this request because
                // they were already granted still pass the check below.
                Map<String, Integer> perms = new HashMap<>();
                // Initialiser avec un état granted
                perms.put(android.Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.DISABLE_KEYGUARD, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.SYSTEM_ALERT_WINDOW, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // permissions and grantResults are index-aligned, so each result overwrites that
                // permission's default.
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // All nine permissions must be granted to continue. The SYSTEM_ALERT_WINDOW entry
                // is put in the map but not tested.
                if (perms.get(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.DISABLE_KEYGUARD) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        )
                {
                    //Si l'utilisateur a bien donné les autorisations demandées alors l'application pourra créer les différents dossiers nécessaires à son bon fonctionnement
                    initialiseFileSystem();
                    // Setup runs here in the same order as in onActivityResult: the folders first,
                    // then the error log, then the countdown.
                    initialiseErrorLogFile();

                    //Si les autorisations sont données dans l'application le compte à rebours lançant les script de demarrage peut commencer.
                    cdtLaunchVocalText.start();
                }
                else
                {
                    // On refusal, the message is spoken and no timer starts, so the app stays on
                    // this screen.
                    vocalFeedback.clear();
                    vocalFeedback.add(getString(R.string.permissionRefused));
                    feedTalkBack(vocalFeedback, true);

                }
                break;
            default:
                // Other request codes are passed to the platform's default handling.
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the app's folder tree on external storage. Each step has its own try/catch, so a
     * failure is logged and the following steps still run.
     */
    private void initialiseFileSystem(){
        Log.i("initialiseFileSystem","in");
        /* ***** Création des dossiers */
        File appDirectory = new File(Environment.getExternalStorageDirectory()+"/MonStrasTour");
        try
        {
            // mkdirs also creates any missing parent folders.
            if (! appDirectory.isDirectory())
            {
                appDirectory.mkdirs(); // Création de l'arborescence
            }
        }
        catch(Exception e){Log.e("initialiseFileSystem",e.toString());}

        /*Création des fichiers nécessaires à l'application*/
        Log.i("initialiseFileSystem","SmartDog");

        //création du fichier dossier_general
        try
        { String FILENAME = "/dossier_general.txt";
            // Overwritten on every launch with the single character "1".
            FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+FILENAME);
            // The digits are ASCII, so each character becomes one byte under the default charset,
            // and the bytes are written one at a time.
            byte[] data="1".getBytes();
            for(byte b : data) { fos.write(b); }
            fos.close();
        }
        catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
        Log.i("initialiseFileSystem","dossier_general");

        //création du dossier adresse
        try
        {
            File menage;
            // If the address folder exists, its entries are deleted on every launch; otherwise it
            // is created. File.delete cannot remove a non-empty subfolder.
            if (new File(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/adresse/").isDirectory())
            {
                menage= new File(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/adresse/");
                // list() can return null; the for loop would then throw, and the catch below logs
                // it.
                String[] filesList = menage.list();
                for (String aFilesList : filesList) {
                    new File(Environment.getExternalStorageDirectory() + "/MonStrasTour" + "/adresse/" + aFilesList).delete();
                }
            }
            else
            {
                new File(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/adresse").mkdirs(); // Création de l'arborescence
            }
        }
        catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
        Log.i("initialiseFileSystem","adresse");

        //creation dossier Miscellaneous que s'il n'existe pas
        if (! new File(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous").isDirectory())
        {
            // The settings files are seeded only when this folder is missing, so values changed
            // later survive relaunches; deleting the folder restores these defaults.
            new File(Environment.getExternalStorageDirectory() + "/MonStrasTour" + "/Miscellaneous").mkdirs(); // Création de l'arborescence

            try
            {
                // Like each file below, this one gets a short fixed text value; a file that
                // already exists is truncated.
                String FILENAME = "/cote.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="4".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","cote");


            try
            {
                String FILENAME = "/correct_degrees.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous"+ FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","correct_degrees");


            try
            {
                String FILENAME = "/champ_magne.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" + FILENAME);
                byte[] data="48".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","champ_magne");


            try
            {
                String FILENAME = "/decli_magne.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" + FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","decli_magne");


            try
            {
                String FILENAME = "/incli_magne.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" + FILENAME);
                byte[] data="64".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","incli_magne");

            try
            {
                String FILENAME = "/mode_navigation.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" + FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();

            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","mode_navigation");

            try
            {
                String FILENAME = "/precision.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" + FILENAME);
                byte[] data="15".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","precision");

            try
            {
                String FILENAME = "/distance_com.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="60".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","distance_com");

            try
            {
                String FILENAME = "/hysteresisHautDanger.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="22".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","hysteresisHautDanger");

            try
            {
                String FILENAME = "/hysteresisBasDanger.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="5".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","hysteresisBasDanger");

            try
            {
                String FILENAME = "/mode_marche.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="5".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","mode_marche");

            try
            {
                String FILENAME = "/mode_auto.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="3".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","mode_auto");


            try
            {
                String FILENAME = "/centralle.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","centralle");


            try
            {
                String FILENAME = "/instruc_google.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","instruc_google");

            try
            {
                String FILENAME = "/googleQueries.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","googleQueries");

            try
            {
                String FILENAME = "/bingQueries.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","bingQueries");

            try
            {
                String FILENAME = "/geonamesQueries.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","geonamesQueries");

            try
            {
                String FILENAME = "/temps.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="10".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","temps");

            try
            {
                String FILENAME = "/additionalInformation.txt";
                FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour"+"/Miscellaneous" +FILENAME);
                byte[] data="0".getBytes();
                for(byte b : data) { fos.write(b); }
                fos.close();
            }
            catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
            Log.i("initialiseFileSystem","additionalInformation");
        }

        // Recordings folder: it and its seed files are created only when the folder is absent.
        File routesDirectory = new File(Environment.getExternalStorageDirectory()+"/MonStrasTour/Enr_trajet");
        try
        {
            if (! routesDirectory.isDirectory())
            {
                new File(Environment.getExternalStorageDirectory()+"/MonStrasTour/Enr_trajet").mkdirs(); // Création de l'arborescence

                try
                {
                    // select4.txt is written only when it does not already exist.
                    File file = new File(Environment.getExternalStorageDirectory()+"/MonStrasTour/Enr_trajet/select4.txt");
                    if(!file.exists())
                    {
                        FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory()+"/MonStrasTour/Enr_trajet/select4.txt");
                        byte[] data="Mon Stras Tour".getBytes();
                        for(byte b : data) { fos.write(b); }
                        fos.close();
                    }
                }
                catch(IOException e){
                }

                // The subfolder must exist before the copy below can open its target file.
                new File(Environment.getExternalStorageDirectory()+"/MonStrasTour/Enr_trajet/Rando").mkdirs(); // Création de l'arborescence


                try
                {
                    File file = new File(Environment.getExternalStorageDirectory()+"/MonStrasTour/Enr_trajet/Rando/Mon Stras Tour.txt");
                    FileOutputStream fos = new FileOutputStream(file);
                    // The raw resource is found by name at runtime. If it is absent, getIdentifier
                    // returns 0 and openRawResource throws Resources.NotFoundException, which is a
                    // RuntimeException, so the outer catch logs it rather than this IOException
                    // handler.
                    InputStream inputStream = getResources().openRawResource(getResources().getIdentifier("mon_stras_tour", "raw",getPackageName()));
                    // The copy uses a buffer sized by available() and a single read call.
                    byte[] buffer= new byte[inputStream.available()];
                    inputStream.read(buffer);
                    fos.write(buffer);
                    inputStream.close();
                    fos.close();
                }
                catch(IOException e){
                }
            }
        }
        catch(Exception e){Log.e("initialiseFileSystem",e.toString());}
        Log.i("initialiseFileSystem","Enr_trajet/Rando");
    }

    /**
     * Ensures the log folder exists, deletes the previous errorLog.txt so each launch starts
     * empty, then starts a logcat process that writes error entries to that file.
     */
    private void initialiseErrorLogFile(){
        /*Récupère les erreurs causant crash de l'application*/
        Log.i("initialiseErrorLogFile","in");
        File appDirectory = new File(Environment.getExternalStorageDirectory() + "/MonStrasTour");
        File logDirectory = new File(appDirectory + "/Log");
        File logFile = new File(logDirectory, "errorLog.txt");
        try
        {
            if (!appDirectory.exists())
            {
                Log.i("initialiseErrorLogFile","appDirectory.mkdir");
                // mkdir creates a single level, so the app folder must be created before the Log
                // folder inside it.
                appDirectory.mkdir();
            }
            if (!logDirectory.exists())
            {
                Log.i("initialiseErrorLogFile","logDirectory.mkdir");
                logDirectory.mkdir();
            }
            if (logFile.exists())
            {
                Log.i("initialiseErrorLogFile","logFile.delete");
                logFile.delete();
            }
        }
        catch(Exception e){Log.e("initialiseErrorLogFile",e.toString());}
        Log.i("initialiseErrorLogFile","done");
        try
        {
            // Clears the log buffer so that entries from earlier runs are not copied into the new
            // file.
            Runtime.getRuntime().exec("logcat -c");
            // Keeps error-level entries tagged with the app label or AndroidRuntime and silences
            // every other tag with *:S. For a label "App" this gives "logcat -f …/Log/errorLog.txt
            // App:E AndroidRuntime:E *:S". exec(String) splits on whitespace, so a label
            // containing spaces becomes several arguments.
            String command = ("logcat -f "+ logFile + " " + getApplicationInfo().loadLabel(getPackageManager()).toString() + ":E AndroidRuntime:E *:S");
            Runtime.getRuntime().exec(command);
        }
        catch(Exception e)
        {
            Log.e("initialiseErrorLogFile",e.toString());
            Log.e(this.getApplicationInfo().loadLabel(this.getPackageManager()).toString(),e.toString());
            e.printStackTrace();
        }
        Log.i("initialiseErrorLogFile","done");
    }



    /* Sensor Event Listener Methods */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent){}

    /**
     * Like onSensorChanged above, this is empty: it satisfies the SensorEventListener interface,
     * and no sensor readings are handled in this class.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i){}
}
