/*
 * Draws every game screen onto an Android Canvas each frame from the Game, Input and Controls it
 * is given. The top of the file defines named ARGB colours and one Palette per level theme.
 * Renderer picks a palette from the game's theme and paints tiles, items, enemies, players and the
 * HUD in a fixed back-to-front order. All game drawing happens inside a canvas scaled so the world
 * is 240 units tall, and the touch buttons are drawn after that scale is undone. Renderer's Paint,
 * Path and width fields are overwritten by its helpers on every call, so calls must not overlap.
 */
package com.example.pip

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each opaque hex literal is larger than Int.MAX_VALUE, so it is a Long, and .toInt() wraps it to
 * the negative Int that Paint and Canvas read as ARGB. Several names share a value, for example
 * CLOUD, WHITE and ICE_LIGHT.
 */
internal const val CLOUD         = 0xFFFFFFFF.toInt()
internal const val SUN           = 0xFFFFE082.toInt()
internal const val MOUNTAIN      = 0xFF90A4C0.toInt()
internal const val MOUNTAIN_SNOW = 0xFFF5F9FF.toInt()
internal const val TUBE_DARK     = 0xFF1B5E20.toInt()
internal const val TUBE          = 0xFF2E9E48.toInt()
internal const val TUBE_LIGHT    = 0xFF7DDB8E.toInt()
internal const val LEAF          = 0xFF43A047.toInt()
internal const val GOLD_DARK     = 0xFFA86B00.toInt()
internal const val GOLD          = 0xFFF2B233.toInt()
internal const val GOLD_LIGHT    = 0xFFFFE082.toInt()
internal const val PLANK_DARK    = 0xFF5D3A1A.toInt()
internal const val PLANK         = 0xFF8D5524.toInt()
internal const val FLAG          = 0xFF43A047.toInt()
internal const val POLE          = 0xFFBDBDBD.toInt()
internal const val CASTLE_DARK   = 0xFF7A4A22.toInt()
internal const val CASTLE        = 0xFFB0703A.toInt()
internal const val SKIN          = 0xFFFFD7A8.toInt()
internal const val HILL_DARK     = 0xFF3E8E41.toInt()
internal const val HILL_LIGHT    = 0xFF66BB6A.toInt()
internal const val LEAVES_DARK   = 0xFF2E7D32.toInt()
internal const val LEAVES        = 0xFF5DBB63.toInt()
internal const val LEAVES_LIGHT  = 0xFF9CE29F.toInt()
internal const val DUNE_DARK     = 0xFFD9A55B.toInt()
internal const val DUNE_LIGHT    = 0xFFEBC27F.toInt()

internal const val BARK          = 0xFF8D6E63.toInt()
internal const val BARK_DARK     = 0xFF6D4C41.toInt()
internal const val WHITE         = 0xFFFFFFFF.toInt()
internal const val BLACK         = 0xFF000000.toInt()
internal const val INK           = 0xFF212121.toInt()
internal const val CHEEK_PINK    = 0xFFFF8A80.toInt()
internal const val BEAK          = 0xFFFFA000.toInt()
internal const val BELLY         = 0xFFF5FBFF.toInt()
internal const val BERRY         = 0xFFE53935.toInt()
internal const val BOOTS         = 0xFF4E342E.toInt()
internal const val CACTUS        = 0xFF388E3C.toInt()
internal const val CACTUS_LIGHT  = 0xFF66BB6A.toInt()

internal const val LUMI_BOOTS    = 0xFF5B3A9E.toInt()
internal const val LUMI_DRESS    = 0xFF1FB5A6.toInt()
internal const val LUMI_HAIR     = 0xFF4E2A96.toInt()

internal const val LAVA          = 0xFFE64A19.toInt()
internal const val LAVA_LIGHT    = 0xFFFFB300.toInt()
internal const val ICE           = 0xFFB3E5FC.toInt()
internal const val CRYSTAL       = 0xFFCE93D8.toInt()
internal const val SLIME         = 0xFF9C5FD1.toInt()
internal const val SLIME_DARK    = 0xFF6A3A99.toInt()

internal const val IRIS_VIOLET      = 0xFFC9A7FF.toInt()
internal const val IRIS_VIOLET_MID  = 0xFF6236D9.toInt()
internal const val IRIS_BLUE        = 0xFF4FC3F7.toInt()
internal const val IRIS_BLUE_MID    = 0xFF0D47A1.toInt()
internal const val IRIS_AMBER       = 0xFFFFB300.toInt()
internal const val IRIS_AMBER_MID   = 0xFF8D4E00.toInt()
internal const val EYE_DARK         = 0xFF0A1030.toInt()

