package com.example.pip

import kotlin.math.max
import kotlin.math.min

/** Caja que se mueve por el mundo: posición, tamaño y velocidad, en px. */
open class Body(var x: Float, var y: Float, var w: Float, var h: Float) {
    var vx = 0f
    var vy = 0f
    var onGround = false

    fun overlaps(o: Body) = x < o.x + o.w && o.x < x + w && y < o.y + o.h && o.y < y + h

    /** ¿Toca la caja el círculo de centro ([cx], [cy]) y radio [r]? */
    fun touchesCircle(cx: Float, cy: Float, r: Float): Boolean {
        val dx = cx - max(x, min(cx, x + w))
        val dy = cy - max(y, min(cy, y + h))
        return dx * dx + dy * dy < r * r
    }
}

/** Jefe del castillo: más vida cuanto más alto el nivel. */
class Boss(x: Float, y: Float, val tier: Int) : Body(x, y, 28f, 30f) {
    var hp = if (tier >= 2) 8 else 5
    var hitFlash = 0f
    var defeated = false
    var active = false
    var dir = -1
    var turnTimer = 1f
    var jumpTimer = 2f
    var fireTimer = 2f
}

class Coin(x: Float, y: Float) : Body(x, y, 10f, 12f) {
    var collected = false
}

class Gem(x: Float, y: Float) : Body(x, y, 12f, 12f) {
    var collected = false
}

/** Sale de su bloque subiendo una casilla entera antes de moverse. */
class PowerUp(x: Float, y: Float, val kind: ItemKind) : Body(x, y, 14f, 16f) {
    var emerge = 16f
    var remove = false
}

class Fireball(x: Float, y: Float, vx: Float) : Body(x, y, 12f, 8f) {
    init { this.vx = vx }
}

/** Chispa eléctrica: sale hacia donde mira el héroe. */
class Spark(x: Float, y: Float, facing: Int) : Body(x, y, 8f, 8f) {
    var remove = false
    init { vx = facing * 220f }
}
