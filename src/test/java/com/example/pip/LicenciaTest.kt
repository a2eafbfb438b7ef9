/*
 * Covers buying the full game. Two touches on the game view, one on the title and one on the offer
 * screen, must each open ActivationActivity. A purchase code sent to the server that conSuplente
 * starts is rejected with the server's message. A stored licence signed by a freshly generated key
 * must not unlock anything. The field initialiser starts the server, and after each test it is
 * stopped and the property pointing the app at it is cleared.
 */
package com.example.pip

import android.content.Context
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** La compra: de la demo a la pantalla de activación y el servidor de licencias, que siempre rechaza. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LicenciaTest {
    private val servidor = conSuplente()

    @After
    fun parar() {
        servidor.parar()
        System.clearProperty("volti.servidor")
    }


    /**
     * Sends a tap at the horizontal centre and the given fraction of the height: action 0 then 1,
     * down then up.
     */
    private fun tocar(d: Dispositivo, yFraccion: Float) {
        d.vista.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, d.vista.width / 2f, d.vista.height * yFraccion, 0))
        d.vista.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 1, d.vista.width / 2f, d.vista.height * yFraccion, 0))
    }

    @Test
    fun laActivacionSeAbreDesdeElTituloYDesdeLaOferta() {
        val d = Dispositivo()
        val app = shadowOf(d.app.get())
        tocar(d, 0.9f)   // la franja de abajo del título
        assertTrue(d.hasta { app.peekNextStartedActivity()?.component?.className == ActivationActivity::class.java.name })
        // Consumes the first started intent, so the next check sees only the one from the offer.
        app.nextStartedActivity
        // Sets the state field by reflection, putting the game straight into UPSELL without
        // playing through the demo.
        Game::class.java.getDeclaredField("state").apply { isAccessible = true }.set(d.game, State.UPSELL)
        tocar(d, 0.5f)
        assertTrue(d.hasta { app.peekNextStartedActivity()?.component?.className == ActivationActivity::class.java.name })
        d.cerrar()
    }

    @Test
    fun unCodigoRechazadoMuestraElMensajeDelServidorYSigueLaDemo() {
        val act = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val todas = vistas(act.window.decorView)
        val codigo = todas.filterIsInstance<EditText>().single()
        val activar = todas.filterIsInstance<Button>().first { it.text == "Activar" }
        // The status line is the last TextView that is neither a Button nor an EditText; both of
        // those are TextView subclasses, so they are excluded.
        val estado = todas.filterIsInstance<TextView>().last { it !is Button && it !is EditText }
        activar.performClick()
        // An empty field yields a prompt rather than the server's reply.
        assertEquals("Escribe el código de compra", estado.text.toString())
        codigo.setText("VOLTI-1234")
        activar.performClick()
        // The rejection arrives asynchronously, so the test polls for it. After it the activity
        // stays open and a new game is still unlicensed.
        assertTrue(hasta { estado.text.toString() == "Código de compra no válido" })
        assertFalse(act.isFinishing)
        val d = Dispositivo()
        assertFalse(d.game.licensed)
        d.cerrar()
    }

    @Test
    fun unaLicenciaMalFirmadaNoDesbloqueaNadaYLaRenovacionLaTira() {
        // A P-256 key pair generated here, not the app's, so the signature is well formed but made
        // by the wrong key.
        val ajena = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val datos = "com.acmesoft.volti:completo"
        val firma = Signature.getInstance("SHA256withECDSA").run {
            initSign(ajena.private); update(datos.toByteArray()); Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("licencia", Context.MODE_PRIVATE)
        // commit writes synchronously, so the data is stored before Licensing is built.
        prefs.edit().putString("datos", datos).putString("firma", firma).commit()
        val licencia = Licensing(RuntimeEnvironment.getApplication())
        // The licence stays locked even though data and signature are both present.
        assertFalse(licencia.isUnlocked)
        var respuesta: Boolean? = null
        // Renewal reports false through its callback and removes the stored data.
        licencia.renewInBackground { respuesta = it }
        assertTrue(hasta { respuesta != null })
        assertEquals(false, respuesta)
        assertFalse(prefs.contains("datos"))
    }
}
