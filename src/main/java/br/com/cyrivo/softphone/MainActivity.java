package br.com.cyrivo.softphone;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * Vira true enquanto a Activity está em primeiro plano. O ChamadaService consulta essa flag
   * pra não mostrar a notificação de chamada com o app na frente.
   */
  static volatile boolean emPrimeiroPlano = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registra o plugin Capacitor de áudio antes do super.onCreate().
    registerPlugin(AudioSaidaPlugin.class);
    // Capacitor builds its bridge here and loads only plugins registered before it.
    super.onCreate(savedInstanceState);
    ChamadaService.criarCanal(this);
    // Covers a cold start from the notification. A running task gets the intent through
    // onNewIntent.
    acordarSeChamada(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // App já aberto recebendo uma nova intent (ex.: toque na ligação recebida).
    super.onNewIntent(intent);
    acordarSeChamada(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Set in onResume and cleared in onPause, so a paused but still visible Activity lets the
    // notification show.
    emPrimeiroPlano = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    emPrimeiroPlano = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Deixa de mostrar por cima da tela bloqueada ao sair da frente.
    mostrarSobreBloqueio(false);
  }

  /**
   * Só abre a tela por cima do bloqueio quando a intent é de uma ligação (caminho /app/chamada
   * do ChamadaService.abrirApp), não pra qualquer abertura do app.
   */
  private void acordarSeChamada(Intent intent) {
    Uri uri = intent != null ? intent.getData() : null;
    // Only the path is compared; the host and query are not checked.
    if (uri != null && "/app/chamada".equals(uri.getPath())) {
      mostrarSobreBloqueio(true);
    }
  }

  private void mostrarSobreBloqueio(boolean ativo) {
    // API 27+ uses the Activity methods; older versions toggle the window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(ativo);
      setTurnScreenOn(ativo);
    } else if (ativo) {
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } else {
      getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }
}
