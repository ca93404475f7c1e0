/*
 * Turns data-only push messages into an incoming-call notification with answer and decline
 * actions: a "call" message shows it when the activity is not in front and the push is fresh, and
 * a "cancel" message removes it. Every call shares one notification id, and the static
 * chamadaAtual keeps the shown call id so that a cancel for a different call is ignored.
 */
package br.com.cyrivo.softphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recebe os pushes de chamada (FCM) e mostra a notificação full-screen/CallStyle de chamada
 * recebida quando o app não está em primeiro plano; também a cancela quando chega um "cancel".
 */
public class ChamadaService extends FirebaseMessagingService {

  static final String CANAL = "chamadas";
  static final int NOTIFICACAO = 4100;
  /**
   * Used both as the maximum push age and as the notification timeout, so the ring is dropped
   * after the same window.
   */
  static final long VALIDADE_MS = 35_000;

  /**
   * Set only after notify succeeds, so a failed notify keeps the previous id, and cleared by every
   * cancel that passes the id check.
   */
  private static String chamadaAtual;

  @Override
  public void onNewToken(String token) {
    // Nada a fazer aqui.
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> dados = message.getData();
    String tipo = dados.get("type");

    if ("cancel".equals(tipo)) {
      cancelar(this, dados.get("callId"));
      return;
    }
    if (!"call".equals(tipo)) return;

    // Com o app na frente, não mostra a notificação.
    if (MainActivity.emPrimeiroPlano) return;

    // Ignora o push se ele chegou depois da validade da chamada.
    try {
      // A missing or non-numeric sentAt throws and is caught, and the notification is still shown.
      // With the 35000 ms limit, a push sent 10000 ms ago is shown and one sent 40000 ms ago is
      // dropped.
      long enviadoEm = Long.parseLong(dados.get("sentAt"));
      if (System.currentTimeMillis() - enviadoEm > VALIDADE_MS) return;
    } catch (Exception ignored) {}

    mostrar(this, dados);
  }

  static void criarCanal(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // An app cannot change a channel's sound or vibration once the channel exists, so an existing
    // channel is kept as it is.
    if (nm.getNotificationChannel(CANAL) != null) return;

    NotificationChannel canal = new NotificationChannel(
      CANAL, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH);
    canal.setDescription("Toque das ligações para o seu ramal com o app fechado");
    canal.setSound(
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
    canal.enableVibration(true);
    canal.setVibrationPattern(new long[] { 0, 800, 400, 800 });
    canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(canal);
  }

  /**
   * The data URI carries the action and the encoded call id, and MainActivity checks its path to
   * show itself over the lock screen.
   */
  static PendingIntent abrirApp(Context context, String acao, String callId, int requestCode) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse("https://chat.softphone.example/app/chamada?acao=" + acao + "&id=" + Uri.encode(callId)));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(context, requestCode, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void mostrar(Context context, Map<String, String> dados) {
    criarCanal(context);

    // With no name and an empty caller, the title becomes "Número desconhecido" and the text
    // becomes "Chamada no ramal " plus the extension, which may be empty.
    String callId = dados.get("callId") != null ? dados.get("callId") : "";
    String caller = dados.get("caller") != null && !dados.get("caller").isEmpty() ? dados.get("caller") : "Número desconhecido";
    String name = dados.get("name") != null && !dados.get("name").isEmpty() ? dados.get("name") : caller;
    String ext = dados.get("extension") != null ? dados.get("extension") : "";

    PendingIntent recusarIntent = PendingIntent.getBroadcast(
      context, 3, new Intent(context, RecusarReceiver.class).putExtra("callId", callId),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The same ring intent serves as both the tap target and the full-screen intent.
    PendingIntent fullScreen = abrirApp(context, "tocar", callId, 1);
    PendingIntent atender = abrirApp(context, "atender", callId, 2);

    Person chamador = new Person.Builder()
      .setName(name).setImportant(true).build();

    Notification notificacao = new NotificationCompat.Builder(context, CANAL)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle(name)
      .setContentText(name.equals(caller) ? "Chamada no ramal " + ext : caller + " · ramal " + ext)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(true)
      .setTimeoutAfter(VALIDADE_MS)
      .setContentIntent(fullScreen)
      .setFullScreenIntent(fullScreen, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(chamador, recusarIntent, atender))
      .build();
    // FLAG_INSISTENT makes the ringtone repeat until the notification is cancelled or opened.
    notificacao.flags |= Notification.FLAG_INSISTENT;

    try {
      NotificationManagerCompat.from(context).notify(NOTIFICACAO, notificacao);
      chamadaAtual = callId;
    } catch (SecurityException ignored) {
      // Sem permissão de notificação: a chamada não é mostrada.
    }
  }

  static void cancelar(Context context, String callId) {
    // Only a known id that differs from the shown one is skipped. A null id, as the decline
    // receiver sends, or no recorded call cancels in any case. For example, if "a" is shown, a
    // cancel for "b" does nothing, while a cancel for "a" or for null removes it.
    if (callId != null && chamadaAtual != null && !callId.equals(chamadaAtual)) return;
    NotificationManagerCompat.from(context).cancel(NOTIFICACAO);
    chamadaAtual = null;
  }
}
