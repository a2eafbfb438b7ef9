/*
 * Renders game screens into one 800x480 ARGB bitmap under Robolectric's native graphics and checks
 * colours of single pixels against the game's colour constants. Each test prepares a state in one
 * of two ways: it plays in through Input and Game with jugar, or it writes the private state field
 * directly with ponerEstado. It then calls dibujar. The same bitmap is drawn over on every call,
 * so each check reads whatever the latest draw left there.
 */
package com.example.pip

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Cada pantalla dibujada por Renderer en un Bitmap de 800x480 (el mundo, a escala 2). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RendererTest {
    private val input = Input()
    private val game = Game(input)
    /**
     * The tests read controls.right and controls.radius as bitmap pixel coordinates, so layout
     * gets the same 800x480 size as the bitmap.
     */
    private val controls = Controls().apply { layout(800, 480) }
    private val imagen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)

    private fun dibujar(): Bitmap {
        Renderer().render(Canvas(imagen), game, input, controls)
        return imagen
    }

    /**
     * Reflection skips any transition logic in Game and lets the test reach a screen directly. The
     * field must keep the exact name "state", or getDeclaredField throws NoSuchFieldException.
     */
    private fun ponerEstado(s: State) = Game::class.java.getDeclaredField("state").run {
        isAccessible = true
        set(game, s)
    }

    private fun jugar() {
        input.pressStart()
        // 140 steps of 1/60 s give about 2.33 s of game time. The assertion fails the test if that
        // is not enough to reach PLAYING.
        repeat(140) { game.update(1f / 60f) }
        assertEquals(State.PLAYING, game.state)
    }

    @Test
    fun elNivelSeVeAEscalaConElHeroeElSueloYElMarcador() {
        jugar()
        val img = dibujar()
        assertEquals(400f, game.viewW)
        val p = game.player
        // viewW is 400 for an 800-pixel canvas, so world coordinates are doubled. The sampled
        // point is the player's horizontal centre, 3 world units above its feet, shifted by camX.
        assertEquals(VOLTI, img.getPixel(((p.x + p.w / 2 - game.camX) * 2).toInt(), ((p.y + p.h - 3) * 2).toInt()))
        assertEquals(OVERWORLD_COLORS.ground, img.getPixel(10, 470))
        assertEquals(OVERWORLD_COLORS.sky, img.getPixel(10, 100))
        assertNotEquals(OVERWORLD_COLORS.sky, img.getPixel(66, 38))   // los puntos, arriba a la izquierda
    }

    @Test
    fun losBotonesTactilesSeVenSeIluminanYSeOcultanConMando() {
        jugar()
        val x = controls.right.x.toInt()
        // The sample sits 0.7 radius above the button's centre, which keeps it inside the circle.
        val y = controls.right.y.toInt() - (controls.radius * 0.7f).toInt()
        val libre = dibujar().getPixel(x, y)
        assertNotEquals(OVERWORLD_COLORS.sky, libre)
        input.touchRight = true
        assertNotEquals(libre, dibujar().getPixel(x, y))
        input.gamepadActive = true
        assertEquals(OVERWORLD_COLORS.sky, dibujar().getPixel(x, y))
    }

    @Test
    fun elTituloMarcaAlHeroeYOfreceElJuegoCompletoSoloEnLaDemo() {
        var img = dibujar()
        assertEquals(GOLD, img.getPixel(143, 100))          // marco de Volti
        assertNotEquals(GOLD, img.getPixel(543, 100))
        assertEquals(GOLD_DARK, img.getPixel(10, 470))     // franja de compra
        game.hero = Hero.LUMI
        game.licensed = true
        img = dibujar()
        assertEquals(GOLD, img.getPixel(543, 100))
        assertNotEquals(GOLD_DARK, img.getPixel(10, 470))
    }

    @Test
    fun cadaPantallaTieneSuFondo() {
        val fondos = mapOf(State.INTRO to BLACK, State.GAME_OVER to BLACK, State.CREDITS to BLACK,
            State.UPSELL to INK, State.ONLINE_RESULTS to INK, State.PLAYING to OVERWORLD_COLORS.sky)
        for ((s, color) in fondos) {
            ponerEstado(s)
            assertEquals(s.name, color, dibujar().getPixel(3, 300))
        }
        ponerEstado(State.PAUSED)
        // PAUSED still draws the level, but not in the plain sky colour.
        assertNotEquals(OVERWORLD_COLORS.sky, dibujar().getPixel(3, 300))   // el mundo, oscurecido
        ponerEstado(State.UPSELL)
        assertEquals(GOLD_DARK, dibujar().getPixel(3, 470))   // volver al título
    }
}
