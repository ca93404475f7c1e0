/*
 * Tests ChamadaService's handling of push messages without Firebase by building a RemoteMessage
 * and passing it straight to onMessageReceived, then reading the notification posted under
 * ChamadaService.NOTIFICACAO from the shadow NotificationManager. They check the call
 * notification's text, flags, timeout and intents; the cases where nothing is shown; cancellation
 * by call id; the decline action; and how the answer intent makes MainActivity show over the lock
 * screen. setUp resets static state first, because it survives from one test to the next.
 */
package br.com.cyrivo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChamadaServiceTest {

  private ChamadaService servico;
  private ShadowNotificationManager notificacoes;

  @Before
  public void setUp() {
    // Both statics outlive a test in Robolectric's sandbox.
    MainActivity.emPrimeiroPlano = false;
    servico = Robolectric.setupService(ChamadaService.class);
    ChamadaService.cancelar(servico, null);
    notificacoes = shadowOf(servico.getSystemService(NotificationManager.class));
  }

  /** Does Firebase's part: hands the service a push with these data, given as key, value, … */
  private void push(String... dados) {
    RemoteMessage.Builder mensagem = new RemoteMessage.Builder("softphone@fcm.googleapis.com");
    // Arguments are read as key, value pairs; an odd count makes dados[i + 1] throw on the last
    // key.
    for (int i = 0; i < dados.length; i += 2) mensagem.addData(dados[i], dados[i + 1]);
    servico.onMessageReceived(mensagem.build());
  }

  private void chamada(String callId) {
    // sentAt is the current time, so the push passes the age check that pushRules shows dropping a
    // push 40 s old.
    push("type", "call", "callId", callId, "caller", "1133334444", "name", "Ana", "extension", "201",
      "sentAt", String.valueOf(System.currentTimeMillis()));
  }

  private Notification mostrada() {
    return notificacoes.getNotification(ChamadaService.NOTIFICACAO);
  }

  @Test
  public void callPushShowsTheFullScreenCallNotification() {
    chamada("c1");
    Notification n = mostrada();

    assertEquals(ChamadaService.CANAL, n.getChannelId());
    assertEquals(Notification.CATEGORY_CALL, n.category);
    assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
    // Caller and extension are joined as caller + " · ramal " + extension, e.g. 1133334444 and 201
    // give the text here.
    assertEquals("1133334444 · ramal 201", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // FLAG_INSISTENT makes the notification's sound repeat until it is dismissed or answered.
    assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    // The notification expires on its own after VALIDADE_MS, so an unanswered call does not stay
    // on screen.
    assertEquals(ChamadaService.VALIDADE_MS, n.getTimeoutAfter());
    // The full-screen intent and the answer action open the same call URL with the call id and
    // differ only in acao: tocar here, atender for the answer button.
    assertEquals("https://chat.softphone.example/app/chamada?acao=tocar&id=c1",
      shadowOf(n.fullScreenIntent).getSavedIntent().getDataString());
    assertEquals(2, n.actions.length);
    // The first action is the decline button; its intent names the RecusarReceiver component
    // instead of a URL.
    assertEquals(RecusarReceiver.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("https://chat.softphone.example/app/chamada?acao=atender&id=c1",
      shadowOf(n.actions[1].actionIntent).getSavedIntent().getDataString());
  }

  @Test
  public void pushRules() {
    // In front: nothing shown.
    MainActivity.emPrimeiroPlano = true;
    chamada("c1");
    assertNull(mostrada());
    MainActivity.emPrimeiroPlano = false;

    // Older than 35 s, or of another type: nothing shown.
    push("type", "call", "callId", "c1", "sentAt", String.valueOf(System.currentTimeMillis() - 40_000));
    push("type", "message", "callId", "c1");
    assertNull(mostrada());

    // Missing fields fall back.
    push("type", "call");
    assertEquals("Número desconhecido", mostrada().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Chamada no ramal ", mostrada().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void cancelPushRemovesOnlyTheShownCall() {
    chamada("c1");
    // A cancel for a different call id must leave c1's notification in place.
    push("type", "cancel", "callId", "c2");
    assertNotNull(mostrada());

    push("type", "cancel", "callId", "c1");
    assertNull(mostrada());
  }

  @Test
  public void declineButtonRemovesTheNotification() throws Exception {
    chamada("c1");
    mostrada().actions[0].actionIntent.send();
    // send() only queues the broadcast; idling the main looper lets RecusarReceiver run before the
    // check.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(mostrada());
  }

  @Test
  public void answerOpensOverTheLockScreen() {
    chamada("c1");
    // The answer button's saved intent is reused to launch the activity, as tapping it would.
    Intent atender = shadowOf(mostrada().actions[1].actionIntent).getSavedIntent();

    // Cold start, then leaving the app.
    ActivityController<MainActivity> frio = MainActivityTest.iniciar(atender);
    ShadowActivity tela = shadowOf(frio.get());
    assertTrue(tela.getShowWhenLocked() && tela.getTurnScreenOn());
    // Stopping the activity turns both flags off, so a later open does not appear over the lock
    // screen.
    frio.pause().stop();
    assertFalse(tela.getShowWhenLocked() || tela.getTurnScreenOn());

    // An app opened another way does not show over the lock screen, until the call reaches it.
    ActivityController<MainActivity> aberto = MainActivityTest.iniciar(null);
    tela = shadowOf(aberto.get());
    assertFalse(tela.getShowWhenLocked() || tela.getTurnScreenOn());
    // newIntent delivers the answer to the already running activity, which must then turn both
    // flags on.
    aberto.newIntent(atender);
    assertTrue(tela.getShowWhenLocked() && tela.getTurnScreenOn());
  }
}
