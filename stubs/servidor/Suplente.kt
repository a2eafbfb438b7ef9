// Servidor de reemplazo (stand-in) de los servidores que aquí no se tienen: el del juego en línea
// (WebSocket), el de cuentas, el de licencias (siempre rechaza) y el archivo de versiones. Un solo
// proceso en 127.0.0.1, con todo calculado en memoria; no es el servidor real.
package suplente

import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers, on one local MockWebServer, the account, license and update requests the app makes, and
 * runs online rooms over WebSockets, all in memory and under one lock on this object. /entrar
 * creates an account with a random token and a six-character code, and /sesion hands out each
 * notice queued by /aviso only once. Each WebSocket joins the room named by its sala parameter,
 * and the first seat is host and picks the level. A finish counts once per code, and the round
 * ends when everyone has arrived or RONDA seconds pass; it returns to the lobby ESPERA seconds
 * later.
 */
class Suplente {
    private class Cuenta(val apodo: String, val codigo: String) {
        val noticias = JSONArray()
        var jugando = false
    }

    private inner class Sala(val nombre: String) {
        val asientos = ArrayList<Asiento>()
        var fase = "sala"
        var nivel = 0
        var inicio = 0L
        var finEn = 0L
        val llegadas = JSONArray()
        val nivelMax get() = if (asientos.all { it.lic }) 7 else 0
    }

