package com.example.pip

import org.json.JSONObject

/** Partida en línea: escucha al servidor, manda tu posición, llegada y nivel, y muestra a los demás. */
object EnLinea : Online {
    lateinit var cuenta: Cuenta
        private set
    private var red: Red? = null
    /** Se abre con cualquier contexto (el de la app o el de la actividad): la cuenta guarda el de la app. */
    fun iniciar(context: android.content.Context) {
        // Only the first call builds the account; later calls keep the first one and its
        // callbacks.
        if (::cuenta.isInitialized) return
        val app = context.applicationContext
        cuenta = Cuenta(app, { n ->
            // una invitación de un amigo: se guarda una sola vez y se avisa
            if (n.accion == "UNIRSE" && invitaciones.none { it.dato == n.dato }) invitaciones.add(0, n)
            // Every notice is passed on, including a repeated invitation that was not stored
            // again.
            alAviso?.invoke(n)
        }, { alCambiar?.invoke() })
    }

    var alCambiar: (() -> Unit)? = null
    var alAviso: ((Cuenta.Noticia) -> Unit)? = null
    var alEmpezar: (() -> Unit)? = null
    val invitaciones = ArrayList<Cuenta.Noticia>()   // arranca vacío
    @Volatile private var enPartida = false
    val conectado: Boolean get() = red?.conectado == true

    // estado de la sala (lo pinta la pantalla)
    @Volatile var fase = ""                               // "sala" | "juego" | "fin" | ""
        private set
    var sala = ""
        private set
    var privada = false
        private set
    var yo = 0                                            // tu asiento
        private set
    var anfitrion = false                                 // elegís nivel y arrancás
        private set
    var nivel = 0
        private set
    var nivelMax = 0
        private set
    var espera = 0
        private set
    var segundos = 0
        private set
    var nombres: List<String> = emptyList()
        private set
    var codigos: List<String> = emptyList()
        private set
    // cada asiento juega con su héroe (0=Volti,1=Lumi): lo usa el borde para dibujarlos
    var heroes: List<Int> = emptyList()
        private set
    // y sus licencias (paralelo a nombres)
    var licencias: List<Int> = emptyList()
        private set
    @Volatile private var perdida = ""

    /** Abre la conexión con la sala. */
    fun entrar(sala: String, heroe: Hero, licencia: Boolean) {
        // Clear the previous match's loss, phase and remote players before connecting.
        perdida = ""; fase = ""; enPartida = false
        remotos.clear()
        // One Red is created on first entry and reused for every later room.
        val r = red ?: Red(::recibir) { cerrado(it) }.also { red = it }
        r.conectar(cuenta.token, sala, heroe.ordinal, licencia)
        cuenta.setJugando(true)
    }
    fun salir() { red?.cerrar(); fase = ""; enPartida = false; remotos.clear(); listaLlegadas = emptyList(); cuenta.setJugando(false); alCambiar?.invoke() }

    private fun cerrado(motivo: String) {
        // A close only counts as a loss during a running game; an empty reason gets the default
        // text.
        if (enPartida && fase == "juego") perdida = motivo.ifEmpty { "Se cerró la conexión" }
        fase = ""; cuenta.setJugando(false)
        if (motivo.isNotEmpty()) alAviso?.invoke(Cuenta.Noticia(motivo))
        alCambiar?.invoke()
    }

    private fun enviar(j: JSONObject) = red?.enviar(j)
    fun elegirNivel(n: Int) = enviar(JSONObject().put("t", "nivel").put("n", n))
    fun empezar() = enviar(JSONObject().put("t", "empezar"))
    fun elegirHeroe(h: Hero) = enviar(JSONObject().put("t", "heroe").put("h", h.ordinal))

    @Volatile private var listaLlegadas: List<Llegada> = emptyList()

    private val remotos = java.util.concurrent.ConcurrentHashMap<String, Remoto>()
    @Volatile private var nivelPendiente = -1

    /**
     * Reading consumes the level: after "empieza" with level 3, the first call returns 3 and later
     * calls return -1.
     */
    override fun tomarNivel(): Int { val n = nivelPendiente; nivelPendiente = -1; return n }
    override fun enviarPosicion(p: Player, area: Int, muerto: Boolean) {
        // Sends the horizontal centre and the feet, not the top-left corner.
        enviar(JSONObject().put("t", "p").put("x", p.x + p.w / 2f).put("y", p.y + p.h)
            .put("f", p.form.ordinal).put("d", p.facing).put("w", p.walkAnim)
            .put("g", if (p.onGround) 1 else 0).put("s", Math.abs(p.vx))
            .put("z", area).put("m", if (muerto) 1 else 0)
            .put("h", if (p.hidden) 1 else 0))
    }
    override fun llegar(puntos: Int) { enviar(JSONObject().put("t", "meta").put("pts", puntos)) }

    /**
     * Ends on a lost connection, or when the server moves to "fin" or "sala" during our game.
     */
    override val rondaTerminada get() = perdida.isNotEmpty() || (enPartida && (fase == "fin" || fase == "sala"))
    override val problema get() = perdida
    override val jugadores get() = nombres.size
    override fun llegadas(): List<Llegada> = listaLlegadas
    override fun otros(): List<Otro> {
        val ahora = android.os.SystemClock.uptimeMillis()
        return remotos.values.mapNotNull { it.ver(ahora) }
    }
    /**
     * Posts to the main looper, so salir and its callbacks run on the main thread whatever thread
     * calls this.
     */
    override fun abandonar() { android.os.Handler(android.os.Looper.getMainLooper()).post { salir() } }
    /** De vuelta a la sala: termina la partida pero se sigue en la sala. */
    override fun volverASala() { enPartida = false; perdida = "" }

