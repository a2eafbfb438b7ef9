// Reemplazo pequeño de las clases de ventana de androidx.core (ningún registro de aquí sirve
// androidx.core): solo los miembros que llama MainActivity, hechos con la API de ventanas de la
// plataforma (WindowInsetsController desde Android 11, las banderas de systemUiVisibility antes).
@file:Suppress("DEPRECATION")

package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    /** Con false, el contenido se dibuja también detrás de las barras del sistema. */
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows)
        } else {
            val banderas = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            val v = window.decorView
            v.systemUiVisibility =
                if (decorFitsSystemWindows) v.systemUiVisibility and banderas.inv() else v.systemUiVisibility or banderas
        }
    }
}

class WindowInsetsCompat {
    object Type {
        /** Barra de estado y barra de navegación. */
        @JvmStatic
        fun systemBars(): Int = if (Build.VERSION.SDK_INT >= 30) WindowInsets.Type.systemBars() else 3
    }
}

class WindowInsetsControllerCompat(private val window: Window, private val view: View) {
    fun hide(types: Int) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.hide(types)
        } else {
            view.systemUiVisibility = view.systemUiVisibility or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    var systemBarsBehavior: Int
        get() = if (Build.VERSION.SDK_INT >= 30) window.insetsController?.systemBarsBehavior ?: 0 else 0
        set(value) {
            if (Build.VERSION.SDK_INT >= 30) {
                window.insetsController?.systemBarsBehavior = value
            } else if (value == BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
                view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = 2
    }
}
