package open.way.monstrastour.Views.TrekActivities;

import android.app.Activity;

/**
 * Stand-in for the navigation screen, which is not part of this code: LaunchActivity only starts
 * it, with the extra "parent", and it shows nothing.
 */
public class TrekNavigationActivity extends Activity {
}