    private fun recibir(j: JSONObject) {
        when (j.optString("t")) {
            "estado" -> {
                // Keep the old phase to spot the "juego" to "sala" change below.
                val faseAnterior = fase
                fase = j.optString("fase"); sala = j.optString("sala")
                privada = j.optInt("privada") == 1; yo = j.optInt("yo")
                anfitrion = j.optInt("anfitrion") == 1
                nivel = j.optInt("nivel"); nivelMax = j.optInt("nivelMax"); espera = j.optInt("espera")
                segundos = j.optInt("seg")
                nombres = textos(j.optJSONArray("nombres")); codigos = textos(j.optJSONArray("codigos"))
                heroes = numeros(j.optJSONArray("heroes")); licencias = numeros(j.optJSONArray("licencias"))
                // el marcador de llegadas: la propia se reconoce por el código
                val miCodigo = cuenta.codigo
                listaLlegadas = j.optJSONArray("llegadas")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                        Llegada(it.optString("apodo"), it.optDouble("tiempo").toFloat(), it.optInt("pts"), it.optString("codigo") == miCodigo)
                    }
                } ?: emptyList()
                // los que se fueron dejan de mostrarse
                for (c in remotos.keys.toList()) if (c !in codigos) remotos.remove(c)
                if (faseAnterior == "juego" && fase == "sala") remotos.clear()   // todos vuelven a la sala
                alCambiar?.invoke()
            }
            "empieza" -> {   // nivel elegido: arranca el juego para todos
                remotos.clear(); listaLlegadas = emptyList()
                fase = "juego"; enPartida = true; nivelPendiente = j.optInt("nivel")
                alEmpezar?.invoke()
            }
            "p" -> {         // una posición de otro jugador
                // Ignore messages without a code and our own echoed position.
                val c = j.optString("c"); if (c.isEmpty()) return
                if (c == cuenta.codigo) return   // la tuya: la simulás vos
                val idx = codigos.indexOf(c)
                val r = remotos.getOrPut(c) { Remoto() }
                // A code not in codigos gives index -1, so the name is "?" and the hero Volti.
                r.apodo = nombres.getOrElse(idx) { "?" }
                r.heroe = if (heroes.getOrElse(idx) { 0 } == 1) Hero.LUMI else Hero.VOLTI
                r.recibir(j)
            }
            "sale" -> remotos.remove(j.optString("codigo"))
            "error" -> { alAviso?.invoke(Cuenta.Noticia(j.optString("m"))); if (j.optInt("cuenta") == 1) cuenta.olvidar() }
            "actualiza" -> alAviso?.invoke(Cuenta.Noticia("Hay una versión nueva de Volti (${j.optString("nombre")}): actualiza el juego para jugar en línea"))
        }
    }

    private fun textos(a: org.json.JSONArray?) = a?.let { (0 until it.length()).map { i -> it.optString(i) } } ?: emptyList()
    private fun numeros(a: org.json.JSONArray?) = a?.let { (0 until it.length()).map { i -> it.optInt(i) } } ?: emptyList()

    /** Un jugador remoto: suaviza sus posiciones con el [Seguidor]. */
    private class Remoto {
        @Volatile var apodo = ""
        @Volatile var heroe = Hero.VOLTI
        private val pos = Seguidor()
        private var forma = Form.SMALL; private var mira = 1f; private var paso = 0f
        private var suelo = true; private var rapidez = 0f; private var area = 0
        private var muerto = false; private var oculto = false

        // Network updates and drawing reads lock the same object, so a frame never mixes two
        // messages.
        @Synchronized fun recibir(j: JSONObject) {
            val x = j.optDouble("x").toFloat(); val y = j.optDouble("y").toFloat()
            val z = j.optInt("z")
            // sin posición previa, al cambiar de zona o con un salto grande se coloca directo
            pos.recibir(x, y, android.os.SystemClock.uptimeMillis(),
                !pos.listo || z != area || Math.abs(x - pos.destinoX) > 120f)
            // An unknown form number falls back to SMALL.
            forma = Form.entries.getOrElse(j.optInt("f")) { Form.SMALL }
            // A missing direction counts as 1, facing right.
            mira = if (j.optInt("d", 1) < 0) -1f else 1f; paso = j.optDouble("w").toFloat()
            suelo = j.optInt("g") == 1; rapidez = j.optDouble("s").toFloat(); area = z
            muerto = j.optInt("m") == 1; oculto = j.optInt("h") == 1
        }

        @Synchronized fun ver(ahora: Long): Otro? {
            if (!pos.listo || oculto) return null
            // Last message at 10000 ms: at 14001 ms the player is no longer drawn.
            if (ahora - pos.ultimoMensaje > 4_000L) return null   // hace rato que no manda: no se muestra
            // Walking needs ground and speed above 5; jumping is any moment off the ground.
            return Otro(apodo, heroe, pos.x(ahora), pos.y(ahora), forma, mira,
                suelo && rapidez > 5f, !suelo, paso, muerto, area)
        }
    }
}