internal const val GEM              = 0xFF00E5FF.toInt()
internal const val GEM_DARK         = 0xFF0091EA.toInt()
internal const val CRYSTAL_LIGHT    = 0xFFF3E5F5.toInt()
internal const val STAR_GLOW        = 0xFFFFC6E2.toInt()
internal const val STAR_PINK        = 0xFFFF6FAE.toInt()

internal const val ELECTRIC         = 0xFFFFCA28.toInt()
internal const val ELECTRIC_DARK    = 0xFFE08A00.toInt()
internal const val ELECTRIC_LIGHT   = 0xFFFFF6C2.toInt()
internal const val ELECTRIC_LINE    = 0xFF6D3F00.toInt()
internal const val USED             = 0xFF8D6E52.toInt()
internal const val USED_DARK        = 0xFF5D4037.toInt()
internal const val BIRD             = 0xFF26A69A.toInt()
internal const val BIRD_DARK        = 0xFF00695C.toInt()
internal const val FIRE             = 0xFFFF6D00.toInt()
internal const val FIRE_CORE        = 0xFFFFEB3B.toInt()
internal const val ICE_LIGHT        = 0xFFFFFFFF.toInt()
internal const val ICE_DARK         = 0xFF4FC3F7.toInt()
internal const val SPIKE            = 0xFFF5F5F5.toInt()
internal const val SPIKY            = 0xFFE07B39.toInt()
internal const val SPIKY_DARK       = 0xFF9C4A1A.toInt()
internal const val KING             = 0xFF6A1B9A.toInt()
internal const val KING_DARK        = 0xFF4A148C.toInt()
internal const val RED_KING         = 0xFFC62828.toInt()
internal const val RED_KING_DARK    = 0xFF7F0000.toInt()
internal const val RED              = 0xFFD32F2F.toInt()

internal const val VOLTI            = 0xFF42A5F5.toInt()
internal const val VOLTI_DARK       = 0xFF1565C0.toInt()
internal const val VOLTI_LIGHT      = 0xFFB3E0FF.toInt()
internal const val VOLTI_SKY        = 0xFF29B6F6.toInt()
internal const val VOLTI_LINE       = 0xFF0B2C5E.toInt()

internal const val LUMI_SKIN         = 0xFFFFDCC4.toInt()
internal const val LUMI_SKIN_DARK    = 0xFFEFA98A.toInt()
internal const val LUMI_SKIN_LIGHT   = 0xFFFFF3EA.toInt()
internal const val LUMI_HAIR_DARK    = 0xFF2B145E.toInt()
internal const val LUMI_HAIR_LIGHT   = 0xFF8C6BD6.toInt()
internal const val LUMI_DRESS_DARK   = 0xFF0B7F74.toInt()
internal const val LUMI_DRESS_LIGHT  = 0xFF8CEBDD.toInt()
internal const val LUMI_LINE         = 0xFF241047.toInt()
internal const val LUMI_STREAK       = 0xFF2BD9E8.toInt()
internal const val LUMI_MAGIC_HAIR       = 0xFFD94BF0.toInt()
internal const val LUMI_MAGIC_HAIR_LIGHT = 0xFFF6B8FF.toInt()
internal const val LUMI_MAGIC_HAIR_DARK  = 0xFF8E1BB0.toInt()
internal const val LUMI_MAGIC_LINE       = 0xFF5A1E73.toInt()
internal const val GOLD_APPLE        = 0xFFFFC107.toInt()
internal const val SPARK             = 0xFFFFD600.toInt()
internal const val SPARK_GLOW        = 0xFFFFF59D.toInt()

/** Convierte un literal ARGB de 32 bits (escrito como Long) a Int. */
internal fun argb(v: Long): Int = v.toInt()

/**
 * paleta picks one of these Palettes per Theme. The underground, castle and crystal palettes pass
 * 0 in two colour slots, and only the castle palette passes true in its boolean slot. baldosa
 * treats a grass colour of 0 as absent and uses groundDark instead.
 */
internal val OVERWORLD_COLORS =
    Palette(argb(0xFF6BA4F8), argb(0xFF8B5A2B), argb(0xFF6D4420), argb(0xFF4CAF50), argb(0xFF2E7D32), false,
            argb(0xFFC0602A), argb(0xFF6B2E12), argb(0xFF9E9E9E), argb(0xFFD6D6D6), argb(0xFF616161))
internal val UNDERGROUND_COLORS =
    Palette(argb(0xFF0D0D1A), argb(0xFF3A4A6B), argb(0xFF26324A), 0, 0, false, argb(0xFF3F6FB5),
            argb(0xFF1D3557), argb(0xFF5C7096), argb(0xFF8FA3C8), argb(0xFF2F3D5C))
