/*
 * Checks the game's sound through the bytes written to any AudioTrack, which a Robolectric
 * listener captures. The listener is registered before each test and removed after it, and it
 * keeps the last track that wrote and queues each buffer. oir lets changes settle, clears the
 * queue, waits again, and turns the captured bytes into 16-bit samples. suena and tramos then
 * judge those samples: whether anything sounds, and which set of half-wave lengths tells one
 * melody from another.
 */
package com.example.pip

import android.media.AudioTrack
import android.view.KeyEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack

/** Lo que suena, oído en lo que se escribe en la pista de audio. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudioTest {
    private val datos = LinkedBlockingQueue<ByteArray>()
    @Volatile private var pista: AudioTrack? = null
    /**
     * Remembers the track that last wrote, so the pause test can check its play state and its
     * release.
     */
    private val oyente = ShadowAudioTrack.OnAudioDataWrittenListener { t, b, _ -> pista = t; datos.add(b) }

    @Before
    fun escuchar() = ShadowAudioTrack.addAudioDataListener(oyente)

    @After
    fun dejar() = ShadowAudioTrack.removeAudioDataListener(oyente)

    /** Las muestras escritas durante [seg] segundos, dejando antes que se asiente lo último que cambió. */
    private fun oir(seg: Double, d: Dispositivo? = null, asentar: Double = 0.2): ShortArray {
        // With a Dispositivo the main looper has to keep running for the game to advance; for a
        // bare Audio object, sleeping lets the time pass.
        fun espera(s: Double) = if (d != null) d.hasta(s) { false } else Thread.sleep((s * 1000).toLong())
        espera(asentar)
        // Drops whatever was written during the settling wait, so only the measured window counts.
        datos.clear()
        espera(seg)
        // Samples are read as 16-bit little-endian, and remaining() / 2 ignores any odd trailing
        // byte.
        val b = ByteBuffer.wrap(datos.toList().flatMap { it.toList() }.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(b.remaining() / 2) { b.short }
    }

    private fun suena(m: ShortArray) = m.any { it.toInt() != 0 }

    /** Los largos de cada tramo de onda: dicen qué notas suenan. */
    private fun tramos(m: ShortArray): Set<Int> {
        val r = HashSet<Int>()
        var n = 0
        // n counts sign-preserving steps between neighbours, and zero counts as non-positive. At
        // each sign change the run is recorded unless it ended on a zero sample. For example, 3,
        // 5, −2, −4, 7 records 1 twice, giving {1}.
        for (i in 1 until m.size) if ((m[i] > 0) == (m[i - 1] > 0)) n++ else { if (m[i - 1].toInt() != 0) r.add(n); n = 0 }
        return r
    }

    @Test
    fun unEfectoSuenaCuandoElJuegoLoEmite() {
        val d = Dispositivo()
        assertFalse(suena(oir(0.3, d)))                  // el título no tiene música
        d.tecla(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)   // cambiar de héroe suena
        // No settling here, so the effect is heard right after the key press.
        assertTrue(suena(oir(0.3, d, 0.0)))
        d.cerrar()
    }

    @Test
    fun laMusicaSuenaAlJugarYCallaEnPausaYAlSalir() {
        val d = Dispositivo()
        d.pulsar(KeyEvent.KEYCODE_ENTER)
        assertTrue(d.hasta { d.game.state == State.PLAYING })
        assertTrue(suena(oir(0.4, d)))
        d.pulsar(KeyEvent.KEYCODE_P)
        assertTrue(d.hasta { d.game.state == State.PAUSED })
        assertFalse(suena(oir(0.4, d)))
        d.app.pause()
        // Once the activity is paused nothing at all is written, not even silence.
        assertEquals(0, oir(0.3, d).size)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, pista!!.playState)
        d.app.stop().destroy()
        // Destroying the activity leaves the same track uninitialised.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, pista!!.state)
    }

    @Test
    fun cadaMusicaTieneSuMelodiaYSuspenderLaCallaSinCambiarla() {
        val audio = Audio(RuntimeEnvironment.getApplication())
        audio.resume()
        audio.music = Music.OVERWORLD
        val campo = oir(0.6)
        audio.music = Music.SNOW
        val nieve = oir(0.6)
        assertTrue(suena(campo) && suena(nieve))
        // Different melodies show up as different sets of wave lengths.
        assertNotEquals(tramos(campo), tramos(nieve))
        // Suspending silences the sound without changing the music, so unsuspending brings the
        // sound back.
        audio.suspended = true
        assertFalse(suena(oir(0.3)))
        audio.suspended = false
        assertTrue(suena(oir(0.3)))
        audio.music = Music.NONE
        assertFalse(suena(oir(0.3)))
        audio.release()
    }
}
