/*
 * Holds input state shared between the UI thread, which writes it, and the game thread, which
 * reads it. Held buttons are volatile flags for each source (touch, keys, pad), merged by the
 * left, right, jump, run and down getters. Presses are latched in atomic flags that the game takes
 * once through the consume methods.
 */
package com.example.pip

import java.util.concurrent.atomic.AtomicBoolean

class Input {

    // tiene lo que te estan pulsando
    @Volatile var touchLeft = false
    @Volatile var touchRight = false
    @Volatile var touchJump = false
    @Volatile var touchRun = false
    @Volatile var touchDown = false

    @Volatile var keyLeft = false
    @Volatile var keyRight = false
    @Volatile var keyDown = false
    @Volatile var keyJump = false
    @Volatile var keyRun = false

    @Volatile var padLeft = false
    @Volatile var padRight = false
    @Volatile var padDown = false
    @Volatile var padTrigger = false

    @Volatile var gamepadActive = false

    // pulsaciones pendientes que el juego consume una sola vez
    private val jumpPress = AtomicBoolean(false)
    private val runPress = AtomicBoolean(false)
    private val startPress = AtomicBoolean(false)
    private val pauseRequest = AtomicBoolean(false)
    /**
     * Set by tap and cleared by consumeTap; tapX and tapY keep the latest position as screen
     * fractions, starting at the centre.
     */
    @Volatile private var tapped = false

    @Volatile var tapX = 0.5f
    @Volatile var tapY = 0.5f

    val left get() = touchLeft || keyLeft || padLeft
    val right get() = touchRight || keyRight || padRight
    /**
     * Jump has no pad-axis flag; gamepad jump buttons arrive as key events and set keyJump.
     */
    val jump get() = touchJump || keyJump
    val run get() = touchRun || keyRun || padTrigger
    val down get() = touchDown || keyDown || padDown

    fun tap(yFraction: Float = 0.5f, xFraction: Float = 0.5f){
        tapY = yFraction
        tapX = xFraction
        tapped = true
    }

    //el juego lo consume desde su hilo una sola vez
    fun pressJump() {
        jumpPress.set(true)
    }

    fun pressRun() {
        runPress.set(true)
    }

    fun pressStart() {
        startPress.set(true)
    }

    fun requestPause() {
        pauseRequest.set(true)
    }

    /**
     * Returns true once per press; several presses before a consume merge into one.
     */
    fun consumeJumpPress() = jumpPress.getAndSet(false)

    fun consumeRunPress() = runPress.getAndSet(false)

    fun consumeStartPress() = startPress.getAndSet(false)

    fun consumePauseRequest() = pauseRequest.getAndSet(false)

    fun consumeTap(): Boolean {
        val tocado = tapped
        tapped = false
        return tocado
    }

    fun setAxes(x: Float, y: Float, hatX: Float, hatY: Float, trigger: Float) {
        gamepadActive = true
        // x = -0.4 passes the 0.35 dead zone and sets padLeft, while -0.3 does not.
        padLeft = x < -STICK_DEAD_ZONE || hatX < -0.5f
        padRight = x > STICK_DEAD_ZONE || hatX > 0.5f
        padDown = y > 0.6f || hatY > 0.5f

        val pressed = trigger > 0.5f
        // Only a rising edge past 0.5 queues a run press, so holding the trigger does not repeat
        // it.
        if (pressed && !padTrigger) pressRun()
        padTrigger = pressed
    }

    companion object {
        /** Zona muerta horizontal del stick analógico. */
        const val STICK_DEAD_ZONE = 0.35f
    }
}
