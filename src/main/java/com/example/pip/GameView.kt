/*
 * Hosts the game on a SurfaceView that uses two threads. The UI thread turns touch, key and
 * gamepad events into held flags and one-shot presses on the shared Input. A GameLoop thread
 * started by resume advances Game in fixed 1/60 s steps, plays and rumbles the queued sounds, and
 * draws each frame through Renderer. The surface callbacks drive this: surfaceCreated starts the
 * loop, surfaceChanged lays out the on-screen controls, and surfaceDestroyed stops and joins the
 * thread. Lobby and purchase requests are posted back to the UI thread, and the hero is saved to
 * preferences whenever it changes.
 */
package com.example.pip

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Aquí conviven dos hilos:
 *
 * - El hilo de la INTERFAZ (main) recibe toques, teclas y mandos y guarda el resultado en [input].
 * - El hilo del JUEGO ([run]) avanza el mundo en saltos fijos, reproduce los sonidos
 *   y dibuja con [Renderer].
 */
class GameView(context: Context, firstLevel: Int = 0) :
    SurfaceView(context), SurfaceHolder.Callback, Runnable {

    /**
     * Invoked on the UI thread, through post, after the loop consumes the game's lobby request
     * flag; while null, the request is dropped.
     */
    var onLobbyRequested: (() -> Unit)? = null

    /**
     * Invoked the same way for the game's purchase request flag; while null, the request is
     * dropped.
     */
    var onPurchaseRequested: (() -> Unit)? = null

    /**
     * Shared between threads: the event handlers below write it on the UI thread, and the game
     * reads the same instance passed to Game.
     */
    internal val input = Input()
    private val controls = Controls()
    internal val game = Game(input, firstLevel)
    private val renderer = Renderer()
    private val audio = Audio(context)
    private val prefs = context.getSharedPreferences("juego", Context.MODE_PRIVATE)
    /**
     * Saved ordinal of the hero; an out-of-range value, such as 5 with two entries, falls back to
     * VOLTI through getOrNull. It is kept as a field so the loop writes preferences only when
     * game.hero differs from it.
     */
    private var savedHero = Hero.entries.getOrNull(prefs.getInt("personaje", 0)) ?: Hero.VOLTI
    /**
     * Key codes currently held, changed only on the UI thread; because it is a set, auto-repeated
     * key downs add nothing new.
     */
    private val heldKeys = HashSet<Int>()
    /**
     * Last device that sent gamepad or joystick input, -1 until one does; rumble reads it on the
     * loop thread.
     */
    @Volatile private var padDeviceId = -1

    /**
     * Written by resume and pause on the UI thread and polled by run on the loop thread; it is
     * volatile so the loop sees the stop.
     */
    @Volatile private var running = false
    /**
     * Only the surface callbacks change this, so resume does nothing until a surface exists.
     */
    private var surfaceReady = false
    private var thread: Thread? = null

    init {
        // The view must be focusable in both modes, or onKeyDown and onKeyUp would not receive
        // hardware keys.
        holder.addCallback(this)
        isFocusable = true
        isFocusableInTouchMode = true
        // The saved hero is restored before any loop thread can run.
        game.hero = savedHero
        game.online = EnLinea
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        requestFocus()
        resume()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // buttonAt in onTouchEvent hit-tests against this layout, so it must follow the surface
        // size.
        controls.layout(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // pause joins the loop thread, so no frame is still being drawn when this callback
        // returns.
        pause()
    }

    fun resume() {
        // The guard keeps a second thread from starting and stops resume from running before the
        // surface exists.
        if (!surfaceReady || running) return
        running = true
        audio.resume()
        thread = Thread(this, "GameLoop").also { it.start() }
    }

    fun pause() {
        running = false
        // Besides stopping the loop, this queues a one-shot pause request for the game to consume.
        input.requestPause()
        try {
            // This blocks the UI thread until the loop finishes its current frame, so audio is
            // paused only after the last play call.
            thread?.join()
        } catch (e: InterruptedException) {
            // ignorar
        }
        thread = null
        audio.pause()
    }

    fun release() {
        audio.release()
    }

    override fun run() {
        var last = System.nanoTime()
        var accumulator = 0f
        while (running) {
            val now = System.nanoTime()
            // The elapsed time is clamped to 0.25 s, so after a 2 s stall the loop runs 15 updates
            // instead of 120.
            accumulator += ((now - last) / 1_000_000_000f).coerceAtMost(0.25f)
            last = now

            // The loop runs as many whole steps as fit and carries the remainder. For example,
            // 0.04 s gives two updates (0.0333 s) and carries about 0.0067 s to the next frame.
            while (accumulator >= STEP) {
                game.update(STEP)
                accumulator -= STEP
            }

            for (sound in game.sounds) {
                audio.play(sound)
                when (sound) {
                    Sound.HURT -> rumble(150, 180)
                    Sound.DIE -> rumble(400, 255)
                    Sound.BOSS_FALL -> rumble(600, 200)
                    else -> Unit
                }
            }
            // The list is cleared after playback so the same sounds do not play again on the next
            // frame.
            game.sounds.clear()
            if (game.hero != savedHero) {
                savedHero = game.hero
                prefs.edit().putInt("personaje", savedHero.ordinal).apply()
            }
            // getAndSet(false) consumes each request once, and post moves the callback from the
            // loop thread to the UI thread.
            if (game.purchaseRequest.getAndSet(false)) {
                post { onPurchaseRequested?.invoke() }
            }
            if (game.lobbyRequest.getAndSet(false)) {
                post { onLobbyRequested?.invoke() }
            }
            // Music and the audio suspension follow the game state on every frame.
            audio.music = game.music
            audio.suspended = game.state == State.PAUSED

            // lockHardwareCanvas () acelera el dibujo usando la GPU en lugar de
            // dibujar el canvas en software
            val canvas = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.lockHardwareCanvas()
            } else {
                holder.lockCanvas()
            }

            // A null canvas, from a surface that cannot be locked, skips drawing for this frame.
            if (canvas != null) {
                try {
                    renderer.render(canvas, game, input, controls)
                } finally {
                    // Unlocking in finally posts the canvas even if render throws.
                    holder.unlockCanvasAndPost(canvas)
                }
            }
        }
    }

    /**
     * Rebuilds the whole touch state from every pointer still down on each event, so a finger that
     * slides from one button to another moves the flag with it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var left = false
        var right = false
        var jump = false
        var run = false
        var down = false

        when (event.actionMasked) {
            // After UP or CANCEL no finger remains, so every flag stays false and all touch
            // buttons are released.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
                -> Unit

            else -> {
                for (i in 0 until event.pointerCount) {
                    // The lifting pointer is still in the event during ACTION_POINTER_UP, so it is
                    // skipped.
                    if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && i == event.actionIndex) {
                        continue
                    }
                    when (controls.buttonAt(event.getX(i), event.getY(i))) {
                        Button.LEFT -> left = true
                        Button.RIGHT -> right = true
                        Button.JUMP -> jump = true
                        Button.RUN -> run = true
                        Button.DOWN -> down = true
                        // Pause fires only for the pointer that has just gone down, so a finger
                        // resting on the button does not repeat it.
                        Button.PAUSE -> if (i == event.actionIndex &&
                            (event.actionMasked == MotionEvent.ACTION_DOWN ||
                                event.actionMasked == MotionEvent.ACTION_POINTER_DOWN)) {
                            input.pressStart()
                        }
                    }
                }
            }
        }

        // Any touch clears gamepadActive; key and axis input set it again.
        input.gamepadActive = false

        // solo mandamos el salto y la carrera cuando el botón se acaba de tocar
        if (jump && !input.touchJump) {
            // This compares against the previous touchJump, so it must run before the assignment
            // below overwrites that value.
            input.pressJump()
        }
        if (run && !input.touchRun) {
            input.pressRun()
        }

        input.touchLeft = left
        input.touchRight = right
        input.touchJump = jump
        input.touchRun = run
        input.touchDown = down

        // registra el toque como fracción de la pantalla
        if (event.actionMasked == MotionEvent.ACTION_DOWN ||
            event.actionMasked == MotionEvent.ACTION_POINTER_DOWN
        ) {
            // Arguments go y first, then x, to match the parameter order of tap. coerceAtLeast(1)
            // avoids dividing by zero; for example, y = 540 on a 1080 px view gives 0.5.
            input.tap(event.getY(event.actionIndex) / height.coerceAtLeast(1),
                event.getX(event.actionIndex) / width.coerceAtLeast(1))
        }
        return true
    }

    private fun isGamepad(event: InputEvent): Boolean {
        return event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
                event.isFromSource(InputDevice.SOURCE_JOYSTICK)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Unmapped keys such as Back go to the default handling.
        val action = KeyMap.actionOf(keyCode) ?: return super.onKeyDown(keyCode, event)
        if (isGamepad(event)) {
            padDeviceId = event.deviceId
        }
        input.gamepadActive = true
        // Only the first down queues a one-shot press; auto-repeat events just keep the key held.
        if (event.repeatCount == 0) {
            when (action) {
                KeyMap.Action.JUMP -> input.pressJump()
                KeyMap.Action.RUN -> input.pressRun()
                KeyMap.Action.START -> input.pressStart()
                else -> Unit
            }
        }
        heldKeys.add(keyCode)
        updateKeys()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyMap.actionOf(keyCode) == null) {
            return super.onKeyUp(keyCode, event)
        }
        heldKeys.remove(keyCode)
        updateKeys()
        return true
    }

    /**
     * Several codes share one action, so releasing A while DPAD_LEFT is still down keeps left
     * held.
     */
    private fun isHeld(action: KeyMap.Action): Boolean {
        if (heldKeys.isEmpty()) return false
        for (key in heldKeys) {
            if (KeyMap.actionOf(key) == action) {
                return true
            }
        }
        return false
    }

    private fun updateKeys() {
        input.keyLeft = isHeld(KeyMap.Action.LEFT)
        input.keyRight = isHeld(KeyMap.Action.RIGHT)
        input.keyDown = isHeld(KeyMap.Action.DOWN)
        input.keyJump = isHeld(KeyMap.Action.JUMP)
        input.keyRun = isHeld(KeyMap.Action.RUN)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {

        // las palancas se mandan como eventos MOVE
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.action == MotionEvent.ACTION_MOVE) {
            padDeviceId = event.deviceId
            // The strongest of the four trigger axes is used, since controllers report triggers on
            // different axes.
            val trigger = maxOf(
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS),
                event.getAxisValue(MotionEvent.AXIS_BRAKE),
            )
            input.setAxes(
                event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y),
                event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                trigger
            )
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    private fun rumble(ms: Long, strength: Int) {
        // If no pad has been seen (id -1), or the device is gone, nothing vibrates.
        val device = InputDevice.getDevice(padDeviceId) ?: return
        try {
            // From API 31 the vibrator comes from the device's VibratorManager.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                device.vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                device.vibrator
            }
            if (!vibrator.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // strength is the one-shot amplitude; below API 26 only the duration is used.
                vibrator.vibrate(VibrationEffect.createOneShot(ms, strength))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(ms)
            }
        } catch (e: RuntimeException) {
            // si la vibración falla, se ignora
        }
    }

    companion object {
        // paso fijo de la simulación: 60 actualizaciones por segundo
        private const val STEP = 1f / 60f
    }
}
