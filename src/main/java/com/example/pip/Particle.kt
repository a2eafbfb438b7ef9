/*
 * Mutable particle state; brick particles start with 1.2 life, others 0.35.
 */
package com.example.pip

class Particle(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val kind: ParticleKind = ParticleKind.BRICK
) {
    var life = if (kind == ParticleKind.BRICK) 1.2f else 0.35f
}
