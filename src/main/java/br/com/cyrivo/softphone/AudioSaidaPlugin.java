/*
 * Exposes one bridge method that switches call audio between the built-in speaker and the default
 * route, and answers the web side by resolving or rejecting the PluginCall.
 */
package br.com.cyrivo.softphone;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Liga ou desliga o viva-voz durante a chamada. Em SDK 31+ usa setCommunicationDevice();
 * em versões anteriores usa setMode/setSpeakerphoneOn.
 */
@CapacitorPlugin(name = "AudioSaida")
public class AudioSaidaPlugin extends Plugin {

  @PluginMethod
  public void vivaVoz(PluginCall call) {
    // A missing "ligado" option means off, and comparing against TRUE also turns a null result
    // into false.
    boolean ligado = Boolean.TRUE.equals(call.getBoolean("ligado", false));
    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    if (audio == null) { call.reject("sem controle de áudio"); return; }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // API nova (Android 12+).
      if (!ligado) {
        audio.clearCommunicationDevice();
        call.resolve();
        return;
      }
      // Resolves on the first built-in speaker the system accepts; if none is listed or every
      // attempt returns false, control falls through to the rejection.
      for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
          if (audio.setCommunicationDevice(d)) { call.resolve(); return; }
        }
      }
      call.reject("alto-falante não disponível");
    } else {
      // API antiga, para Android 11 e anteriores.
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
      audio.setSpeakerphoneOn(ligado);
      call.resolve();
    }
  }
}