internal val SKY_COLORS =
    Palette(argb(0xFF8EC5FF), argb(0xFF8B5A2B), argb(0xFF6D4420), argb(0xFF4CAF50), argb(0xFF2E7D32), false,
            argb(0xFFC0602A), argb(0xFF6B2E12), argb(0xFF9E9E9E), argb(0xFFD6D6D6), argb(0xFF616161))
internal val CASTLE_COLORS =
    Palette(argb(0xFF161212), argb(0xFF6E6E6E), argb(0xFF424242), 0, 0, true, argb(0xFF7A7A7A), argb(0xFF3A3A3A),
            argb(0xFF7A7A7A), argb(0xFFA8A8A8), argb(0xFF3A3A3A))
internal val DESERT_COLORS =
    Palette(argb(0xFFF7C98B), argb(0xFFD9A55B), argb(0xFFB9853F), argb(0xFFF0D29A), argb(0xFFD9A55B), false,
            argb(0xFFC98B4A), argb(0xFF8A5A2B), argb(0xFFC2A27A), argb(0xFFE6CFA8), argb(0xFF8F7350))
internal val CRYSTAL_COLORS =
    Palette(argb(0xFF140A22), argb(0xFF4A3A6B), argb(0xFF31264A), 0, 0, false, argb(0xFF7B4FB5), argb(0xFF3B2160),
            argb(0xFF6A5A90), argb(0xFFA898CC), argb(0xFF3A2D5C))
internal val SNOW_COLORS =
    Palette(argb(0xFFBFE3FF), argb(0xFF7A8BA3), argb(0xFF5A6B82), argb(0xFFF5F9FF), argb(0xFFCFDCEC), false,
            argb(0xFF8E7CC3), argb(0xFF4A3D73), argb(0xFFA0AEC0), argb(0xFFE0E7F0), argb(0xFF6B7A90))
/**
 * The 0x99 alpha makes each band translucent, so the star overlay in mundo tints the hero without
 * hiding it. The six entries are cycled by index modulo size.
 */
internal val RAINBOW = intArrayOf(argb(0x99FF5252), argb(0x99FFAB40), argb(0x99FFFF00), argb(0x9969F0AE),
                                argb(0x9940C4FF), argb(0x99B388FF))

private const val BIG_SCALE = 1.8f
private const val HERO_LINE = 0.55f

/**
 * Dibuja cada pantalla del juego con formas lisas: el mundo son 15 filas de 16 px escaladas al
 * alto del lienzo, y los botones táctiles van encima en píxeles de pantalla.
 */
class Renderer {
    /**
     * Shared fill paint for rect, circulo and the shape loops. Every drawing step sets its colour
     * just before drawing, so nothing depends on an earlier colour.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Text paint, centred horizontally on the x it is given. texto and botones reset its size and
     * colour on each call.
     */
    private val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * One reusable Path for gem diamonds. It is reset before each gem, so the previous outline
     * never carries over and no path is allocated per frame.
     */
    private val rombo = Path()
    /**
     * Visible width in world units, recomputed at the start of every render. The 400 only applies
     * if a helper runs before the first render.
     */
    private var ancho = 400f

