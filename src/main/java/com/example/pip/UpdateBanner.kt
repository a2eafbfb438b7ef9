/*
 * A TextView overlay that checks Updater.nueva every 250 ms while it is attached to a window. It
 * shows itself only when a newer version name is known and visible() returns true. Tapping it
 * calls Updater.descargar.
 */
package com.example.pip

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** Barra de "hay versión nueva": se ve mientras la haya y [visible] se cumpla; tocarla la descarga. */
class UpdateBanner(context: Context, private val updater: Updater, private val visible: () -> Boolean) :
    TextView(context) {
    /**
     * The runnable reposts itself after each check, so polling continues until
     * onDetachedFromWindow removes it.
     */
    private val mirar = object : Runnable {
        override fun run() {
            val v = updater.nueva
            visibility = if (v != null && visible()) VISIBLE else GONE
            text = "Hay una versión nueva: Volti $v. Toca para descargarla."
            postDelayed(this, 250)
        }
    }

    init {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        setBackgroundColor(VOLTI_DARK)
        setTextColor(WHITE)
        setPadding(24, 12, 24, 12)
        visibility = GONE
        setOnClickListener { updater.descargar() }
        isFocusable = false   // las teclas son para el juego
    }

    /**
     * Starting on attach and removing on detach keeps the loop from running while the view is off
     * screen.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); post(mirar) }
    override fun onDetachedFromWindow() { removeCallbacks(mirar); super.onDetachedFromWindow() }
}
