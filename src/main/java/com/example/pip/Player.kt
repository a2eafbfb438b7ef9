/*
 * Player body whose hitbox resizes whenever its form switches between small and any big form.
 */
package com.example.pip

class Player(x: Float, y: Float) : Body(x, y, 12f, 14f) {
    var form: Form = Form.SMALL
        set(f) {
            val wasBig = big
            field = f
            // Growing keeps the bottom edge and centre fixed: 12x14 becomes 16x26, so x moves 2
            // left and y 12 up.
            if (big && !wasBig) { x -= 2f; w = 16f; y -= 12f; h = 26f }
            else if (!big && wasBig) { x += 2f; w = 12f; y += 12f; h = 14f }
        }
    val big get() = form != Form.SMALL
    var starTimer = 0f
    var invuln = 0f
    var hidden = false
    var walkAnim = 0f
    var facing = 1
}
