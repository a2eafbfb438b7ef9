package com.example.pip

import kotlin.math.hypot

/**
 * On-screen touch controls: button positions laid out from the canvas size,
 * and hit-testing of touches against them.
 */
class Controls {
    val left = Pos(); val right = Pos(); val down = Pos()
    val jump = Pos(); val run = Pos(); val pause = Pos()
    var radius = 60f
        private set
    private var width = 0f

    /** Recompute button positions for a canvas of [width]x[height]. */
    fun layout(width: Int, height: Int) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Kept for the half split. Before layout it is 0, so every touch counts as the right half.
        this.width = w
        radius = h * 0.09f
        left.set(radius * 1.5f, h - radius * 2f)
        right.set(radius * 4.1f, h - radius * 2f)
        down.set(radius * 2.8f, h - radius * 0.65f)
        jump.set(w - radius * 1.7f, h - radius * 2f)
        run.set(w - radius * 4.3f, h - radius * 1.3f)
        pause.set(w - radius * 0.75f, h * 0.2f)
    }

    /**
     * Button under a touch: PAUSE by distance, otherwise the left half picks
     * DOWN, LEFT or RIGHT and the right half the nearer of JUMP and RUN.
     */
    fun buttonAt(x: Float, y: Float): Button {
        // Checked before the half split because PAUSE sits in the right half, where every touch
        // otherwise goes to JUMP or RUN. Its hit area is widened to 1.3 times its radius.
        if (hypot(x - pause.x, y - pause.y) < radiusOf(Button.PAUSE) * 1.3f) return Button.PAUSE
        if (x < width / 2f) {
            if (hypot(x - down.x, y - down.y) < radiusOf(Button.DOWN)) return Button.DOWN
            // The left half always yields a button. It splits at the midpoint of LEFT and RIGHT,
            // e.g. height 1000 gives radius 90 and a split at x 252.
            return if (x < (left.x + right.x) / 2f) Button.LEFT else Button.RIGHT
        }
        // A tie goes to JUMP.
        return if (hypot(x - jump.x, y - jump.y) <= hypot(x - run.x, y - run.y)) Button.JUMP else Button.RUN
    }

    /** Layout radius for a button; DOWN and PAUSE are smaller than the rest. */
    fun radiusOf(b: Button): Float = when (b) {
        Button.DOWN -> radius * 0.72f
        Button.PAUSE -> radius * 0.45f
        else -> radius
    }

    fun pointOf(b: Button): Pos = when (b) {
        Button.LEFT -> left; Button.RIGHT -> right; Button.DOWN -> down
        Button.JUMP -> jump; Button.RUN -> run; Button.PAUSE -> pause
    }
}
