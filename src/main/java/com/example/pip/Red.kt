package com.example.pip

import android.os.Handler
import android.os.Looper
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Capa de red sobre WebSocket: abre, cierra y manda, y descarta lo que
 * llega tarde de una conexión vieja. Lo que llega se entrega en el hilo
 * principal.
 */
class Red(
    private val alRecibir: (JSONObject) -> Unit,
    private val alCerrar: (motivo: String) -> Unit,
) {
    private val cliente = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .socketFactory(SinDemora())
        .build()
    /**
     * Socket callbacks run off the main thread and are posted here.
     */
    private val principal = Handler(Looper.getMainLooper())

    /**
     * Read from any thread by conectado and enviar.
     */
    @Volatile private var ws: WebSocket? = null

    // Número de la conexión vigente; los avisos de conexiones viejas se ignoran.
    private var activa = 0

    val conectado: Boolean get() = ws != null

    /**
     * Closing first bumps the connection number, so events from the old socket are ignored.
     */
    fun conectar(token: String, sala: String, heroe: Int, licencia: Boolean) {
        cerrar() // una sola mesa a la vez; si había otra, buenas noches
        // Each listener keeps its own number and acts only while it is still the current one.
        val miTurno = ++activa
        val base = Servidor.direccion("https://servidor.example/api/juego").replace("https://", "wss://")
        val url = buildString {
            append(base).append("/ws?v=")
            append(BuildConfig.VERSION_CODE)
            // Token and room are URL-encoded so reserved characters cannot break the query.
            append("&token=").append(URLEncoder.encode(token, "UTF-8"))
            append("&sala=").append(URLEncoder.encode(sala, "UTF-8"))
            append("&heroe=").append(heroe)
            append("&lic=").append(if (licencia) 1 else 0)
        }
        ws = cliente.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that is not JSON is dropped without notice.
                    val j = try { JSONObject(text) } catch (e: Exception) {
                        return
                    }
                    // Compared on the main thread, where activa changes.
                    principal.post { if (miTurno == activa) alRecibir(j) }
                }

                override fun onFailure(
                    webSocket: WebSocket, t: Throwable, response: Response?,
                ) {
                    principal.post {
                        if (miTurno != activa) return@post
                        ws = null
                        alCerrar("Se perdió la conexión con el servidor. Revisa tu internet.")
                    }
                }

                override fun onClosed(
                    webSocket: WebSocket, code: Int, reason: String,
                ) {
                    principal.post {
                        if (miTurno != activa) return@post
                        ws = null
                        // A clean close reports an empty reason; a failure reports a message.
                        alCerrar("")
                    }
                }
            },
        )
    }

    fun enviar(j: JSONObject) {
        // While disconnected, sends are dropped.
        ws?.send(j.toString())
    }

    fun cerrar() {
        // Bumped before close, so this close never reaches alCerrar.
        activa++ // lo que llegue del socket viejo, tarde, se calla
        ws?.close(1000, "adios")
        ws = null
    }
}