    /**
     * Scales the canvas so 240 world units fill its height, then draws the screen for game.state.
     * For example, a 2400×1080 canvas gives s = 4.5 and ancho ≈ 533.3, and that width is also
     * written into game.viewW. Every state without its own branch falls into the last branch,
     * which draws the level and the HUD and then any overlay.
     */
    fun render(canvas: Canvas, game: Game, input: Input, controls: Controls) {
        val s = canvas.height / 240f
        ancho = canvas.width / s
        game.viewW = ancho
        // The save and the matching restore keep the scale limited to game drawing, so the buttons
        // below are drawn in raw canvas pixels.
        canvas.save()
        canvas.scale(s, s)
        when (game.state) {
            State.TITLE -> titulo(canvas, game)
            State.INTRO -> {
                canvas.drawColor(BLACK)
                texto(canvas, "MUNDO ${game.level.name}", ancho / 2, 100f, 20f, WHITE)
                heroe(canvas, game.hero, Form.SMALL, ancho / 2 - 30f, 122f, 12f, 14f, 1)
                texto(canvas, "x ${game.lives}", ancho / 2 + 10f, 134f, 14f, WHITE)
            }
            State.GAME_OVER -> {
                canvas.drawColor(BLACK)
                texto(canvas, "FIN DEL JUEGO", ancho / 2, 110f, 22f, RED)
                texto(canvas, "Puntos ${game.score}", ancho / 2, 140f, 12f, WHITE)
            }
            State.CREDITS -> creditos(canvas, game)
            State.UPSELL -> {
                canvas.drawColor(INK)
                texto(canvas, "¿Te gustó la demo?", ancho / 2, 60f, 18f, GOLD)
                texto(canvas, "El juego completo trae los ocho niveles", ancho / 2, 95f, 10f, WHITE)
                texto(canvas, "y los niveles en línea después del primero.", ancho / 2, 110f, 10f, WHITE)
                texto(canvas, "Toca para conseguirlo", ancho / 2, 150f, 14f, ELECTRIC)
                franja(canvas, "Volver al título", GOLD_DARK)
            }
            State.ONLINE_RESULTS -> resultados(canvas, game)
            else -> {
                mundo(canvas, game)
                hud(canvas, game)
                when (game.state) {
                    State.PAUSED -> {
                        // This semi-transparent fill is drawn after mundo and hud, so it darkens
                        // both. drawColor fills the whole clip whatever the scale.
                        canvas.drawColor(argb(0x88000000))
                        texto(canvas, "PAUSA", ancho / 2, 110f, 24f, WHITE)
                        texto(canvas, "Toca para seguir", ancho / 2, 135f, 10f, WHITE)
                        if (game.onlineMode) franja(canvas, "Salir de la partida", RED)
                    }
                    State.LEVEL_CLEAR -> texto(canvas, "¡NIVEL SUPERADO!", ancho / 2, 100f, 20f, GOLD_LIGHT)
                    State.WORLD_CLEAR -> {
                        texto(canvas, "¡MUNDO ${game.level.world} SUPERADO!", ancho / 2, 100f, 20f, GOLD_LIGHT)
                        texto(canvas, "Toca para seguir", ancho / 2, 125f, 10f, WHITE)
                    }
                    else -> {}
                }
            }
        }
        canvas.restore()
        // Touch buttons appear only when no gamepad is active, and, given the State order, only
        // from PLAYING through BOSS_DOWN. TITLE and INTRO are excluded by name, and LEVEL_CLEAR
        // and every later state are excluded by ordinal.
        if (!input.gamepadActive && game.state != State.TITLE && game.state != State.INTRO &&
            game.state.ordinal < State.LEVEL_CLEAR.ordinal) botones(canvas, game, input, controls)
    }

    /**
     * Draws text with a drop shadow: first in INK, offset down and right by a twelfth of the size,
     * then in the requested colour on top. A 24-unit title gets a 2-unit shadow.
     */
    private fun texto(c: Canvas, t: String, x: Float, y: Float, tam: Float, color: Int) {
        letra.textSize = tam
        letra.color = INK
        c.drawText(t, x + tam / 12f, y + tam / 12f, letra)
        letra.color = color
        c.drawText(t, x, y, letra)
    }

    private fun rect(c: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int) {
        p.color = color
        c.drawRect(x, y, x + w, y + h, p)
    }

    private fun circulo(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        p.color = color
        c.drawCircle(x, y, r, p)
    }

    /** Franja inferior (la quinta parte de la pantalla) con su rótulo. */
    private fun franja(c: Canvas, t: String, color: Int) {
        // The band starts at 240 × UNLOCK_ZONE and runs to the bottom of the 240-unit world across
        // the full visible width. The label stays at a fixed y of 222.
        rect(c, 0f, 240f * Game.UNLOCK_ZONE, ancho, 240f * (1 - Game.UNLOCK_ZONE), color)
        texto(c, t, ancho / 2, 222f, 14f, WHITE)
    }

    /**
     * Title screen: overworld sky and ground, one panel per hero with the chosen one framed, the
     * online corner, the title, and the unlock band only when the game is not licensed.
     */
    private fun titulo(c: Canvas, g: Game) {
        c.drawColor(OVERWORLD_COLORS.sky)
        rect(c, 0f, 176f, ancho, 64f, OVERWORLD_COLORS.ground)
        rect(c, 0f, 176f, ancho, 6f, OVERWORLD_COLORS.grass)
        // Franja de héroes: Volti a la izquierda, Lumi a la derecha, el elegido enmarcado.
        for (h in Hero.entries) {
            // Heroes are centred by ordinal at one quarter and three quarters of the width. For
            // example, ordinal 1 on a 400-unit width gives cx = 300.
            val cx = ancho * (0.25f + 0.5f * h.ordinal)
            // The gold frame is 3 units larger on each side than the translucent panel drawn next,
            // so only a border of it stays visible around the chosen hero. Both heights follow
            // Game.PICK_ZONE.
            if (h == g.hero) rect(c, cx - 30f, 4f, 60f, 240f * Game.PICK_ZONE - 6f, GOLD)
            rect(c, cx - 27f, 7f, 54f, 240f * Game.PICK_ZONE - 12f, argb(0x55FFFFFF))
            heroe(c, h, Form.BIG, cx - 8f, 22f, 16f, 26f, 1)
            texto(c, h.title, cx, 68f, 10f, if (h == g.hero) WHITE else INK)
        }
        // Esquina de juego en línea.
        val x0 = ancho * Game.ONLINE_ZONE_X
        // The violet box runs from ONLINE_ZONE_X of the width to the right edge, and from the top
        // down to ONLINE_ZONE_Y of the 240-unit height. Its label is centred horizontally within
        // it.
        rect(c, x0, 0f, ancho - x0, 240f * Game.ONLINE_ZONE_Y, IRIS_VIOLET_MID)
        texto(c, "EN LÍNEA", (x0 + ancho) / 2, 26f, 9f, WHITE)
        texto(c, "AVENTURA DE VOLTI", ancho / 2, 120f, 24f, GOLD)
        texto(c, "Toca o pulsa para empezar", ancho / 2, 150f, 11f, WHITE)
        if (!g.licensed) franja(c, "Demo · Toca aquí para el juego completo", GOLD_DARK)
    }

