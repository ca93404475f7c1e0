/*
 * Robolectric tests that drive the AudioSaida plugin's vivaVoz method the way the page would. A
 * JSON message is posted to the WebView's androidBridge interface, the plugin thread and then the
 * main looper are drained, and the last JavaScript the WebView evaluated is read as the page's
 * answer. The shadow AudioManager controls which communication devices exist, and each test starts
 * from a fresh MainActivity built in setUp.
 */
package br.com.cyrivo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioSaidaPluginTest {

  private WebView webView;
  private AudioManager audio;

  @Before
  public void setUp() {
    MainActivity activity = MainActivityTest.iniciar(null).get();
    webView = activity.getBridge().getWebView();
    audio = activity.getSystemService(AudioManager.class);
  }

  /** Calls AudioSaida.vivaVoz as the page does, through the bridge, and returns the page's answer. */
  private String vivaVoz(String opcoes) {
    // This is the object the page posts to, so going through it exercises the bridge's routing by
    // pluginId and methodName as well as the plugin.
    MessageHandler ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    // The options text is spliced in as raw JSON, so callers must pass a valid JSON object.
    ponte.postMessage("{\"callbackId\":\"7\",\"pluginId\":\"AudioSaida\",\"methodName\":\"vivaVoz\",\"options\":" + opcoes + "}");
    // The call runs on the looper thread named CapacitorPlugins, and the reply is then posted to
    // the main looper; both must be idled in this order before the answer has been evaluated in
    // the WebView.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  /**
   * Lists the built-in speaker as the only device; without this call the list is empty, which the
   * second test relies on.
   */
  private void listarAltoFalante() {
    AudioDeviceInfo altoFalante = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    shadowOf(audio).setAvailableCommunicationDevices(Collections.singletonList(altoFalante));
  }

  @Test
  public void speakerOnFromThePage() {
    listarAltoFalante();
    String resposta = vivaVoz("{\"ligado\":true}");

    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    assertTrue(resposta, resposta.contains("\"success\":true"));
  }

  @Test
  public void noSpeakerListedRejectsAndOffClearsTheDevice() {
    String resposta = vivaVoz("{\"ligado\":true}");
    assertTrue(resposta, resposta.contains("\"success\":false") && resposta.contains("alto-falante não disponível"));

    listarAltoFalante();
    // The speaker is turned on first, so the assertNull below shows that false clears a device
    // that was set.
    vivaVoz("{\"ligado\":true}");
    resposta = vivaVoz("{\"ligado\":false}");
    assertNull(audio.getCommunicationDevice());
    assertTrue(resposta, resposta.contains("\"success\":true"));
  }
}
