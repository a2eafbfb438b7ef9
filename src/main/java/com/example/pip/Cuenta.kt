package com.example.pip

import android.content.Context
import org.json.JSONObject

/**
 * La cuenta del jugador en el servicio de BuildConfig.SERVIDOR: se entra con un apodo y se
 * guardan el token y el código. Las respuestas llegan en el hilo principal.
 */
class Cuenta(
    context: Context,
    private val alNoticia: (Noticia) -> Unit,
    private val alCambiar: () -> Unit,
) {
    /** Un aviso del servicio; con accion "UNIRSE", [dato] es la sala a la que te invitan. */
    class Noticia(val texto: String, val accion: String = "", val dato: String = "")

    private val prefs = context.getSharedPreferences("cuenta", Context.MODE_PRIVATE)
    val token: String get() = prefs.getString("token", "")!!
    val codigo: String get() = prefs.getString("codigo", "")!!
    val tiene: Boolean get() = token.isNotEmpty()

    private fun pedir(que: String, cuerpo: JSONObject, cb: (JSONObject?) -> Unit) =
        Servidor.pedir(BuildConfig.SERVIDOR + "/" + que, cuerpo.put("token", token), cb)

    /** Entra con [apodo]; [cb] dice si el servicio dio token y código, o su mensaje si no. */
    fun entrar(apodo: String, cb: (error: String?) -> Unit) = pedir("entrar", JSONObject().put("apodo", apodo)) { j ->
        val t = j?.optString("token").orEmpty()
        if (t.isEmpty()) cb(j?.optString("mensaje")?.ifEmpty { null } ?: "No se pudo entrar: revisa tu internet")
        else {
            prefs.edit().putString("token", t).putString("codigo", j!!.optString("codigo")).apply()
            cb(null)
            alCambiar()
        }
    }

    /** ¿Tiene la cuenta el juego completo? null si no llegó respuesta. */
    fun completo(cb: (Boolean?) -> Unit) = pedir("completo", JSONObject()) { j ->
        cb(if (j == null || !j.has("completo")) null else j.optBoolean("completo"))
    }

    /** Abre la sesión de la cuenta y entrega los avisos que la esperaban. */
    fun empezar() = pedir("sesion", JSONObject()) { j ->
        val a = j?.optJSONArray("noticias") ?: return@pedir
        for (i in 0 until a.length()) a.optJSONObject(i)?.let {
            alNoticia(Noticia(it.optString("texto"), it.optString("accion"), it.optString("dato")))
        }
    }

    fun setJugando(b: Boolean) = pedir("jugando", JSONObject().put("jugando", b)) {}

    fun olvidar() {
        prefs.edit().clear().apply()
        alCambiar()
    }
}
