/*
 * Stand-in for the host SDK's main screen, io.dcloud.PandoraEntry, which no registry serves and
 * which is not rebuilt here: a plain Activity, so that the launch screen has a screen to open.
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
