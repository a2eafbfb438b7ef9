/*
 * Declares a 14-by-14 foe that starts moving left, with state, timer and removal flags for other
 * code to drive.
 */
package com.example.pip

// =====================================================================
//  Enemy  —  a foe
// =====================================================================
class Enemy(x: Float, y: Float, val kind: EnemyKind) : Body(x, y, 14f, 14f) {
    var state = EnemyState.WALKING
    val baseY = y
    var timer = 0f
    var active = false
    var remove = false     // marked for removal
    /**
     * Birds start at 40 leftward; every other kind starts at 30.
     */
    init { vx = if (kind == EnemyKind.BIRD) -40f else -30f }
}