    /**
     * Scrolling end credits on black, ending with the final score.
     */
    private fun creditos(c: Canvas, g: Game) {
        c.drawColor(BLACK)
        val lineas = listOf("AVENTURA DE VOLTI", "", "Volti y Lumi salvaron los dos mundos", "",
            "Gracias por jugar", "", "Puntos ${g.score}")
        // The text scrolls up as stateTimer grows. At 0 the first line sits at y = 240, the bottom
        // edge. When the timer equals CREDITS_TIME, y0 is -60, so the seventh line, 120 units
        // lower, is at y = 60.
        val y0 = 240f - g.stateTimer / Game.CREDITS_TIME * 300f
        // Lines are 20 units apart and only the first is drawn large. The empty strings keep blank
        // gaps.
        lineas.forEachIndexed { i, t -> texto(c, t, ancho / 2, y0 + i * 20f, if (i == 0) 18f else 11f, WHITE) }
    }

    /**
     * Lists the online arrivals, one row every 16 units from y = 60, with the player's own row
     * marked and highlighted, then a status line at y = 170. When online is null, no rows are
     * drawn and the return prompt shows. A non-empty problema takes priority over the waiting
     * text, and the leave band appears only while the round is unfinished.
     */
    private fun resultados(c: Canvas, g: Game) {
        c.drawColor(INK)
        texto(c, "RESULTADOS", ancho / 2, 34f, 18f, GOLD)
        val o = g.online
        o?.llegadas()?.forEachIndexed { i, l ->
            texto(c, "${i + 1}. ${l.apodo}  ${"%.1f".format(l.tiempo)} s  ${l.pts} pts" + if (l.propia) "  ← tú" else "",
                ancho / 2, 60f + i * 16f, 11f, if (l.propia) ELECTRIC else WHITE)
        }
        when {
            o != null && o.problema.isNotEmpty() -> texto(c, o.problema, ancho / 2, 170f, 9f, RED)
            o != null && !o.rondaTerminada -> {
                texto(c, "Esperando a los demás…", ancho / 2, 170f, 11f, WHITE)
                franja(c, "Salir de la partida", RED)
            }
            else -> texto(c, "Toca para volver a la sala", ancho / 2, 170f, 11f, WHITE)
        }
    }

    /**
     * The when over Theme is exhaustive, so a new theme will not compile until it is given a
     * palette here.
     */
    private fun paleta(t: Theme) = when (t) {
        Theme.OVERWORLD -> OVERWORLD_COLORS
        Theme.UNDERGROUND -> UNDERGROUND_COLORS
        Theme.SKY -> SKY_COLORS
        Theme.CASTLE -> CASTLE_COLORS
        Theme.DESERT -> DESERT_COLORS
        Theme.CRYSTAL -> CRYSTAL_COLORS
        Theme.SNOW -> SNOW_COLORS
    }

