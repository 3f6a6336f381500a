/*
 * Stand-in for the support library's ActionBarActivity, which no registry here serves.
 * The activities call only members of android.app.Activity, so this is an Activity and
 * nothing more; the action bar comes from the framework theme in the manifest.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