    private inner class Asiento(val cuenta: Cuenta, var heroe: Int, val lic: Boolean, val nombreSala: String) :
        WebSocketListener() {
        lateinit var ws: WebSocket
        var sala: Sala? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Suplente) {
            ws = webSocket
            val s = salas.getOrPut(nombreSala) { Sala(nombreSala) }
            s.asientos.add(this)
            sala = s
            estado(s)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Suplente) {
            mensaje(this, JSONObject(text))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(this@Suplente) { irse(this) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            synchronized(this@Suplente) { irse(this) }
    }

    /** Abre la conexión, manda [j] y la corta sin cierre ordenado: un asiento que no se sienta. */
    private inner class Rechazo(val j: JSONObject) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(j.toString())
            reloj.schedule({
                val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
                (streams.get(webSocket) as RealWebSocket.Streams?)?.sink?.close()
            }, 300, TimeUnit.MILLISECONDS)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private val web = MockWebServer()
    private val cuentas = HashMap<String, Cuenta>()        // por token
    private val salas = HashMap<String, Sala>()
    private val reloj = Executors.newSingleThreadScheduledExecutor()

    /** Arranca en [puerto] (0: uno libre) y devuelve la dirección para `volti.servidor`. */
    fun iniciar(puerto: Int = 0): String {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@Suplente) { atender(request) }
        }
        web.start(InetAddress.getByName("127.0.0.1"), puerto)
        reloj.scheduleAtFixedRate({ synchronized(this) { tic() } }, 1, 1, TimeUnit.SECONDS)
        return "http://127.0.0.1:${web.port}"
    }

    fun parar() {
        web.shutdown()
        reloj.shutdownNow()
    }

    private fun json(codigo: Int, j: JSONObject) = MockResponse().setResponseCode(codigo)
        .setHeader("Content-Type", "application/json").setBody(j.toString())

    private fun atender(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val cuerpo = try { JSONObject(r.body.readUtf8()) } catch (e: Exception) { JSONObject() }
        val cuenta = cuentas[cuerpo.optString("token")]
        return when (url.encodedPath) {
            "/api/juego/ws" -> {
                val c = cuentas[url.queryParameter("token")]
                MockResponse().withWebSocketUpgrade(when {
                    c == null -> Rechazo(JSONObject().put("t", "error").put("m", "Tu cuenta ya no vale: entra de nuevo").put("cuenta", 1))
                    (url.queryParameter("v")?.toIntOrNull() ?: 0) < VERSION ->
                        Rechazo(JSONObject().put("t", "actualiza").put("nombre", VERSION_NOMBRE))
                    else -> Asiento(c, url.queryParameter("heroe")?.toIntOrNull() ?: 0,
                        url.queryParameter("lic") == "1", url.queryParameter("sala").orEmpty())
                })
            }
            "$CUENTAS/entrar" -> {
                val apodo = cuerpo.optString("apodo").trim()
                if (apodo.isEmpty()) return json(400, JSONObject().put("mensaje", "Falta el apodo"))
                val token = UUID.randomUUID().toString()
                var codigo: String
                do codigo = UUID.randomUUID().toString().take(6).uppercase() while (cuentas.values.any { it.codigo == codigo })
                cuentas[token] = Cuenta(apodo, codigo)
                json(200, JSONObject().put("token", token).put("codigo", codigo))
            }
            "$CUENTAS/completo" -> if (cuenta == null) desconocida() else json(200, JSONObject().put("completo", false))
            "$CUENTAS/sesion" -> if (cuenta == null) desconocida() else {
                val n = JSONArray(cuenta.noticias.toString())
                while (cuenta.noticias.length() > 0) cuenta.noticias.remove(0)
                json(200, JSONObject().put("noticias", n))
            }
            "$CUENTAS/jugando" -> if (cuenta == null) desconocida() else {
                cuenta.jugando = cuerpo.optBoolean("jugando")
                json(200, JSONObject().put("ok", true))
            }
            // Los operadores del servicio, o la invitación de un amigo: un aviso para un código.
            "$CUENTAS/aviso" -> {
                val c = cuentas.values.firstOrNull { it.codigo == cuerpo.optString("codigo") }
                    ?: return json(404, JSONObject().put("mensaje", "No hay cuenta con ese código"))
                c.noticias.put(JSONObject().put("texto", cuerpo.optString("texto"))
                    .put("accion", cuerpo.optString("accion")).put("dato", cuerpo.optString("dato")))
                json(200, JSONObject().put("ok", true))
            }
            "/activar" -> json(403, JSONObject().put("mensaje", "Código de compra no válido"))
            "/renovar" -> json(403, JSONObject().put("mensaje", "Licencia no renovada"))
            "/zonagamers/apk/volti2.json" -> json(200, JSONObject(File("stubs/volti2.json").readText()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun desconocida() = json(401, JSONObject().put("mensaje", "Cuenta desconocida"))

    private fun mensaje(a: Asiento, j: JSONObject) {
        val s = a.sala ?: return
        val anfitrion = s.asientos.firstOrNull() == a
        when (j.optString("t")) {
            "nivel" -> if (anfitrion && s.fase == "sala") s.nivel = j.optInt("n").coerceIn(0, s.nivelMax)
            "empezar" -> if (anfitrion && s.fase == "sala") {
                s.fase = "juego"
                s.inicio = System.currentTimeMillis()
                while (s.llegadas.length() > 0) s.llegadas.remove(0)
                for (o in s.asientos) o.ws.send(JSONObject().put("t", "empieza").put("nivel", s.nivel).toString())
            }
            "heroe" -> a.heroe = j.optInt("h")
            "p" -> {
                if (s.fase == "juego") for (o in s.asientos) if (o != a) o.ws.send(j.put("c", a.cuenta.codigo).toString())
                return
            }
            "meta" -> if (s.fase == "juego" && (0 until s.llegadas.length()).none { s.llegadas.getJSONObject(it).optString("codigo") == a.cuenta.codigo }) {
                s.llegadas.put(JSONObject().put("apodo", a.cuenta.apodo).put("codigo", a.cuenta.codigo)
                    .put("tiempo", (System.currentTimeMillis() - s.inicio) / 1000.0).put("pts", j.optInt("pts")))
                if (s.llegadas.length() >= s.asientos.size) terminar(s)
            }
            else -> return
        }
        estado(s)
    }

    private fun irse(a: Asiento) {
        val s = a.sala ?: return
        a.sala = null
        s.asientos.remove(a)
        if (s.asientos.isEmpty()) { salas.remove(s.nombre); return }
        for (o in s.asientos) o.ws.send(JSONObject().put("t", "sale").put("codigo", a.cuenta.codigo).toString())
        if (s.fase == "juego" && s.llegadas.length() >= s.asientos.size) terminar(s)
        estado(s)
    }

    private fun terminar(s: Sala) {
        s.fase = "fin"
        s.finEn = System.currentTimeMillis() + ESPERA * 1000L
    }

    /** Cada segundo: el tiempo de ronda, la vuelta a la sala y la cuenta atrás que ven todos. */
    private fun tic() {
        val ahora = System.currentTimeMillis()
        for (s in salas.values) {
            if (s.fase == "juego" && ahora - s.inicio >= RONDA * 1000L) terminar(s)
            else if (s.fase == "fin" && ahora >= s.finEn) s.fase = "sala"
            else if (s.fase == "sala") continue
            estado(s)
        }
    }

    private fun estado(s: Sala) {
        s.nivel = s.nivel.coerceAtMost(s.nivelMax)
        val ahora = System.currentTimeMillis()
        val seg = if (s.fase == "juego") (RONDA - (ahora - s.inicio) / 1000).toInt() else 0
        val espera = if (s.fase == "fin") ((s.finEn - ahora + 999) / 1000).toInt() else 0
        s.asientos.forEachIndexed { i, a ->
            a.ws.send(JSONObject().put("t", "estado").put("fase", s.fase).put("sala", s.nombre)
                .put("privada", if (s.nombre.isEmpty()) 0 else 1).put("yo", i).put("anfitrion", if (i == 0) 1 else 0)
                .put("nivel", s.nivel).put("nivelMax", s.nivelMax).put("espera", espera).put("seg", seg)
                .put("nombres", JSONArray(s.asientos.map { it.cuenta.apodo }))
                .put("codigos", JSONArray(s.asientos.map { it.cuenta.codigo }))
                .put("heroes", JSONArray(s.asientos.map { it.heroe }))
                .put("licencias", JSONArray(s.asientos.map { if (it.lic) 1 else 0 }))
                .put("llegadas", s.llegadas).toString())
        }
    }

    companion object {
        const val VERSION = 11
        const val VERSION_NOMBRE = "2.7"
        const val CUENTAS = "/zonagamers/api/centinela/volti"
        const val RONDA = 320
        const val ESPERA = 5
    }
}

/** `main [puerto]`: arranca el reemplazo (8090 si no se da) hasta que se pare el proceso. */
fun main(args: Array<String>) {
    println("Servidor de reemplazo en " + Suplente().iniciar(args.firstOrNull()?.toInt() ?: 8090))
    Thread.currentThread().join()
}
