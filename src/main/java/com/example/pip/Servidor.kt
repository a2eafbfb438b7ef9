package com.example.pip

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Las direcciones de los servidores y las peticiones JSON que se les hacen. */
object Servidor {
    private val cliente = OkHttpClient()
    private val principal = Handler(Looper.getMainLooper())

    /**
     * La dirección que se usa para [url]: con la propiedad del sistema `volti.servidor` puesta
     * (p. ej. `http://127.0.0.1:8090`), su esquema y host reemplazan a los de [url].
     */
    fun direccion(url: String): String {
        val otro = System.getProperty("volti.servidor")?.trimEnd('/') ?: return url
        val ruta = url.indexOf('/', url.indexOf("://") + 3)
        return if (ruta < 0) otro else otro + url.substring(ruta)
    }

    /**
     * Pide [url] fuera del hilo principal (POST de [cuerpo], o GET sin él) y entrega en el hilo
     * principal el JSON de la respuesta, sea cual sea su código, o null si no llegó JSON.
     */
    fun pedir(url: String, cuerpo: JSONObject?, cb: (JSONObject?) -> Unit) {
        val peticion = Request.Builder().url(direccion(url))
        cuerpo?.let { peticion.post(it.toString().toRequestBody("application/json".toMediaType())) }
        cliente.newCall(peticion.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { principal.post { cb(null) } }
            override fun onResponse(call: Call, response: Response) {
                val j = try { JSONObject(response.use { it.body!!.string() }) } catch (e: Exception) { null }
                principal.post { cb(j) }
            }
        })
    }
}
