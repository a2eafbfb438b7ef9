package com.example.pip

import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * El arranque del juego: hace de dispositivo para MainActivity en Robolectric y deja las pantallas
 * en target/. `-Dteclas` es una lista separada por espacios: un nombre de tecla (ENTER, DPAD_RIGHT…)
 * la pulsa, `+X`/`-X` la aprieta o la suelta, un número espera esos segundos y `foto` guarda
 * target/pantalla-N.png; al final se guarda target/pantalla.png. `-Dnivel` elige el nivel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test
    fun arrancar() {
        val d = Dispositivo(Intent().putExtra("level", System.getProperty("nivel", "0").toInt()))
        d.hasta(1.0) { false }
        var n = 0
        fun codigo(t: String) = KeyEvent.keyCodeFromString("KEYCODE_$t")
        for (t in System.getProperty("teclas", "").split(' ').filter { it.isNotEmpty() }) when {
            t == "foto" -> guardar(d, "pantalla-${++n}.png")
            t.toDoubleOrNull() != null -> d.hasta(t.toDouble()) { false }
            t.startsWith("+") -> d.tecla(codigo(t.drop(1)), KeyEvent.ACTION_DOWN)
            t.startsWith("-") -> d.tecla(codigo(t.drop(1)), KeyEvent.ACTION_UP)
            else -> d.pulsar(codigo(t))
        }
        d.hasta(0.5) { false }
        guardar(d, "pantalla.png")
        d.cerrar()
    }

    private fun guardar(d: Dispositivo, nombre: String) {
        File("target", nombre).outputStream().use { d.lienzo.foto().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla (${d.game.state}) en target/$nombre")
    }
}