    /**
     * Draws the level in world coordinates shifted left by camX, back to front: sky, power-ups,
     * tiles, flag and castle, coins, gems, enemies, boss, fire bars, fireballs, sparks, particles,
     * coin pops, remote players, the local player and floating texts. Each later group paints over
     * the earlier ones.
     */
    private fun mundo(c: Canvas, g: Game) {
        val pal = paleta(g.theme)
        val lv = g.level
        c.drawColor(pal.sky)
        c.save()
        c.translate(-g.camX, 0f)
        // Power-ups are drawn before the tiles, so a tile in the same spot covers them.
        for (u in g.powerUps) circulo(c, u.x + 7f, u.y + 9f, 7f, when (u.kind) {
            ItemKind.APPLE -> BERRY
            ItemKind.VOLT_FRUIT -> ELECTRIC
            ItemKind.RAINBOW -> STAR_PINK
            ItemKind.GOLD_APPLE -> GOLD_APPLE
        })
        // Only columns on screen are drawn, from the one containing camX to one past the visible
        // count, which covers part-visible columns at both edges. With camX = 40 and ancho = 400,
        // that is columns 2 to 28.
        val desde = (g.camX / 16f).toInt()
        for (col in desde..desde + (ancho / 16f).toInt() + 1) for (row in 0 until lv.height) {
            // The tile above is passed so top tiles can get a cap. bumpOffset shifts a tile
            // vertically.
            baldosa(c, lv[col, row], lv[col, row - 1], pal, col * 16f, row * 16f + g.bumpOffset(col, row))
        }
        if (lv.flagCol >= 0) {
            // The pole is 2 units wide near the middle of the flag column and runs from y = 32 to
            // 192. The flag hangs to its left at flagY.
            val fx = lv.flagCol * 16f + 7f
            rect(c, fx, 32f, 2f, 160f, POLE)
            rect(c, fx - 14f, g.flagY, 14f, 10f, FLAG)
            // El castillo donde entra el héroe tras la bandera.
            rect(c, (lv.flagCol + 5) * 16f, 128f, 80f, 80f, CASTLE)
            rect(c, (lv.flagCol + 7) * 16f, 176f, 16f, 32f, BLACK)
        }
        for (m in g.coins) { p.color = GOLD; c.drawOval(m.x, m.y, m.x + m.w, m.y + m.h, p) }
        for (m in g.gems) {
            p.color = GEM
            c.drawPath(rombo.apply {
                reset(); moveTo(m.x + 6f, m.y); lineTo(m.x + 12f, m.y + 6f); lineTo(m.x + 6f, m.y + 12f); lineTo(m.x, m.y + 6f); close()
            }, p)
        }
        for (e in g.enemies) enemigo(c, e)
        // A positive hitFlash paints the boss white. Otherwise tier 2 and above uses the red king
        // colour.
        g.boss?.let { b ->
            rect(c, b.x, b.y, b.w, b.h, if (b.hitFlash > 0f) WHITE else if (b.tier >= 2) RED_KING else KING)
            // The crown is a strip 6 units tall above the box, 2 units narrower on each side.
            rect(c, b.x + 2f, b.y - 6f, b.w - 4f, 6f, GOLD)
            rect(c, b.x + 4f, b.y + 8f, 5f, 5f, WHITE)
        }
        // Each bar draws length dots 8 units apart along angle from its centre. The first dot sits
        // at the centre in the core colour, and a length of 0 draws nothing.
        for (f in g.fireBars) for (i in 0 until f.length) {
            circulo(c, f.cx + cos(f.angle) * i * 8f, f.cy + sin(f.angle) * i * 8f, 3f, if (i == 0) FIRE_CORE else FIRE)
        }
        for (f in g.fireballs) { p.color = FIRE; c.drawOval(f.x, f.y, f.x + f.w, f.y + f.h, p) }
        for (sp in g.sparks) circulo(c, sp.x + 4f, sp.y + 4f, 4f, SPARK)
        for (q in g.particles) rect(c, q.x - 2f, q.y - 2f, 4f, 4f, when (q.kind) {
            ParticleKind.BRICK -> pal.brick
            ParticleKind.DUST -> DUNE_LIGHT
            ParticleKind.SNOW -> WHITE
            ParticleKind.SPARK -> SPARK_GLOW
        })
        for (q in g.coinPops) { p.color = GOLD; c.drawOval(q.x - 4f, q.y - 6f, q.x + 4f, q.y + 6f, p) }
        // Other players are drawn only in online mode and only in the player's current area. Their
        // box is rebuilt from centre x and bottom, 12×14 for the small form and 16×26 otherwise,
        // with the nickname 4 units above.
        g.online?.let { o ->
            if (g.onlineMode) for (ot in o.otros()) if (ot.area == g.area) {
                val w = if (ot.forma == Form.SMALL) 12f else 16f
                val h = if (ot.forma == Form.SMALL) 14f else 26f
                heroe(c, ot.heroe, ot.forma, ot.cx - w / 2, ot.bottom - h, w, h, if (ot.mira < 0) -1 else 1)
                texto(c, ot.apodo, ot.cx, ot.bottom - h - 4f, 7f, WHITE)
            }
        }
        val pl = g.player
        // While invuln is positive, the player is skipped whenever its tenths digit is odd, which
        // makes it blink. For example, 0.35 gives 3 and hides it, and 0.25 gives 2 and shows it.
        val parpadea = pl.invuln > 0f && (pl.invuln * 10).toInt() % 2 == 1
        if (!pl.hidden && !parpadea) {
            var forma = pl.form
            // During TRANSFORM, odd tenths of transformProgress show the target form, alternating
            // with the current one.
            if (g.state == State.TRANSFORM && (g.transformProgress * 10).toInt() % 2 == 1) forma = g.transformTo
            heroe(c, g.hero, forma, pl.x, pl.y, pl.w, pl.h, pl.facing)
            // While the star timer runs, the box is covered by a translucent rainbow colour that
            // changes twelve times per clock unit. For example, clock 0.5 gives index 6 % 6 = 0.
            if (pl.starTimer > 0f) rect(c, pl.x, pl.y, pl.w, pl.h, RAINBOW[(g.clock * 12).toInt() % RAINBOW.size])
        }
        for (t in g.texts) texto(c, t.text, t.x, t.y, 7f, WHITE)
        c.restore()
    }

