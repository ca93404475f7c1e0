/*
 * Checks that MainActivity starts with its Capacitor bridge, the AudioSaida plugin and a
 * high-importance call notification channel. It also provides iniciar, which the other two test
 * classes use to start the activity.
 */
package br.com.cyrivo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** Starts MainActivity as Android does, with the WebView package that Capacitor's bridge checks. */
  static ActivityController<MainActivity> iniciar(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    // Set before buildActivity, because setup() runs onCreate, where the bridge is created and
    // reads this package.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  @Test
  public void startsWithBridgeAudioPluginAndCallChannel() {
    // The first instance is fully destroyed, so the second start is a real relaunch over saved
    // state.
    iniciar(null).pause().stop().destroy();
    // The second start compares the app's version with the one the first start saved.
    MainActivity activity = iniciar(null).get();

    assertNotNull(activity.getBridge().getPlugin("AudioSaida"));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    // IMPORTANCE_HIGH is the level at which Android shows the channel's notifications as heads-up
    // alerts, which incoming calls need.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(ChamadaService.CANAL).getImportance());
  }
}
