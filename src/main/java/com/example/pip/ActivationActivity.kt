/*
 * Builds in code a vertical form that takes a purchase code and sends it through
 * Licensing.activar. It closes with a toast once the licence is stored, or shows the returned
 * error in the status line. Servidor delivers the callback on the main thread, so the views can be
 * changed inside it.
 */
package com.example.pip

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Compra del juego completo: pide el código de compra y lo activa con el servidor de licencias. */
class ActivationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val licensing = Licensing(this)
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 48, 48, 48)
        }
        caja.addView(TextView(this).apply { text = "Aventura de Volti: juego completo"; textSize = 24f })
        caja.addView(TextView(this).apply {
            text = "Juega los ocho niveles y los niveles en línea después del primero."
        })
        val codigo = EditText(this).apply { hint = "Código de compra"; isSingleLine = true }
        caja.addView(codigo)
        val estado = TextView(this)
        val activar = Button(this).apply { text = "Activar" }
        activar.setOnClickListener {
            val c = codigo.text.toString().trim()
            // A code that is empty after trimming is rejected here, without sending any request.
            if (c.isEmpty()) { estado.text = "Escribe el código de compra"; return@setOnClickListener }
            estado.text = "Comprobando…"
            // Disabling stops a second request while one is pending. The callback turns the button
            // back on for both success and failure.
            activar.isEnabled = false
            licensing.activar(c) { error ->
                activar.isEnabled = true
                if (error == null) {
                    Toast.makeText(this, "¡Juego completo activado!", Toast.LENGTH_LONG).show()
                    finish()
                } else estado.text = error
            }
        }
        caja.addView(activar)
        caja.addView(estado)
        caja.addView(Button(this).apply { text = "Volver al juego"; setOnClickListener { finish() } })
        setContentView(caja)
    }
}