    /**
     * Paints one 16-unit tile according to its map character, and a character with no branch draws
     * nothing. Ground and lava get a 4-unit top strip only when the tile above differs. Bricks
     * draw two light rows over a dark base, leaving 1-unit mortar lines. '?' and 'M' look
     * identical. Castle palettes use block for the face of 'X', and the others use blockLight. A
     * top tube tile is 18 units wide, 1 past each side, forming a lip over the 16-unit body below.
     */
    private fun baldosa(c: Canvas, t: Char, arriba: Char, pal: Palette, x: Float, y: Float) {
        when (t) {
            '#' -> {
                rect(c, x, y, 16f, 16f, pal.ground)
                // Palettes whose grass colour is 0 use groundDark for this cap instead.
                if (arriba != '#') rect(c, x, y, 16f, 4f, if (pal.grass != 0) pal.grass else pal.groundDark)
            }
            'B', 'S', 'C' -> { rect(c, x, y, 16f, 16f, pal.brickDark); rect(c, x + 1f, y + 1f, 14f, 6f, pal.brick); rect(c, x + 1f, y + 9f, 14f, 6f, pal.brick) }
            '?', 'M' -> { rect(c, x, y, 16f, 16f, GOLD_DARK); rect(c, x + 1f, y + 1f, 14f, 14f, GOLD); texto(c, "?", x + 8f, y + 13f, 12f, WHITE) }
            'U' -> { rect(c, x, y, 16f, 16f, USED_DARK); rect(c, x + 1f, y + 1f, 14f, 14f, USED) }
            'X' -> { rect(c, x, y, 16f, 16f, pal.blockDark); rect(c, x + 1f, y + 1f, 14f, 14f, if (pal.castle) pal.block else pal.blockLight) }
            'T' -> if (arriba != 'T') rect(c, x - 1f, y, 18f, 16f, TUBE_LIGHT) else rect(c, x, y, 16f, 16f, TUBE)
            'P' -> rect(c, x, y, 16f, 16f, LEAVES)
            'K' -> rect(c, x + 2f, y, 12f, 16f, BARK)
            'L' -> { rect(c, x, y, 16f, 16f, LAVA); if (arriba != 'L') rect(c, x, y, 16f, 4f, LAVA_LIGHT) }
            'I' -> { rect(c, x, y, 16f, 16f, ICE); rect(c, x, y, 16f, 3f, ICE_LIGHT) }
            'Y' -> { rect(c, x + 3f, y, 10f, 16f, CACTUS); rect(c, x + 6f, y, 3f, 16f, CACTUS_LIGHT) }
            'R' -> { rect(c, x, y, 16f, 16f, CRYSTAL); rect(c, x + 3f, y + 3f, 5f, 5f, CRYSTAL_LIGHT) }
            '=' -> { rect(c, x, y, 16f, 6f, PLANK); rect(c, x, y + 6f, 16f, 2f, PLANK_DARK) }
            'A' -> { rect(c, x + 7f, y + 2f, 2f, 14f, POLE); circulo(c, x + 8f, y + 3f, 3f, RED) }
        }
    }

    /**
     * Picks a light and a dark colour per enemy kind, then draws by state. Squished is a 5-unit
     * strip at the bottom of the box. Flipped is a dark box with a light band near its bottom.
     * Walking is a light box with two fixed eyes.
     */
    private fun enemigo(c: Canvas, e: Enemy) {
        val (claro, oscuro) = when (e.kind) {
            EnemyKind.SLIME -> SLIME to SLIME_DARK
            EnemyKind.SPIKY -> SPIKY to SPIKY_DARK
            EnemyKind.BIRD -> BIRD to BIRD_DARK
        }
        when (e.state) {
            EnemyState.SQUISHED -> rect(c, e.x, e.y + e.h - 5f, e.w, 5f, oscuro)
            EnemyState.FLIPPED -> { rect(c, e.x, e.y, e.w, e.h, oscuro); rect(c, e.x + 2f, e.y + e.h - 4f, e.w - 4f, 3f, claro) }
            EnemyState.WALKING -> {
                rect(c, e.x, e.y, e.w, e.h, claro)
                // Three 3-unit spikes, 5 units apart, sit just above the box.
                if (e.kind == EnemyKind.SPIKY) for (i in 0..2) rect(c, e.x + 1f + i * 5f, e.y - 3f, 3f, 3f, SPIKE)
                // The beak is always on the left side, whatever the direction.
                if (e.kind == EnemyKind.BIRD) rect(c, e.x - 3f, e.y + 6f, 4f, 3f, BEAK)
                rect(c, e.x + 3f, e.y + 3f, 3f, 3f, WHITE)
                rect(c, e.x + 8f, e.y + 3f, 3f, 3f, WHITE)
            }
        }
    }

