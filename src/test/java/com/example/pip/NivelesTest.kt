/*
 * Plays the levels headlessly: a Game fed by one shared Input and advanced in 1/60 s steps, with
 * no view and no real clock. empezar presses start and runs 141 frames until the game is PLAYING.
 * pilotar then holds right and run and jumps at walls and gaps. While playing it keeps the star
 * timer topped up, stopping when a condition holds or the step budget runs out. The tests cover
 * all eight levels chaining to the credits, the demo ending in the offer, gem and theme coverage,
 * a boss-bridge edge case, pipe warps, and the boss falling to sparks.
 */
package com.example.pip

import kotlin.math.floor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Los niveles jugados con Game e Input como los junta GameView, con un piloto que corre y salta. */
class NivelesTest {
    private val input = Input()

    private fun paso(g: Game, n: Int = 1) = repeat(n) { g.update(1f / 60f) }

    private fun empezar(nivel: Int, licencia: Boolean = true) = Game(input, nivel).apply {
        licensed = licencia
        // One frame takes the start press, then 140 more frames cover the intro.
        input.pressStart()
        paso(this)
        paso(this, 140)
        assertEquals(State.PLAYING, state)
    }

    /** Corre a la derecha y salta ante un muro o un hueco; la estrella lo protege de enemigos y fuego. */
    private fun pilotar(g: Game, hasta: (Game) -> Boolean, pasos: Int = 6000): Boolean {
        repeat(pasos) {
            val p = g.player
            // Keeping starTimer at 5 s means enemies and fire cannot end the run, so only terrain
            // matters.
            if (g.state == State.PLAYING) p.starTimer = 5f
            // The tile row just under the feet, with 16 px tiles: y = 200 and h = 16 give
            // floor(217 / 16) = 13.
            val pie = floor((p.y + p.h + 1f) / 16f).toInt()
            // Tile columns from the front edge to 20 px ahead.
            val delante = floor((p.x + p.w) / 16f).toInt()..floor((p.x + p.w + 20f) / 16f).toInt()
            // An obstacle is a solid tile one row above the floor, or a missing floor tile.
            val obstaculo = delante.any { g.level.isSolid(it, pie - 1) || !g.level.isSolid(it, pie) }
            input.keyRight = true
            input.keyRun = true
            // On each grounded step, jump flips off after being on, so every jump is a fresh
            // press; it turns on only when an obstacle is near.
            if (p.onGround) input.keyJump = !input.keyJump && obstaculo
            paso(g)
            if (hasta(g)) return true
        }
        return false
    }

    @Test
    fun cadaNivelSeJuegaHastaElFinalYLlevaAlSiguiente() {
        val g = empezar(0)
        for (i in 0..7) {
            assertTrue("nivel $i sin final", pilotar(g, { it.state == State.FLAG || it.state == State.BRIDGE }))
            val castillo = g.state == State.BRIDGE
            // Indices 3 and 7 end at a boss bridge; the others end at a flag.
            assertEquals(i == 3 || i == 7, castillo)
            assertTrue(pilotar(g, { it.state == State.LEVEL_CLEAR || it.state == State.WORLD_CLEAR }))
            // The remaining time has been drained to zero by the time the level is clear.
            assertEquals(0f, g.time)
            if (castillo) {
                assertEquals(null, g.boss)
                paso(g, 100)
                // After a castle, a jump press moves the game on.
                input.pressJump()
            }
            paso(g, 200)
            if (i < 7) assertEquals(i + 1, g.levelIndex) else assertEquals(State.CREDITS, g.state)
        }
        // 23 s of credits lead back to the title.
        paso(g, 60 * 23)
        assertEquals(State.TITLE, g.state)
    }

    @Test
    fun laDemoAcabaEnLaOfertaQueCompraOVuelveAlTitulo() {
        val g = empezar(3, licencia = false)
        // Without a licence, index 3 still plays as 1-1.
        assertEquals("1-1", g.level.name)
        assertTrue(pilotar(g, { it.state == State.UPSELL }))
        input.keyRight = false; input.keyRun = false; input.keyJump = false
        paso(g, 10)
        // On the offer, a tap at mid height requests a purchase, and getAndSet both reads and
        // clears that flag. A tap at 90% then returns to the title without a new request.
        input.tap(0.5f)
        paso(g)
        assertTrue(g.purchaseRequest.getAndSet(false))
        input.tap(0.9f)
        paso(g)
        assertEquals(State.TITLE, g.state)
        assertFalse(g.purchaseRequest.get())
    }

    @Test
    fun cadaNivelTieneTresGemasYEntreTodosUsanCadaTema() {
        val niveles = (0..7).map { Levels.create(it) }
        assertEquals(Theme.entries.toSet(), niveles.flatMap { l -> l.areas.map { it.theme } }.toSet())
        for (l in niveles) {
            assertEquals(l.name, 3, l.gemSpots.size)
            // Every start column has ground at row 13.
            assertTrue(l.name, l.isSolid(l.startCol, 13))
        }
    }

    @Test
    fun laOrillaDelPuenteDelJefeNoEntierraLaSalaExtra() {
        // A 60-column castle level with one bonus room. The checks find solid ground at the
        // bridge's edge and open space inside the room, which bossBridge must not fill.
        val l = LevelBuilder("9-9", 60, Theme.CASTLE, rooms = 1).run {
            bonusRoom(10, 20)
            bossBridge(40, 50, 45, 1)
            l
        }
        assertTrue(l.isSolid(59, 10))
        assertFalse(l.isSolid(63, 12))   // dentro de la sala, donde están sus monedas
    }

    /** Sobre la boca de la tubería [w], agacharse la traga. */
    private fun bajarPor(g: Game, w: Warp) {
        // Puts the player over the warp column, 2 px above the pipe's top, and holds down.
        g.player.x = w.col * 16f + 10f
        g.player.y = w.topRow * 16f - g.player.h - 2f
        input.keyDown = true
        paso(g, 5)
        assertEquals(State.PIPE_DOWN, g.state)
        input.keyDown = false
        paso(g, 120)
        assertEquals(State.PLAYING, g.state)
    }

    @Test
    fun laSalaExtraSeEntraPorUnaTuberiaYSeSalePorLaSuya() {
        val g = empezar(0)
        bajarPor(g, g.level.warps.first { !it.rise })
        assertEquals(1, g.area)
        assertEquals(Theme.UNDERGROUND, g.theme)
        val salida = g.level.warps.first { it.rise }
        bajarPor(g, salida)
        assertEquals(0, g.area)
        // Coming out puts the player's centre at destCol × 16 + 16 and its feet on row destRow.
        assertEquals(salida.destCol * 16f + 16f, g.player.x + g.player.w / 2, 0.1f)
        assertEquals(salida.destRow * 16f, g.player.y + g.player.h, 0.1f)
    }

    @Test
    fun lasChispasDerribanAlJefe() {
        val g = empezar(3)
        // The electric form and a run button pressed and released every 10 frames give repeated
        // new run presses.
        g.player.form = Form.ELECTRIC
        assertTrue(pilotar(g, { it.player.x > (it.level.bridgeFrom - 5) * 16f }))
        input.keyRight = false
        input.keyJump = false
        var n = 0
        // Capped at 3000 frames, so a boss that never falls fails the test instead of looping
        // forever.
        while (g.state == State.PLAYING && n++ < 3000) {
            g.player.starTimer = 5f
            input.keyRun = n % 20 < 10
            paso(g)
        }
        assertEquals(State.BOSS_DOWN, g.state)
        paso(g, 400)
        assertEquals(State.WORLD_CLEAR, g.state)
    }
}
