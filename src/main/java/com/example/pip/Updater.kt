package com.example.pip

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Mira en BuildConfig.UPDATE_URL si hay una versión más nueva que esta. */
class Updater(private val activity: Activity) {
    /** Nombre de la versión nueva, o null si no se sabe de ninguna. */
    @Volatile var nueva: String? = null
        private set

    fun check() = Servidor.pedir(BuildConfig.UPDATE_URL, null) { j ->
        nueva = if (j != null && j.optInt("versionCode") > BuildConfig.VERSION_CODE) j.optString("versionName") else null
    }

    /** Abre la descarga de la versión nueva. */
    fun descargar() =
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Servidor.direccion(BuildConfig.NUEVA_URL))))
}
