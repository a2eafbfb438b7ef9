package com.example.pip

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * La licencia del juego completo: la firma el servidor de licencias y solo vale si la firma
 * verifica con BuildConfig.LICENSE_PUBLIC_KEY. Las respuestas llegan en el hilo principal.
 */
class Licensing(context: Context) {
    private val prefs = context.getSharedPreferences("licencia", Context.MODE_PRIVATE)

    val isUnlocked: Boolean get() = verifica(prefs.getString("datos", null), prefs.getString("firma", null))

    /** Pide al servidor que renueve la licencia guardada: se queda con la renovada y tira la rechazada. */
    fun renewInBackground(cb: (Boolean) -> Unit) {
        val datos = prefs.getString("datos", null) ?: return cb(false)
        Servidor.pedir(BuildConfig.LICENSE_SERVER + "/renovar", JSONObject().put("licencia", datos)) { j ->
            val ok = j != null && guardar(j)
            if (j != null && !ok) prefs.edit().clear().apply()
            cb(ok)
        }
    }

    /** Manda el código de compra; [cb] recibe null con la licencia guardada, o lo que falló. */
    fun activar(codigo: String, cb: (error: String?) -> Unit) =
        Servidor.pedir(BuildConfig.LICENSE_SERVER + "/activar", JSONObject().put("codigo", codigo)) { j ->
            cb(when {
                j == null -> "Se perdió la conexión con el servidor. Revisa tu internet."
                guardar(j) -> null
                else -> j.optString("mensaje").ifEmpty { "El servidor no aceptó el código" }
            })
        }

    private fun guardar(j: JSONObject): Boolean {
        val datos = j.optString("licencia")
        val firma = j.optString("firma")
        if (!verifica(datos, firma)) return false
        prefs.edit().putString("datos", datos).putString("firma", firma).apply()
        return true
    }

    /** Una clave que no carga no verifica nada. */
    private fun verifica(datos: String?, firma: String?): Boolean = try {
        val clave = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.LICENSE_PUBLIC_KEY, Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(clave)
            update(datos!!.toByteArray())
            verify(Base64.decode(firma!!, Base64.DEFAULT))
        }
    } catch (e: Exception) {
        false
    }
}
