package com.example.pip

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.locks.ReentrantLock
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/** Hace de pantalla del dispositivo: el SurfaceView da un Canvas sobre un Bitmap. */
@Implements(SurfaceView::class)
class SombraSurface : ShadowSurfaceView() {
    private val lienzo = Lienzo()
    @Implementation
    override fun getHolder(): SurfaceHolder = lienzo
}

class Lienzo : ShadowSurfaceView.FakeSurfaceHolder() {
    private val cerrojo = ReentrantLock()
    private var imagen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)

    fun tam(w: Int, h: Int) { imagen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }
    override fun lockCanvas(): Canvas { cerrojo.lock(); return Canvas(imagen) }
    override fun lockHardwareCanvas(): Canvas = lockCanvas()
    override fun unlockCanvasAndPost(canvas: Canvas) = cerrojo.unlock()

    /** Copia del último cuadro dibujado entero. */
    fun foto(): Bitmap { cerrojo.lock(); try { return imagen.copy(Bitmap.Config.ARGB_8888, false) } finally { cerrojo.unlock() } }
}

/** La app como la arranca un dispositivo: MainActivity, su superficie y el bucle del juego. */
class Dispositivo(intent: Intent? = null) {
    val app: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val vista = (app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as GameView
    val lienzo = vista.holder as Lienzo
    val game get() = vista.game

    init {
        lienzo.tam(vista.width, vista.height)
        for (c in lienzo.callbacks.toList()) {
            c.surfaceCreated(lienzo)
            c.surfaceChanged(lienzo, PixelFormat.RGBA_8888, vista.width, vista.height)
        }
    }

    fun hasta(seg: Double = 10.0, cond: () -> Boolean) = com.example.pip.hasta(seg, cond)

    fun tecla(code: Int, accion: Int) = app.get().dispatchKeyEvent(KeyEvent(accion, code))
    fun pulsar(code: Int) { tecla(code, KeyEvent.ACTION_DOWN); hasta(0.1) { false }; tecla(code, KeyEvent.ACTION_UP) }

    fun cerrar() { app.pause().stop().destroy() }
}

/** Arranca el servidor de reemplazo de stubs/ y apunta a él la app (la propiedad volti.servidor). */
fun conSuplente(): suplente.Suplente = suplente.Suplente().also { System.setProperty("volti.servidor", it.iniciar()) }

/** Deja correr el hilo principal (y los demás) hasta que se cumpla [cond], o pasen [seg] segundos. */
fun hasta(seg: Double = 10.0, cond: () -> Boolean): Boolean {
    val fin = System.nanoTime() + (seg * 1e9).toLong()
    while (System.nanoTime() < fin) {
        // El reloj de Robolectric avanza con el tiempo real, para que corran también las tareas con demora.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(15))
        if (cond()) return true
        Thread.sleep(15)
    }
    return cond()
}

/** [v] y todas las vistas que tiene dentro. */
fun vistas(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())
