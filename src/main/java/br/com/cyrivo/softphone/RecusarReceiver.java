package br.com.cyrivo.softphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Botão "Recusar" da notificação de chamada nativa: só cancela a notificação, localmente.
 */
public class RecusarReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A null callId clears the notification whatever call it shows.
    ChamadaService.cancelar(context, null);
  }
}
