/*
 * Drives online play end to end against the server that conSuplente starts, reading its address
 * back from the volti.servidor property. EnLinea is reached as global state, so each test first
 * initialises it, disconnects, forgets the account and clears invitations; afterwards it
 * disconnects and stops the server. Lobby screens are real EnLineaActivity instances, searched and
 * clicked through their view tree. A second player is a plain OkHttp WebSocket client with its own
 * account. The game is a Game stepped by hand at 1/60 s, with EnLinea as its online link.
 */
package com.example.pip

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** El juego en línea contra el servidor de reemplazo: cuenta, sala, ronda y avisos. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnLineaTest {
    /**
     * A var, so a test can swap in a fresh server. It is initialised before base, which reads the
     * property this call sets.
     */
    private var servidor = conSuplente()
    private val base = System.getProperty("volti.servidor")!!
    private val http = OkHttpClient()
    private val input = Input()

    /** Otro jugador, con su propia cuenta y su propio socket. */
    inner class Rival(apodo: String, sala: String) : WebSocketListener() {
        val recibidos = LinkedBlockingQueue<JSONObject>()
        // Signs up over HTTP first, because the socket below needs the token from that reply.
        private val cuenta = pedir("entrar", JSONObject().put("apodo", apodo))
        // Joins room sala directly with fixed query parameters; this listener receives every
        // message on the socket.
        val ws: WebSocket = http.newWebSocket(Request.Builder()
            .url("$base/api/juego/ws?v=11&token=${cuenta.getString("token")}&sala=$sala&heroe=1&lic=1").build(), this)
        override fun onMessage(webSocket: WebSocket, text: String) { recibidos.add(JSONObject(text)) }
        fun mandar(j: JSONObject) = ws.send(j.toString())
    }

    /**
     * POSTs the JSON under base and blocks for the reply. It throws if the response has no body or
     * the body is not JSON.
     */
    private fun pedir(que: String, j: JSONObject) = JSONObject(http.newCall(Request.Builder().url("$base/zonagamers/api/centinela/volti/$que")
        .post(j.toString().toRequestBody("application/json".toMediaType())).build()).execute().body!!.string())

    @Before
    fun sinCuenta() {
        // iniciar runs first so the resets after it act on an initialised EnLinea. The resets keep
        // one test's account, room or invitations from leaking into the next.
        EnLinea.iniciar(RuntimeEnvironment.getApplication())
        EnLinea.salir()
        EnLinea.cuenta.olvidar()
        EnLinea.invitaciones.clear()
    }

    @After
    fun parar() {
        // Disconnects before the server goes away, then clears the property so the next
        // conSuplente sets it again.
        EnLinea.salir()
        servidor.parar()
        System.clearProperty("volti.servidor")
    }


    private fun sala(licencia: Boolean = false) = Robolectric.buildActivity(EnLineaActivity::class.java,
        Intent().putExtra("licencia", licencia).putExtra("heroe", 0)).setup().get()

    private fun textos(a: EnLineaActivity) = vistas(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Clicks the first button whose label starts with t, so a prefix is enough; it throws if no
     * button matches.
     */
    private fun boton(a: EnLineaActivity, t: String) =
        vistas(a.window.decorView).filterIsInstance<Button>().first { it.text.startsWith(t) }.performClick()

    private fun entrarCon(apodo: String) {
        // Starts non-null so that only a callback reporting null, meaning success, ends the wait.
        // A failure message keeps it non-null, and the wait gives up after 10 s.
        var error: String? = "sin respuesta"
        EnLinea.cuenta.entrar(apodo) { error = it }
        assertTrue(hasta { error == null })
    }

    /** Entra por la sala de juego a [nombre] y escribe la sala con Intro. */
    private fun entrarEnSala(nombre: String, licencia: Boolean = false): EnLineaActivity {
        val a = sala(licencia)
        // single() also asserts that the lobby has exactly one text field.
        vistas(a.window.decorView).filterIsInstance<EditText>().single().apply {
            setText(nombre)
            onEditorAction(EditorInfo.IME_ACTION_GO)
        }
        assertTrue(hasta { EnLinea.fase == "sala" })
        return a
    }

    private fun paso(g: Game, n: Int) = repeat(n) { g.update(1f / 60f) }

    /** Ana (anfitriona) y Beto en la sala "mesa"; Ana empieza el nivel [nivel] y el juego lo toma. */
    private fun ronda(nivel: Int = 0): Pair<Game, Rival> {
        entrarCon("Ana")
        val lobby = entrarEnSala("mesa", licencia = true)
        val beto = Rival("Beto", "mesa")
        // Waits until the server's room list shows both players, host first.
        assertTrue(hasta { EnLinea.nombres == listOf("Ana", "Beto") })
        assertTrue(hasta { textos(lobby).any { it.startsWith("Beto · Lumi") } })
        // Level buttons read world-stage with four stages per world: level 2 is labelled 1-3 and
        // level 5 is labelled 2-2.
        boton(lobby, "Elegir nivel ${nivel / 4 + 1}-${nivel % 4 + 1}")
        assertTrue(hasta { EnLinea.nivel == nivel })
        boton(lobby, "Empezar")
        // Starting the round closes the lobby. The Game built next takes the round from EnLinea.
        assertTrue(hasta { lobby.isFinishing })
        val g = Game(input).apply { licensed = true; online = EnLinea }
        // 140 frames is about 2.3 s of game time for the intro to reach PLAYING.
        paso(g, 140)
        assertEquals(State.PLAYING, g.state)
        assertEquals(nivel, g.levelIndex)
        return g to beto
    }

    @Test
    fun seEntraConUnApodo() {
        val a = sala()
        boton(a, "Entrar")
        assertEquals("Escribe un apodo", ShadowToast.getTextOfLatestToast())
        vistas(a.window.decorView).filterIsInstance<EditText>().single().setText("Ana")
        boton(a, "Entrar")
        assertTrue(hasta { EnLinea.cuenta.tiene && textos(a).contains("Sala (vacía: la sala pública)") })
        assertEquals(6, EnLinea.cuenta.codigo.length)
    }

    @Test
    fun laSalaSeAbreDesdeLaEsquinaDelTitulo() {
        val d = Dispositivo()
        // Action 0 is ACTION_DOWN, placed 10 px in from the top-right corner of the title screen.
        d.vista.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, d.vista.width - 10f, 10f, 0))
        val app = org.robolectric.Shadows.shadowOf(d.app.get())
        assertTrue(d.hasta { app.peekNextStartedActivity() != null })
        val i = app.nextStartedActivity
        assertEquals(EnLineaActivity::class.java.name, i.component!!.className)
        assertEquals(0, i.getIntExtra("heroe", -1))
        assertFalse(i.getBooleanExtra("licencia", true))
        d.cerrar()
    }

    @Test
    fun unaRondaConOtroJugadorHastaLosResultadosYVueltaALaSala() {
        val (g, beto) = ronda(2)
        // Beto se ve donde dice estar, con su nombre.
        beto.mandar(JSONObject().put("t", "p").put("x", g.player.x + 40f).put("y", 208f).put("f", 0).put("d", 1)
            .put("g", 1).put("s", 0).put("z", 0).put("m", 0).put("h", 0))
        // The remote player appears once its position message is processed, and its hero matches
        // heroe=1 in its socket URL.
        assertTrue(hasta { EnLinea.otros().any { it.apodo == "Beto" && it.heroe == Hero.LUMI } })
        val img = android.graphics.Bitmap.createBitmap(800, 480, android.graphics.Bitmap.Config.ARGB_8888)
        Renderer().render(android.graphics.Canvas(img), g, input, Controls())
        // The frame is drawn at twice world scale, so the rival's world x minus the camera, times
        // 2, gives its pixel column. Row 410 is where the test expects the LUMI_DRESS colour.
        assertEquals(LUMI_DRESS, img.getPixel(((g.player.x + 40f - g.camX) * 2).toInt(), 410))
        // Ana llega a la bandera; con Beto también en la meta la ronda acaba.
        g.player.x = (g.level.flagCol - 3) * 16f
        // Three columns before the flag, holding right for 60 frames reaches it.
        input.keyRight = true
        paso(g, 60)
        assertEquals(State.FLAG, g.state)
        // The rival reports its own finish; the round ends only with both players at the goal.
        beto.mandar(JSONObject().put("t", "meta").put("pts", 100))
        // Each poll also steps one frame, so game logic and network replies advance together.
        assertTrue(hasta { paso(g, 1); g.state == State.ONLINE_RESULTS && g.online!!.rondaTerminada })
        // Both finishers are listed, and only the local one is marked as its own.
        assertEquals(setOf("Ana" to true, "Beto" to false), EnLinea.llegadas().map { it.apodo to it.propia }.toSet())
        input.keyRight = false
        paso(g, 100)
        // After the results have shown for 100 frames, a tap raises the lobby request and returns
        // to the title.
        input.tap()
        paso(g, 1)
        assertTrue(g.lobbyRequest.get())
        assertEquals(State.TITLE, g.state)
        // De vuelta en la sala: la misma mesa, sin conexión nueva.
        val lobby = sala(true)
        assertTrue(textos(lobby).contains("Sala mesa (privada)"))
        assertTrue(EnLinea.conectado)
        assertEquals(2, EnLinea.nombres.size)
    }

    @Test
    fun laFranjaDeLaPausaSaleDeLaRonda() {
        val (g, beto) = ronda()
        // Start pauses the game. A tap at 90% of the height then hits the pause screen's bottom
        // strip, which leaves the round.
        input.pressStart()
        paso(g, 2)
        assertEquals(State.PAUSED, g.state)
        input.tap(0.9f)
        paso(g, 2)
        assertEquals(State.TITLE, g.state)
        assertTrue(hasta { !EnLinea.conectado })
        // The rival is told of the exit by a message of type sale carrying this account's code.
        assertTrue(hasta { beto.recibidos.any { it.optString("t") == "sale" && it.optString("codigo") == EnLinea.cuenta.codigo } })
    }

    @Test
    fun unaConexionPerdidaAcabaLaRondaConSuProblema() {
        val (g, _) = ronda()
        // Losing the server mid-round must end the round with this message as its problem.
        servidor.parar()
        assertTrue(hasta { paso(g, 1); g.state == State.ONLINE_RESULTS })
        assertEquals("Se perdió la conexión con el servidor. Revisa tu internet.", g.online!!.problema)
    }

    @Test
    fun unAvisoSaleComoBrindisYUnaInvitacionLlevaASuSala() {
        entrarCon("Ana")
        // Two notices go out: a plain one, and one with an UNIRSE action whose data is the room.
        // Only the second becomes an invitation.
        pedir("aviso", JSONObject().put("codigo", EnLinea.cuenta.codigo).put("texto", "Mantenimiento a las 3"))
        pedir("aviso", JSONObject().put("codigo", EnLinea.cuenta.codigo).put("texto", "Beto te invita")
            .put("accion", "UNIRSE").put("dato", "mesa"))
        val d = Dispositivo()
        // Starting the app delivers both notices as toasts, with the invitation shown last.
        assertTrue(d.hasta { EnLinea.invitaciones.size == 1 })
        assertEquals("Beto te invita", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowToast.showedToast("Mantenimiento a las 3"))
        val lobby = sala()
        // The invitation appears as a button naming its room, and clicking it joins that room as
        // private.
        boton(lobby, "Beto te invita (sala mesa)")
        assertTrue(hasta { EnLinea.fase == "sala" && EnLinea.sala == "mesa" && EnLinea.privada })
        d.cerrar()
    }

    @Test
    fun unTokenRechazadoOlvidaLaCuenta() {
        entrarCon("Ana")
        servidor.parar()
        // The new server does not know the saved token, so entering with it must make EnLinea
        // forget the account.
        servidor = conSuplente()   // un servidor nuevo no conoce el token
        EnLinea.entrar("", Hero.VOLTI, false)
        assertTrue(hasta { !EnLinea.cuenta.tiene })
    }
}
