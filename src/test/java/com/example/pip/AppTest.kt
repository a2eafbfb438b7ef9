/*
 * Robolectric tests that drive the app through a Dispositivo fixture and read the game state it
 * exposes. Each test starts a fresh Dispositivo that @After closes. d.hasta waits for a condition
 * and returns whether it came true. With a condition that is always false, it serves as a fixed
 * pause. seMueveYSalta holds the shared check, and keys, touch buttons and the gamepad each feed
 * it their own press, release and jump actions.
 */
package com.example.pip

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** El arranque y los mandos: teclas, botones táctiles y mando, por GameView como lo monta MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * It is a var so the hero test can replace it with a new device after closing the old one.
     */
    private var d = Dispositivo()

    @After
    fun cerrar() = d.cerrar()

    /** Del título a jugar el primer nivel. */
    private fun jugar() {
        d.pulsar(KeyEvent.KEYCODE_ENTER)
        assertTrue(d.hasta { d.game.state == State.PLAYING })
    }

    private fun tocar(accion: Int, b: Button) {
        // The touch point comes from a new Controls laid out at the view's size, which assumes the
        // game lays out its buttons the same way.
        val p = Controls().apply { layout(d.vista.width, d.vista.height) }.pointOf(b)
        val t = SystemClock.uptimeMillis()
        d.app.get().dispatchTouchEvent(MotionEvent.obtain(t, t, accion, p.x, p.y, 0))
    }

    /** Se mueve a la derecha mientras [apretar] y salta con [saltar]. */
    private fun seMueveYSalta(apretar: () -> Unit, soltar: () -> Unit, saltar: () -> Unit) {
        jugar()
        val x0 = d.game.player.x
        apretar()
        // The player must move more than 32 px right. After release, vx must come back to exactly
        // 0 before the jump is tried.
        assertTrue(d.hasta { d.game.player.x > x0 + 32f })
        soltar()
        assertTrue(d.hasta { d.game.player.vx == 0f })
        val y0 = d.game.player.y
        saltar()
        // A smaller y is higher on screen, so a jump must lift the player at least 24 px above y0.
        assertTrue(d.hasta { d.game.player.y < y0 - 24f })
    }

    @Test
    fun arrancaEnElTituloYLoDibuja() {
        assertEquals(State.TITLE, d.game.state)
        // La esquina de juego en línea, arriba a la derecha, ya está en pantalla.
        assertTrue(d.hasta { d.lienzo.foto().getPixel(d.vista.width - 5, 5) == IRIS_VIOLET_MID })
    }

    @Test
    fun lasTeclasMuevenYSaltan() = seMueveYSalta(
        { d.tecla(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN) },
        { d.tecla(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP) },
        { d.pulsar(KeyEvent.KEYCODE_SPACE) })

    @Test
    fun losBotonesTactilesMuevenYSaltan() = seMueveYSalta(
        { tocar(MotionEvent.ACTION_DOWN, Button.RIGHT) },
        { tocar(MotionEvent.ACTION_UP, Button.RIGHT) },
        { tocar(MotionEvent.ACTION_DOWN, Button.JUMP); d.hasta(0.2) { false }; tocar(MotionEvent.ACTION_UP, Button.JUMP) })

    @Test
    fun elMandoMueveYSalta() {
        fun eje(x: Float) {
            val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
            val c = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, x) }
            val t = SystemClock.uptimeMillis()
            // This builds a joystick move with only AXIS_X set: 1 pushes right and 0 releases.
            d.vista.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, arrayOf(c),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
        }
        fun boton(accion: Int) = d.app.get().dispatchKeyEvent(KeyEvent(0, 0, accion, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0,
            InputDevice.SOURCE_GAMEPAD))
        seMueveYSalta({ eje(1f) }, { eje(0f) }, { boton(KeyEvent.ACTION_DOWN); d.hasta(0.2) { false }; boton(KeyEvent.ACTION_UP) })
    }

    @Test
    fun elHeroeElegidoSeGuardaParaLaProximaVez() {
        // On the title screen, DPAD_RIGHT switches the chosen hero to LUMI.
        d.pulsar(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(d.hasta { d.game.hero == Hero.LUMI })
        // There is a 0.3 s pause before the device is closed.
        d.hasta(0.3) { false }
        d.cerrar()
        d = Dispositivo()
        // A new device must start with the hero chosen on the previous one.
        assertEquals(Hero.LUMI, d.game.hero)
    }
}
