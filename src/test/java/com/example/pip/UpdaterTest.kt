/*
 * Runs a Dispositivo and finds the update banner as the second child of the game view's parent.
 * One test starts a server with conSuplente and waits for the banner. It clicks the banner and
 * expects an ACTION_VIEW intent for the APK under that server's address. It then checks that Enter
 * hides the banner. The other test points volti.servidor at an address where no server from these
 * tests runs, and expects the banner never to show.
 */
package com.example.pip

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** La barra de versión nueva, como la monta MainActivity, contra el archivo que sirve el reemplazo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdaterTest {
    /**
     * The volti.servidor property is JVM-wide, so clearing it keeps one test's address from
     * reaching the next.
     */
    @After
    fun limpiar() { System.clearProperty("volti.servidor") }

    /**
     * If the banner is not at child index 1, the cast throws ClassCastException.
     */
    private fun barra(d: Dispositivo) = (d.vista.parent as ViewGroup).getChildAt(1) as UpdateBanner

    @Test
    fun laVersionNuevaSeAnunciaEnElTituloSeOcultaAlJugarYSeDescargaAlTocar() {
        val servidor = conSuplente()
        val d = Dispositivo()
        val b = barra(d)
        assertTrue(d.hasta { b.visibility == View.VISIBLE })
        assertTrue(b.text.contains("2.8"))
        b.performClick()
        val abrir = shadowOf(d.app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abrir.action)
        // The expected URL is built from the property that conSuplente is expected to set; without
        // it, the string would begin with "null".
        assertEquals(System.getProperty("volti.servidor") + "/zonagamers/apk/AventuraDeVolti.apk", abrir.dataString)
        d.pulsar(KeyEvent.KEYCODE_ENTER)
        assertTrue(d.hasta { b.visibility == View.GONE })
        d.cerrar()
        servidor.parar()
    }

    @Test
    fun sinServidorNoHayBarra() {
        System.setProperty("volti.servidor", "http://127.0.0.1:9")
        val d = Dispositivo()
        assertFalse(d.hasta(1.5) { barra(d).visibility == View.VISIBLE })
        d.cerrar()
    }
}