    /** Un héroe en la caja dada: color por héroe y forma, cara hacia donde mira. */
    private fun heroe(c: Canvas, h: Hero, f: Form, x: Float, y: Float, w: Float, alto: Float, mira: Int) {
        // The ELECTRIC form overrides each hero's own body colour. The layers then overwrite one
        // another in order: the outline box, the body over the lower 60%, skin over the top 40%,
        // hair over the top 12%, and the eye. With alto 26, the body starts 10.4 units down and
        // the hair is 3.12 tall. The 1-unit inset leaves the outline visible as a border.
        val cuerpo = when {
            f == Form.ELECTRIC -> ELECTRIC
            h == Hero.LUMI -> LUMI_DRESS
            else -> VOLTI
        }
        rect(c, x, y, w, alto, if (h == Hero.LUMI) LUMI_LINE else VOLTI_LINE)
        rect(c, x + 1f, y + alto * 0.4f, w - 2f, alto * 0.6f - 1f, cuerpo)
        rect(c, x + 1f, y + 1f, w - 2f, alto * 0.4f, if (h == Hero.LUMI) LUMI_SKIN else SKIN)
        rect(c, x + 1f, y + 1f, w - 2f, alto * 0.12f, if (h == Hero.LUMI) LUMI_HAIR else VOLTI_DARK)
        // The eye sits 2 units from the left edge when mira is negative, and otherwise 5 units
        // from the right edge.
        rect(c, if (mira < 0) x + 2f else x + w - 5f, y + alto * 0.2f, 3f, 3f, EYE_DARK)
    }

    private fun hud(c: Canvas, g: Game) {
        // Six labelled values: score padded to six digits, coins to two, time truncated to whole
        // units, and gems shown out of a fixed 3.
        val cols = listOf("PUNTOS" to "%06d".format(g.score), "MONEDAS" to "x%02d".format(g.coinCount),
            "MUNDO" to g.level.name, "TIEMPO" to g.time.toInt().toString(), "VIDAS" to g.lives.toString(),
            "GEMAS" to "${g.gemsFound}/3")
        cols.forEachIndexed { i, (k, v) ->
            val x = ancho * (i + 0.5f) / cols.size
            // Each column is centred in an equal share of the width. On 400 units the centres are
            // about 33, 100, 167 and so on, with the label at y = 12 and the value below it.
            texto(c, k, x, 12f, 7f, WHITE)
            texto(c, v, x, 22f, 8f, WHITE)
        }
    }

    /**
     * Draws every touch control in raw canvas pixels at the point and radius Controls gives it. A
     * control is highlighted while its touch flag is set, and the pause button is highlighted
     * while the game is paused.
     */
    private fun botones(c: Canvas, g: Game, input: Input, controls: Controls) {
        for (b in Button.entries) {
            val pulsado = when (b) {
                Button.LEFT -> input.touchLeft
                Button.RIGHT -> input.touchRight
                Button.DOWN -> input.touchDown
                Button.JUMP -> input.touchJump
                Button.RUN -> input.touchRun
                Button.PAUSE -> g.state == State.PAUSED
            }
            val pt = controls.pointOf(b)
            val r = controls.radiusOf(b)
            circulo(c, pt.x, pt.y, r, if (pulsado) argb(0xCCFFCA28) else argb(0x66FFFFFF))
            val t = when (b) {
                Button.LEFT -> "◀"; Button.RIGHT -> "▶"; Button.DOWN -> "▼"
                Button.JUMP -> "SALTO"; Button.RUN -> "CORRER"; Button.PAUSE -> "II"
            }
            // Word labels longer than two characters use 0.4 of the radius, and the arrows and
            // "II" use 0.8.
            letra.textSize = r * if (t.length > 2) 0.4f else 0.8f
            letra.color = INK
            // Adding a third of the text size to y lowers the baseline so the glyphs sit roughly
            // centred in the circle.
            c.drawText(t, pt.x, pt.y + letra.textSize / 3, letra)
        }
    }
}
