package open.way.monstrastour.Views.MenuActivities;

import static open.way.monstrastour.Views.MenuActivities.LaunchRun.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.media.AudioManager;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import open.way.monstrastour.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private Activity activity;

    @Test
    public void opensWithPictureScreenKeptOnMusicVolumeAndFontScaleOne() throws Exception {
        RuntimeEnvironment.setFontScale(2f);
        activity = open(SENSORS).get();
        assertNotNull(((ImageView) activity.findViewById(R.id.ivLaunch)).getDrawable());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
