package com.example.pip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : Activity() {
    private lateinit var gameView: GameView
    private lateinit var licensing: Licensing
    private lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La pantalla se queda encendida mientras la actividad está visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Arranca en el nivel pedido por el intent (0 a 7).
        val nivelElegido = intent.getIntExtra("level", 0).coerceIn(0, 7)
        gameView = GameView(this, nivelElegido)
        licensing = Licensing(this)
        // Buying opens the activation screen on top, so the game comes back through onResume and
        // rereads the licence there.
        gameView.onPurchaseRequested = {
            startActivity(Intent(this, ActivationActivity::class.java))
        }
        // Arranca el backend en línea.
        EnLinea.iniciar(this)
        gameView.onLobbyRequested = { abrirEnLinea() }
        // Busca versiones nuevas (se mira otra vez al volver a la app, en onResume).
        updater = Updater(this)
        // La barra de "hay versión nueva" se pone encima del juego; solo se ve con el
        // cartel inicial encendido.
        val arriba = FrameLayout(this)
        arriba.addView(gameView)
        arriba.addView(
            UpdateBanner(this, updater) { gameView.game.state == State.TITLE }
        )
        setContentView(arriba)
        hideSystemBars()
    }

    // We are immersive: hide nav/status bars for pixel-pure fullscreen.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars come back after a swipe or a dialog, so hide them again whenever focus returns.
        if (hasFocus) hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        // Mira si salió una versión nueva de la app.
        updater.check()
        // La licencia vale si está desbloqueada o si la cuenta tiene el beneficio;
        // se vuelve a comprobar en segundo plano.
        val prefs = getSharedPreferences("progreso", Context.MODE_PRIVATE)
        fun beneficioCuenta() = prefs.getBoolean("completo_cuenta", false)
        // Set the licence at once from the local unlock or the saved account flag, before the
        // background check replies.
        gameView.game.licensed = licensing.isUnlocked || beneficioCuenta()
        // A renewal that fails still keeps the account benefit, so it alone never takes away a
        // licence the account grants.
        licensing.renewInBackground { activa ->
            gameView.game.licensed = activa || beneficioCuenta()
        }
        // La copia de tu progreso con la cuenta: se guarda y decide la licencia.
        if (EnLinea.cuenta.tiene) {
            EnLinea.cuenta.completo { alguna ->
                alguna?.let { prefs.edit().putBoolean("completo_cuenta", it).apply() }
                // Only a real answer is saved, so a lost reply keeps the last known account flag.
                when (alguna) {
                    true -> gameView.game.licensed = true
                    // Con cuenta en regla la comprobación manda: sin copia, sin beneficio.
                    false -> if (!licensing.isUnlocked) gameView.game.licensed = false
                    null -> {} // sin respuesta: no cambia nada
                }
            }
        }
        // Los avisos que manda el servidor se muestran como un brindis.
        EnLinea.alAviso = { noticia ->
            Toast.makeText(this, noticia.texto, Toast.LENGTH_LONG).show()
        }
        // The account session starts only for a signed-in account, on every resume.
        if (EnLinea.cuenta.tiene) EnLinea.cuenta.empezar()
        gameView.resume()
    }

    // Sala → la pantalla del lobby, con tu licencia y el heroe elegido.
    private fun abrirEnLinea() {
        // The hero goes as its enum ordinal, so the receiver must read it against the same Hero
        // order.
        startActivity(
            Intent(this, EnLineaActivity::class.java)
                .putExtra("licencia", gameView.game.licensed)
                .putExtra("heroe", gameView.game.hero.ordinal)
        )
    }

    override fun onPause() {
        // The game is paused before the activity finishes pausing.
        gameView.pause()
        super.onPause()
    }

    override fun onDestroy() {
        gameView.release()
        super.onDestroy()
    }

    private fun hideSystemBars() {
        // Let the game draw behind where the bars were.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
