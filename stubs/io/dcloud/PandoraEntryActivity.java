// Stand-in for the host app's entry Activity, which the recording notification opens when tapped.
package io.dcloud;

import android.app.Activity;

/**
 * Empty here, unlike the runtime's entry Activity, which launches the app.
 */
public class PandoraEntryActivity extends Activity {
}
