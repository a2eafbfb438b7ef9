/*
 * Unit checks of small rules used by input, touch layout, collisions and the smoothing of remote
 * players. One further game-level check covers a power-up rising out of its block. Each test
 * builds its own objects, so nothing is shared between them.
 */
package com.example.pip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas pequeñas en las que se apoyan los mandos, las colisiones y los jugadores remotos. */
class ReglasTest {
    @Test
    fun elStickTieneZonaMuertaYElGatilloCorreSoloAlApretarse() {
        val i = Input()
        // −0.3 on the first axis is inside the dead zone, so left stays false. −0.4 passes it,
        // while 0.5 on the second axis still leaves down false.
        i.setAxes(-0.3f, 0f, 0f, 0f, 0f)
        assertFalse(i.left)
        i.setAxes(-0.4f, 0.5f, 0f, 0f, 1f)
        assertTrue(i.left && !i.down && i.run)
        // A trigger at 1 counts as one run press; holding it yields no second press.
        assertTrue(i.consumeRunPress())
        i.setAxes(0f, 0f, 0f, 0f, 1f)
        assertFalse(i.consumeRunPress())
    }

    @Test
    fun losToquesVanAlBotonQueLesToca() {
        val c = Controls().apply { layout(1000, 1000) }
        assertEquals(Button.PAUSE, c.buttonAt(c.pause.x, c.pause.y + c.radiusOf(Button.PAUSE) * 1.2f))
        // At 1000 × 1000, x = 251 and x = 253 fall on either side of the divide between left and
        // right.
        assertEquals(Button.LEFT, c.buttonAt(251f, 100f))
        assertEquals(Button.RIGHT, c.buttonAt(253f, 100f))
        assertEquals(Button.DOWN, c.buttonAt(c.down.x, c.down.y))
        assertEquals(Button.JUMP, c.buttonAt((c.jump.x + c.run.x) / 2, (c.jump.y + c.run.y) / 2))
    }

    @Test
    fun lasCajasChocanSoloSiSeSolapanYTocanUnCirculoPorSuPuntoMasCercano() {
        val a = Body(0f, 0f, 16f, 16f)
        // Boxes whose edges meet at x = 16 do not overlap, while a 1 px overlap at (15, 15) does.
        assertFalse(a.overlaps(Body(16f, 0f, 16f, 16f)))
        assertTrue(a.overlaps(Body(15f, 15f, 16f, 16f)))
        assertTrue(a.touchesCircle(18f, 8f, 3f))
        // The nearest point to (18.2, 18.2) is the corner (16, 16), about 3.11 away. The point
        // (18, 8) is 2 from the edge.
        assertFalse(a.touchesCircle(18.2f, 18.2f, 3f))   // la esquina queda a más de 3
        assertTrue(a.touchesCircle(8f, 8f, 1f))          // el centro dentro
    }

    @Test
    fun elSeguidorSeDeslizaNoExtrapolaSinFinYSaltaConUnCambioGrande() {
        val s = Seguidor()
        s.recibir(0f, 0f, 1000L, false)
        s.recibir(66f, 0f, 1066L, false)
        // Two samples 66 ms apart moving 66 px: 33 ms after the last one, x reads about 33,
        // trailing the samples rather than running ahead.
        assertEquals(33f, s.x(1066L + 33L), 1f)
        // Long after the last sample, x stays at 165 (66 × 2.5) instead of growing.
        assertEquals(66f * 2.5f, s.x(100_000L), 0.01f)
        // A sample flagged true is taken at once: x jumps to 500 and y holds at 10.
        s.recibir(500f, 10f, 1132L, true)
        assertEquals(500f, s.x(1132L), 0f)
        assertEquals(10f, s.y(5000L), 0f)
    }

    @Test
    fun unObjetoSubeUnaCasillaEnteraFueraDeSuBloque() {
        val input = Input()
        val g = Game(input).apply { licensed = true }
        input.pressStart()
        repeat(141) { g.update(1f / 60f) }
        // El bloque M de 1-1 está en (23, 9): se golpea desde abajo.
        g.player.x = 23 * 16f + 2f
        g.player.y = 10 * 16f + 2f
        // Moving up at 200 px/s from row 10, the player hits the block in this single frame.
        g.player.vy = -200f
        g.update(1f / 60f)
        val u = g.powerUps.single()
        assertEquals(ItemKind.APPLE, u.kind)
        repeat(45) { g.update(1f / 60f) }
        // After 45 frames the apple's bottom sits at 144, row 9 × 16, a full tile above the
        // block's top, and it moves at 50 px/s.
        assertEquals(9 * 16f - u.h, u.y, 0.01f)
        assertEquals(50f, u.vx)
    }
}
