/*
 * Maps keyboard and gamepad key codes to game actions. GameView uses it for key down, key up and
 * the held check, and a null result sends the key to the default handling.
 */
package com.example.pip

import android.view.KeyEvent

object KeyMap {
    /**
     * Propósito de una tecla física. */
    enum class Action { LEFT, RIGHT, DOWN, JUMP, RUN, START }

    /**
     * DPAD_UP, W, SPACE, BUTTON_A and BUTTON_B all mean JUMP, which is why held keys are checked
     * by action rather than by code.
     */
    fun actionOf(keyCode: Int): Action? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_A -> Action.LEFT

        KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_D -> Action.RIGHT

        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_W -> Action.JUMP

        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_S -> Action.DOWN

        KeyEvent.KEYCODE_SPACE -> Action.JUMP
        KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B -> Action.JUMP

        KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT, KeyEvent.KEYCODE_X -> Action.RUN

        KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y -> Action.RUN
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 -> Action.RUN
        KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 -> Action.RUN

        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_START -> Action.START
        KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_SELECT -> Action.START
        KeyEvent.KEYCODE_P -> Action.START

        else -> null
    }
}
