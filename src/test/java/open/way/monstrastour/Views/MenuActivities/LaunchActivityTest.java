/*
 * Checks, under Robolectric, the screen the launcher opens: how it looks, the refusal it shows
 * when a sensor is missing, the voice-data and permission branches, the app folder it writes on
 * external storage, and the timed hand-off to TrekNavigationActivity. Each test builds the screen
 * through start or startPassed, which keep the controller and the activity in fields. It then
 * drives the screen with LaunchRun's static steps: answering the voice check and the permission
 * request, pressing the media button and letting the main looper's clock run. Spoken text is read
 * from the last TextToSpeech instance, and started activities are drained oldest first through
 * startedNames.
 */
package open.way.monstrastour.Views.MenuActivities;

import static open.way.monstrastour.Views.MenuActivities.LaunchRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import open.way.monstrastour.R;
import open.way.monstrastour.Views.TrekActivities.TrekNavigationActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Set by start and kept so that idle can destroy the screen once it finishes, as the system
     * would.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * open adds the sensors before setup, so the screen already sees them while it is created.
     */
    private void start(int... sensorTypes) throws Exception {
        controller = open(sensorTypes);
        activity = controller.get();
    }

    /** A phone with the three sensors and the given permissions, whose voice-data check passed. */
    private void startPassed(String... granted) throws Exception {
        // Granting before start decides which permissions the screen later asks for; an empty
        // array grants nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        start(SENSORS);
        // answerVoiceCheck answers the next activity started for result, which at this point is
        // the voice-data check.
        answerVoiceCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
    }

    private String spoken() {
        TextToSpeech textToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Null either when no TextToSpeech was built or when it has spoken nothing yet.
        return textToSpeech == null ? null : shadowOf(textToSpeech).getLastSpokenText();
    }

    /**
     * The expected spoken form is the string resource wrapped in square brackets: a resource
     * reading X is expected as [X].
     */
    private String phrase(int id) {
        return "[" + activity.getString(id) + "]";
    }

    /**
     * Drains the started-activity list, so a second call returns only the intents started since
     * the first.
     */
    private List<String> startedNames() {
        return started().stream().map(LaunchRun::name).collect(Collectors.toList());
    }

    @Test
    public void opensWithPictureScreenKeptOnMusicVolumeAndFontScaleOne() throws Exception {
        // Font scale 2 is set before the screen exists; the last assertion expects the screen's
        // configuration back at 1.
        RuntimeEnvironment.setFontScale(2f);
        start(SENSORS);
        assertNotNull(((ImageView) activity.findViewById(R.id.ivLaunch)).getDrawable());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void phoneLackingAnySensorIsRefusedGoesNoFurtherAndTapEndsApp() throws Exception {
        TextView refusal = null;
        // Removes one sensor per round, so each of the three is shown to be required on its own.
        for (int missing : SENSORS) {
            // Without a reset, sensors added in earlier rounds would stay in the shadow sensor
            // manager.
            ShadowSensorManager.reset();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            // Keeps every sensor but the missing one: with the accelerometer missing, magnetic
            // field and gyroscope remain.
            start(Arrays.stream(SENSORS).filter(type -> type != missing).toArray());
            assertNull(activity.findViewById(R.id.ivLaunch));
            refusal = activity.findViewById(R.id.tvLaunch);
            assertEquals(activity.getString(R.string.sensorRejectionMessage), refusal.getText().toString());
            // 28sp converted with the current display metrics; the 0.01 tolerance absorbs float
            // rounding.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, activity.getResources().getDisplayMetrics()),
                    refusal.getTextSize(), 0.01f);
            assertEquals(TextView.TEXT_ALIGNMENT_CENTER, refusal.getTextAlignment());
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, refusal.getLayoutParams().height);

            // Even with voice data present and five seconds gone by, the refused screen builds a
            // TextToSpeech but speaks nothing, writes no folder and does not finish.
            answerVoiceCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
            idle(controller, Duration.ofSeconds(5));
            assertNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
            assertNull(spoken());
            assertFalse(appFolder().exists());
            assertFalse(activity.isFinishing());
        }
        // Tapping the refusal text left from the last round must call System.exit and finish the
        // screen.
        assertTrue(endsProcess(refusal::performClick));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void voiceDataFailureOpensInstallerAndNothingElse() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        start(SENSORS);
        answerVoiceCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        idle(controller, Duration.ofSeconds(5));
        // Only the check and the installer are started, in that order, and no TextToSpeech is ever
        // built.
        assertEquals(Arrays.asList(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), startedNames());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertFalse(appFolder().exists());
    }

    @Test
    public void missingPermissionsAreRequestedAndAllowingGoesOn() throws Exception {
        // Grants the first eight permissions, leaving READ_PHONE_STATE, the ninth, as the only one
        // requested.
        startPassed(Arrays.copyOf(PERMISSIONS, 8));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        assertFalse(appFolder().exists());

        // Allowing creates the app folder at once, before any clock time passes; the launch phrase
        // follows one second later.
        answerPermissions(activity, true);
        assertTrue(new File(appFolder(), "dossier_general.txt").exists());
        idle(controller, Duration.ofSeconds(1));
        assertEquals(phrase(R.string.launch), spoken());
    }

    @Test
    public void refusedPermissionsAreSpokenAndStartNothing() throws Exception {
        startPassed();
        answerPermissions(activity, false);
        assertEquals(phrase(R.string.permissionRefused), spoken());
        // Five seconds later the refusal is still the last phrase, so no timer goes on to the
        // launch phrase or the next screen.
        idle(controller, Duration.ofSeconds(5));
        assertEquals(phrase(R.string.permissionRefused), spoken());
        assertFalse(activity.isFinishing());
        assertFalse(appFolder().exists());
    }

    @Test
    public void appFolderIsWrittenThenRefreshedOnLaterStart() throws Exception {
        startPassed(PERMISSIONS);
        File miscellaneous = new File(appFolder(), "Miscellaneous");
        // Fresh contents: the general folder holds 1, cote.txt holds 4, temps.txt holds 10, and
        // the route copied from the raw resource is selected under its name.
        assertEquals("1", read(new File(appFolder(), "dossier_general.txt")));
        assertEquals("4", read(new File(miscellaneous, "cote.txt")));
        assertEquals("10", read(new File(miscellaneous, "temps.txt")));
        assertEquals("Mon Stras Tour", read(new File(appFolder(), "Enr_trajet/select4.txt")));
        try (InputStream route = activity.getResources().openRawResource(R.raw.mon_stras_tour)) {
            assertEquals(new String(route.readAllBytes()), read(new File(appFolder(), "Enr_trajet/Rando/Mon Stras Tour.txt")));
        }
        assertTrue(new File(appFolder(), "adresse").isDirectory());

        // Overwrites one file in each of three folders to see which of them the next start clears
        // and which it keeps.
        for (String[] file : new String[][] {{"adresse/old.txt", "x"}, {"Miscellaneous/cote.txt", "7"}, {"Log/errorLog.txt", "old"}}) {
            try (FileWriter writer = new FileWriter(new File(appFolder(), file[0]))) {
                writer.write(file[1]);
            }
        }
        // The second start reuses the folder the first one wrote.
        startPassed();
        // adresse is emptied and Log loses its file while the folder itself stays, but the edited
        // cote.txt keeps 7.
        assertEquals(0, new File(appFolder(), "adresse").list().length);
        assertEquals("7", read(new File(miscellaneous, "cote.txt")));
        assertTrue(new File(appFolder(), "Log").isDirectory());
        assertFalse(new File(appFolder(), "Log/errorLog.txt").exists());
    }

    @Test
    public void launchPhraseAfterOneSecondThenTrekNavigationThreeSecondsLater() throws Exception {
        startPassed(PERMISSIONS);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // 999 ms and then 1 ms pin the phrase to exactly one second after the voice check; 2999 ms
        // more show that the hand-off has not happened by then.
        idle(controller, Duration.ofMillis(999));
        assertNull(spoken());
        idle(controller, Duration.ofMillis(1));
        assertEquals(phrase(R.string.launch), spoken());
        idle(controller, Duration.ofMillis(2999));
        assertFalse(activity.isFinishing());

        // The clock-only idle leaves the finished screen undestroyed while its started intent is
        // read.
        idle(Duration.ofMillis(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrekNavigationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LaunchActivity.class, next.getSerializableExtra("parent"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaButtonMovesOnOnlyInConfirmationWindowAndOnce() throws Exception {
        startPassed(PERMISSIONS);
        // A press before the one-second mark is ignored: the layout's content description is empty
        // and the screen stays open.
        pressMediaButton(activity);
        assertEquals("", activity.findViewById(R.id.linearlayout).getContentDescription());
        assertFalse(activity.isFinishing());

        idle(controller, Duration.ofSeconds(1));
        // At one second the press finishes the screen at once; five more seconds add no second
        // TrekNavigationActivity start after the voice check.
        pressMediaButton(activity);
        assertTrue(activity.isFinishing());
        idle(controller, Duration.ofSeconds(5));
        assertEquals(Arrays.asList(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, TrekNavigationActivity.class.getName()), startedNames());
    }

    @Test
    public void backEndsTheApp() throws Exception {
        start(SENSORS);
        assertTrue(endsProcess(() -> activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
        assertTrue(activity.isFinishing());
    }
}
