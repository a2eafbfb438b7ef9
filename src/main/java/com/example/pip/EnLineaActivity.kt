/*
 * Shows the online lobby held by the EnLinea object and rebuilds every view from scratch whenever
 * that state changes. onResume sets pintar and finish as EnLinea's change and start handlers, and
 * onPause clears them, so they are set only while the screen is in front. pintar picks one of four
 * views: a nickname form when there is no account, room entry when not connected, "Conectando…"
 * while fase is empty, and otherwise the seat list with the host's controls. The hero and licence
 * flag come from the launching intent and go with every join.
 */
package com.example.pip

import android.app.Activity
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** La sala de juego en línea: entrar con un apodo, elegir sala, ver los asientos y empezar. */
class EnLineaActivity : Activity() {
    private lateinit var caja: LinearLayout
    private var heroe = Hero.VOLTI
    private var licencia = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EnLinea.iniciar(this)
        licencia = intent.getBooleanExtra("licencia", false)
        // An index outside Hero.entries falls back to VOLTI.
        heroe = Hero.entries.getOrElse(intent.getIntExtra("heroe", 0)) { Hero.VOLTI }
        caja = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(caja) })
    }

    override fun onResume() {
        super.onResume()
        EnLinea.alCambiar = ::pintar
        // When the round starts, this screen closes.
        EnLinea.alEmpezar = ::finish
        pintar()
    }

    override fun onPause() {
        // Both handlers are cleared before super.onPause, so neither stays set while the activity
        // is paused.
        EnLinea.alCambiar = null
        EnLinea.alEmpezar = null
        super.onPause()
    }

    private fun texto(t: String) = caja.addView(TextView(this).apply { text = t; textSize = 18f })
    private fun boton(t: String, accion: () -> Unit) =
        caja.addView(Button(this).apply { text = t; setOnClickListener { accion() } })
    private fun aviso(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    private fun entrar(sala: String) {
        // The room name is trimmed, and an empty name means the public room. The screen is
        // repainted at once to leave the entry form.
        EnLinea.entrar(sala.trim(), heroe, licencia)
        pintar()
    }

    private fun pintar() {
        // Each repaint creates new EditText views, so any text typed before a state change is
        // lost.
        caja.removeAllViews()
        texto("Jugar en línea")
        val e = EnLinea
        when {
            !e.cuenta.tiene -> {
                texto("Elige un apodo para jugar con otros")
                val apodo = EditText(this).apply { hint = "Apodo"; isSingleLine = true }
                caja.addView(apodo)
                boton("Entrar") {
                    val a = apodo.text.toString().trim()
                    // The callback only reports failures; a successful login shows nothing from
                    // here.
                    if (a.isEmpty()) aviso("Escribe un apodo") else e.cuenta.entrar(a) { err -> err?.let(::aviso) }
                }
            }
            !e.conectado -> {
                texto("Sala (vacía: la sala pública)")
                val sala = EditText(this).apply { isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_GO }
                // The keyboard's Go action joins the same way as the button, and returning true
                // consumes it.
                sala.setOnEditorActionListener { _, _, _ -> entrar(sala.text.toString()); true }
                caja.addView(sala)
                boton("Entrar a la sala") { entrar(sala.text.toString()) }
                // There is one button per pending invitation, and each joins the room carried in
                // the invitation's dato.
                for (n in e.invitaciones) boton("${n.texto} (sala ${n.dato})") { entrar(n.dato) }
            }
            e.fase.isEmpty() -> texto("Conectando…")
            else -> {
                texto("Sala ${e.sala.ifEmpty { "pública" }}" + if (e.privada) " (privada)" else "")
                for (i in e.nombres.indices) {
                    // A missing hero entry counts as 0, and an out-of-range one becomes VOLTI. A
                    // licence value of 1 reads as the full game, and anything else, including a
                    // missing value, reads as demo.
                    val h = Hero.entries.getOrElse(e.heroes.getOrElse(i) { 0 }) { Hero.VOLTI }
                    val lic = if (e.licencias.getOrElse(i) { 0 } == 1) "juego completo" else "demo"
                    texto("${e.nombres[i]} · ${h.title} · $lic" + if (i == e.yo) "  ← tú" else "")
                }
                if (e.segundos > 0) texto("Quedan ${e.segundos} s de ronda")
                if (e.espera > 0) texto("Vuelta a la sala en ${e.espera} s")
                // The level number splits into worlds of four stages: nivel 5 gives 5/4+1 = 2 and
                // 5%4+1 = 2, so "2-2".
                texto("Nivel ${e.nivel / 4 + 1}-${e.nivel % 4 + 1}")
                if (e.anfitrion && e.fase == "sala") {
                    // In the "sala" phase the host gets a button for every level from 0 to
                    // nivelMax. With nivelMax 3 that is 1-1 through 1-4.
                    for (n in 0..e.nivelMax) boton("Elegir nivel ${n / 4 + 1}-${n % 4 + 1}") { e.elegirNivel(n) }
                    boton("Empezar") { e.empezar() }
                } else if (e.fase == "sala") texto("Espera a que el anfitrión empiece")
                boton("Cambiar de héroe (${heroe.title})") {
                    // The button toggles between the two heroes only. It tells EnLinea of the
                    // change, then repaints so its own label shows the new title.
                    heroe = if (heroe == Hero.VOLTI) Hero.LUMI else Hero.VOLTI
                    e.elegirHeroe(heroe)
                    pintar()
                }
            }
        }
        // Salir appears in both connected views, the "Conectando…" one and the lobby, and leaves
        // the room before closing.
        if (e.conectado) boton("Salir") { e.salir(); finish() }
    }
}
