/*
 * Runs the game as a state machine driven by update(dt). Each call reads the abstract input, turns
 * held buttons into one-frame presses, dispatches on state and then ages short-lived effects.
 * During PLAYING, updatePlaying steps the player, camera, enemies, sparks, boss, hazards,
 * power-ups and pickups in a fixed order. Every body moves through the shared tile physics in
 * moveX and moveY against the current Level. All transitions go through setState, which zeroes
 * stateTimer and queues jingles into sounds, while an optional online session starts rounds,
 * receives positions and diverts level completion to the online results screen.
 */
package com.example.pip

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * Toda la lógica del juego. Recibe un [Input] abstracto y deja en [sounds]
 * los sonidos que deben reproducirse.
 */
class Game(
    private val input: Input,
    /** Nivel desde el que empieza la partida. */
    private val firstLevel: Int = 0
) {

    /**
     * Only setState writes this, so every change of state also zeroes stateTimer and may queue a
     * jingle.
     */
    var state = State.TITLE
        private set
    /**
     * Seconds since the last setState. INTRO, LEVEL_CLEAR, TRANSFORM, DYING, FLAG, BRIDGE,
     * PIPE_DOWN, BOSS_DOWN and the end screens all time themselves against it.
     */
    var stateTimer = 0f
        private set
    /** Segundos acumulados de juego. */
    var clock = 0f
        /**
         * Advanced in update only when the game is not paused.
         */
        private set

    // --- en línea ------------------------------------------------------------
    /** Hay una competición en línea en curso. */
    var onlineMode = false
        private set
    /** Sesión de red viva; null = modo un jugador. */
    @Volatile var online: Online? = null

    /** Se pide al host abrir la sala de juego en línea. */
    val lobbyRequest = AtomicBoolean(false)
    /** Se pide al host lanzar la compra del juego completo. */
    val purchaseRequest = AtomicBoolean(false)

    /**
     * ¿Tiene el jugador el juego completo? La decide el host.
     * `false` = demo: solo se juega el primer nivel.
     */
    @Volatile var licensed = false
    /**
     * Incremented by updateOnline on each call while a session exists; the position goes out when
     * it is a multiple of 4.
     */
    private var onlineFrame = 0
    /**
     * Makes reachGoal notify the session at most once per round; startOnline clears it.
     */
    private var onlineGoalSent = false

    // --- partida ------------------------------------------------------------
    var levelIndex = 0
        private set
    /**
     * Immediately replaced by the init block's loadLevel, which builds the level for levelIndex.
     */
    var level: Level = Levels.create(0)
        private set

    /** Tema del área actual. */
    val theme: Theme get() = level.areas[area].theme
    /**
     * Score, coins and lives survive level loads; only newGame and startOnline reset them.
     */
    var score = 0
        private set
    var coinCount = 0
        private set
    var gemsFound = 0
        private set
    var lives = 3
        private set
    var time = 300f
        private set

    /** Héroe elegido con el que se juega. */
    @Volatile var hero = Hero.VOLTI

    /**
     * loadLevel swaps in a new Player on every load or retry, so a reference kept across a load
     * points at a discarded object.
     */
    var player = Player(0f, 0f)
        private set
    /**
     * Entity lists are public for drawing. Entries are marked with remove or collected during a
     * pass and swept with removeAll after it.
     */
    val enemies = ArrayList<Enemy>()

    /** Jefe del castillo en curso, o null si el nivel no tiene. */
    var boss: Boss? = null
        private set
    val coins = ArrayList<Coin>()
    val gems = ArrayList<Gem>()
    val powerUps = ArrayList<PowerUp>()
    val fireBars = ArrayList<FireBar>()
    val fireballs = ArrayList<Fireball>()
    val sparks = ArrayList<Spark>()
    val coinPops = ArrayList<CoinPop>()
    val particles = ArrayList<Particle>()
    val texts = ArrayList<FloatText>()
    val bumps = ArrayList<Bump>()
    /**
     * Appended to throughout the simulation; nothing in this class clears it, so the consumer must
     * drain it.
     */
    val sounds = ArrayList<Sound>()

    /**
     * Read-only view of the camera's left edge in world pixels; only updateCamera, snapCamera and
     * loadLevel move it.
     */
    val camX get() = _camX
    private var _camX = 0f

    /** Área (tubería) en la que está el jugador. 0 = principal. */
    var area = 0
        /**
         * Index into level.areas. It selects the theme and the camera bounds, and the flag and
         * lever are only checked when it is 0.
         */
        private set
    /**
     * Set by startPipe and kept through PIPE_UP so updatePipeUp knows the exit row; cleared on
     * arrival and by loadLevel.
     */
    private var warp: Warp? = null

    /**
     * Fraction of the transform animation done. For example, 0.6 s into TRANSFORM gives 0.6 / 1.2
     * = 0.5, and anything past 1.2 s stays at 1.
     */
    val transformProgress get() = (stateTimer / TRANSFORM_TIME).coerceIn(0f, 1f)
    var transformFrom = Form.SMALL
        private set
    var transformTo = Form.BIG
        private set

    /** Coordenada Y de la bandera en el mástil. */
    var flagY = 34f
        /**
         * Moves from 34 down to at most 176 while updateFlag lowers the flag; loadLevel puts it
         * back.
         */
        private set

    /**
     * Visible width in world pixels. Camera limits, enemy and boss activation, and spark culling
     * all derive from it, so the host must keep it current.
     */
    var viewW = 400f

    /** Golpes acumulados en cada ladrillo-moneda. */
    private val coinBrickHits = HashMap<Int, Int>()

    /**
     * Both count down in seconds. A jump fires while both are positive, so a press up to 0.15 s
     * early or a jump up to 0.1 s after leaving ground still works.
     */
    private var jumpBuffer = 0f
    private var coyoteTime = 0f
    private var dustTimer = 0f

    /**
     * Held states from the previous update, compared with the current ones to detect presses; the
     * pause branch refreshes the jump and run pair so nothing fires on resume.
     */
    private var jumpWasHeld = false
    private var runWasHeld = false
    private var leftWasHeld = false
    private var rightWasHeld = false

    /**
     * Recomputed on every read. Any in-level state plays STAR while the star timer runs, otherwise
     * the tune of the current area's theme.
     */
    val music: Music get() = when (state) {
        State.PLAYING, State.PAUSED, State.BRIDGE, State.TRANSFORM,
        State.PIPE_DOWN, State.PIPE_UP, State.BOSS_DOWN ->
            if (player.starTimer > 0f) Music.STAR else when (theme) {
                Theme.OVERWORLD -> Music.OVERWORLD
                Theme.UNDERGROUND, Theme.CRYSTAL -> Music.UNDERGROUND
                Theme.SKY -> Music.SKY
                Theme.CASTLE -> Music.CASTLE
                Theme.DESERT -> Music.DESERT
                Theme.SNOW -> Music.SNOW
            }
        State.CREDITS -> Music.SKY
        else -> Music.NONE
    }

    init {
        // Gives the title screen a loaded level and a small player before any game is started.
        loadLevel(Form.SMALL)
    }

    /**
     * Used for new games, next levels, retries and online rounds. It rebuilds every entity from
     * Levels.create but leaves score, coins and lives to the caller.
     */
    private fun loadLevel(form: Form) {
        level = Levels.create(levelIndex)
        // Starts the player 2 px into the start column at y 194.
        player = Player(level.startCol * 16f + 2f, 194f)
        player.form = form
        enemies.clear()
        for (s in level.spawns) {
            // Birds put their top 1 px below the top of the spawn cell; walkers put their top 14
            // px above the cell bottom. For row 11 that gives 177 for a bird and 178 for a walker.
            enemies.add(Enemy(
                s.col * 16f + 1f,
                if (s.kind == EnemyKind.BIRD) s.row * 16f + 1f
                else (s.row + 1) * 16f - 14f,
                s.kind))
        }
        coins.clear()
        // Coins are inset 3 px horizontally and 2 px vertically inside their cell.
        for ((col, row) in level.coinSpots) {
            coins.add(Coin(col * 16f + 3f, row * 16f + 2f))
        }
        gems.clear()
        for ((col, row) in level.gemSpots) {
            gems.add(Gem(col * 16f + 2f, row * 16f + 2f))
        }
        // Reset per level so the three-gem reward can be earned again in each level.
        gemsFound = 0
        fireBars.clear()
        for (f in level.fireBars) {
            fireBars.add(FireBar(
                f.col * 16f + 8f, f.row * 16f + 8f, f.length, f.speed))
        }
        // A negative bossCol means the level has no boss.
        boss = if (level.bossCol >= 0) {
            Boss(level.bossCol * 16f, 130f, level.bossTier)
        } else null
        powerUps.clear()
        fireballs.clear()
        sparks.clear()
        coinPops.clear()
        particles.clear()
        texts.clear()
        bumps.clear()
        // Brick hit counts restart with the level, since the keys are only cell positions.
        coinBrickHits.clear()
        time = level.time
        area = 0
        warp = null
        // The camera starts at x 0 and the flag returns to the top of the pole.
        _camX = 0f
        flagY = 34f
    }

    /**
     * The coin sound is audible feedback only when the choice actually changes.
     */
    private fun pickHero(h: Hero) {
        if (h != hero) sounds += Sound.COIN
        hero = h
    }

    /**
     * Entra en una competición en línea: reinicia marcador y vidas y carga el
     * nivel indicado (el primero si no hay licencia).
     */
    private fun startOnline(n: Int) {
        onlineMode = true
        onlineGoalSent = false
        score = 0
        coinCount = 0
        lives = 3
        // A licensed player gets the requested index clamped to 0..7; a demo always gets level 0.
        levelIndex = if (licensed) n.coerceIn(0, 7) else 0
        loadLevel(Form.SMALL)
        setState(State.INTRO)
    }

    /** Avisa a la red de que el héroe ha llegado a la bandera o al castillo. */
    private fun reachGoal() {
        // Called from setState, startFlag and startBridge, so the same goal can arrive more than
        // once; the flag keeps the session call to one per round.
        if (onlineMode && !onlineGoalSent) {
            onlineGoalSent = true
            online?.llegar(score)
        }
    }

    /**
     * Sale de la competición. Desde el marcador, y con todo en orden, el host
     * vuelve al lobby (otra ronda); en cualquier otro caso la sesión se cierra.
     */
    private fun leaveOnline(toLobby: Boolean) {
        val o = online
        onlineMode = false
        if (o != null) {
            // A return to the lobby happens only when asked for and when o.problema is empty. It
            // also raises lobbyRequest so the host opens the room; every other case calls
            // abandonar.
            if (toLobby && o.problema.isEmpty()) { o.volverASala(); lobbyRequest.set(true) }
            else o.abandonar()
        }
        // onlineMode was cleared first, so this setState is not redirected to the results screen.
        setState(State.TITLE)
    }

    /** Manda la posición y pasa al marcador cuando termina la ronda. */
    private fun updateOnline() {
        val o = online ?: return
        // Sends one position every fourth call. At 60 updates a second that is 15 sends a second.
        onlineFrame++
        if (state == State.PLAYING || state == State.DYING || state == State.FLAG ||
            state == State.BRIDGE || state == State.TRANSFORM ||
            state == State.PIPE_DOWN || state == State.PIPE_UP || state == State.BOSS_DOWN ||
            state == State.PAUSED) {
            // Passing the DYING flag lets other players see the death animation.
            if (onlineFrame % 4 == 0) o.enviarPosicion(player, area, state == State.DYING)
        }
        // La ronda terminó: pasar al marcador.
        if (o.rondaTerminada && state != State.ONLINE_RESULTS) setState(State.ONLINE_RESULTS)
    }

    private fun newGame(startLevel: Int = 0) {
        score = 0
        coinCount = 0
        lives = 3
        // The demo ignores startLevel and always begins at level 0.
        levelIndex = if (licensed) startLevel else 0
        loadLevel(Form.SMALL)
        setState(State.INTRO)
    }

    private fun nextLevel() {
        // The demo stops at UPSELL. The UPSELL branch calls nextLevel again once licensed turns
        // true, which resumes the game from the same level.
        if (!licensed) { setState(State.UPSELL); return }
        // Capped at index 7, and the current form is carried into the new level.
        levelIndex = minOf(levelIndex + 1, 7)
        // Llevas de serie la última transformación conseguida.
        loadLevel(player.form)
        setState(State.INTRO)
    }

    private fun setState(s: State) {
        var target = s
        // In a competition, finishing a level or world first reports the goal and then lands on
        // the results screen instead.
        if (onlineMode && (target == State.LEVEL_CLEAR || target == State.WORLD_CLEAR)) {
            reachGoal()
            target = State.ONLINE_RESULTS
        }
        state = target
        stateTimer = 0f
        when (target) {
            State.LEVEL_CLEAR -> sounds += Sound.LEVEL_CLEAR
            State.WORLD_CLEAR -> sounds += Sound.WORLD_CLEAR
            // En línea, el fin de nivel pasa al marcador con su mismo jingle.
            State.ONLINE_RESULTS ->
                if (target != s) sounds += if (s == State.WORLD_CLEAR) Sound.WORLD_CLEAR else Sound.LEVEL_CLEAR
            State.GAME_OVER -> sounds += Sound.GAME_OVER
            else -> {}
        }
    }

    /** Avanza la partida [dt] segundos. */
    fun update(dt: Float) {
        // En una competición, un índice de nivel recibido arranca esa ronda.
        online?.tomarNivel()?.let { if (it >= 0) startOnline(it) }
        // Consumed once, up front, so the pause check and the state branches below share the same
        // press. A non-negative level index taken from the session has already restarted the round
        // by this point.
        val startPressed = input.consumeStartPress()
        // Pausar (solo jugando). Al reanudar se comen los flancos acumulados
        // mientras tanto, para que un salto no se dispare solo.
        if (input.consumePauseRequest() && state == State.PLAYING) {
            // Pause requests are honoured only in PLAYING and ignored elsewhere.
            setState(State.PAUSED)
        }
        if (state == State.PAUSED) {
            val tap = input.consumeTap()
            // Presses queued during the pause are thrown away, and the held states are snapshotted
            // so a button still held on resume does not count as a fresh press.
            input.consumeJumpPress(); input.consumeRunPress()
            jumpWasHeld = input.jump; runWasHeld = input.run
            // En línea, tocar la franja de abajo sale; el resto reanuda.
            if (onlineMode && tap && input.tapY > UNLOCK_ZONE) {
                leaveOnline(toLobby = false); return
            }
            // Start or any tap outside the exit strip resumes, and stateTimer restarts.
            if (startPressed || tap) setState(State.PLAYING)
            // The online update still runs, so the position goes out and the round's end is seen.
            if (onlineMode) updateOnline()
            // Returning here skips clock, stateTimer, timers and effects, so the whole world is
            // frozen while paused.
            return
        }
        clock += dt
        stateTimer += dt

        val jumpHeld = input.jump
        // A press counts if the input queued one or the button went from released to held. Holding
        // jump for many frames yields one press on the first frame only.
        val jumpPressed = input.consumeJumpPress() or (jumpHeld && !jumpWasHeld)
        jumpWasHeld = jumpHeld
        val run = input.run
        val runPressed = input.consumeRunPress() or (run && !runWasHeld)
        runWasHeld = run
        // Flancos de izquierda/derecha = cambio de héroe (solo en el título).
        val leftPressed = input.left && !leftWasHeld
        val rightPressed = input.right && !rightWasHeld
        leftWasHeld = input.left
        rightWasHeld = input.right
        // Tocar la pantalla salta (acceso para móvil sin mando).
        val tap = input.consumeTap()

        when (state) {
            // Inside each when, the first true branch wins, so the listed order of zones and
            // buttons decides what a tap does.
            State.TITLE -> when {
                // La esquina superior derecha abre el lobby (jugar con otros).
                // Se comprueba antes que la franja de héroes.
                tap && input.tapY < ONLINE_ZONE_Y && input.tapX > ONLINE_ZONE_X ->
                    lobbyRequest.set(true)
                // Sin licencia, la franja de abajo (o correr) pide la compra.
                !licensed && ((tap && input.tapY > UNLOCK_ZONE) || runPressed) ->
                    purchaseRequest.set(true)
                // A tap in the top PICK_ZONE strip picks by horizontal half; tapX and tapY are
                // screen fractions.
                tap && input.tapY < PICK_ZONE -> {
                    // Tocar la franja elige héroe: izquierda Volti, derecha Lumi.
                    pickHero(if (input.tapX < 0.5f) Hero.VOLTI else Hero.LUMI)
                }
                leftPressed -> pickHero(Hero.VOLTI)
                rightPressed -> pickHero(Hero.LUMI)
                // Any other tap, jump or start begins a game. newGame drops firstLevel when
                // unlicensed.
                startPressed || tap || jumpPressed -> newGame(firstLevel)
            }
            State.UPSELL -> when {
                // Checked first so a completed purchase is acted on before any input.
                licensed -> nextLevel() // llegó la compra: seguimos la partida
                tap && input.tapY > UNLOCK_ZONE -> setState(State.TITLE)
                startPressed || tap || jumpPressed -> purchaseRequest.set(true)
                runPressed -> setState(State.TITLE)
            }
            // The intro card stays for 2.2 s.
            State.INTRO -> if (stateTimer > 2.2f) setState(State.PLAYING)
            // Start pressed mid-play also pauses, besides the separate pause request.
            State.PLAYING -> if (startPressed) setState(State.PAUSED) else
                updatePlaying(dt, jumpPressed, jumpHeld, runPressed)
            State.PAUSED -> {}
            State.DYING -> updateDying(dt)
            State.FLAG -> updateFlag(dt)
            // After 2.5 s nextLevel advances, or sends a demo player to UPSELL.
            State.LEVEL_CLEAR -> if (stateTimer > 2.5f) nextLevel()
            State.BRIDGE -> updateBridge(dt)
            State.TRANSFORM -> updateTransform()
            State.PIPE_DOWN -> updatePipeDown(dt)
            State.PIPE_UP -> updatePipeUp(dt)
            State.BOSS_DOWN -> updateBossDown(dt)
            State.WORLD_CLEAR ->
                if ((tap || jumpPressed || startPressed) && stateTimer > 1.5f) {
                    // Index 7 is the last level, so clearing it leads to the credits.
                    if (levelIndex < 7) nextLevel() else setState(State.CREDITS)
                }
            State.CREDITS ->
                if (((tap || jumpPressed || startPressed) && stateTimer > 3f) || stateTimer > CREDITS_TIME) {
                    setState(State.TITLE)
                }
            // A retry after game over always starts at level 0, not at firstLevel.
            State.GAME_OVER -> if ((tap || jumpPressed || startPressed) && stateTimer > 1.5f) newGame()
            State.ONLINE_RESULTS -> {
                // Mientras la ronda no termina, solo tocar abajo sale; con la
                // ronda terminada, se vuelve a la sala.
                val o = online
                // While others still play, only the exit strip leaves, and it abandons the
                // session.
                if (o != null && !o.rondaTerminada) {
                    if (tap && input.tapY > UNLOCK_ZONE) leaveOnline(toLobby = false)
                } else if ((tap || jumpPressed || startPressed) && stateTimer > 1.5f) {
                    leaveOnline(toLobby = true)
                }
            }
        }
        // Online updates and effects run every unpaused frame, whatever the state.
        if (onlineMode) updateOnline()
        updateEffects(dt)
    }

    // --- estado Playing -----------------------------------------------------

    private fun updatePlaying(dt: Float, jumpPressed: Boolean, jumpHeld: Boolean, runPressed: Boolean) {
        // The level timer runs down only in PLAYING; reaching zero pins it at 0 and kills the
        // player.
        time -= dt
        if (time <= 0f) { time = 0f; killPlayer(); return }

        updatePlayer(dt, jumpPressed, jumpHeld)
        // Stops the frame if the player step left PLAYING.
        if (state != State.PLAYING) return
        // Only the electric form shoots, and at most two sparks may be alive at once.
        if (runPressed && player.form == Form.ELECTRIC && sparks.size < 2) shootSpark()
        // The camera moves after the player, so enemy and boss activation this frame use the new
        // view.
        updateCamera()
        updateEnemies(dt)
        updateSparks(dt)
        updateBoss(dt)
        updateHazards(dt)
        updatePowerUps(dt)
        collectCoins()
        // Enemies, boss, hazards and pickups can start TRANSFORM, DYING or BOSS_DOWN; in that case
        // the death, pipe and goal checks below are skipped.
        if (state != State.PLAYING) return

        // Dying by falling needs the player's top more than one tile below the level's last row.
        if (player.y > level.height * 16f + 16f || touchesLava(player)) {
            killPlayer()
            return
        }
        // Agacharse sobre una tubería la traga.
        if (input.down && player.onGround) {
            val cx = player.x + player.w / 2f
            for (w in level.warps) {
                // The feet must sit within 0.5 px of the pipe top, and the centre must lie inside
                // the two-column mouth inset 4 px per side. For col 10 that is 164 < cx < 188.
                if (abs(player.y + player.h - w.topRow * 16f) < 0.5f &&
                    cx > w.col * 16f + 4f && cx < (w.col + 2) * 16f - 4f) {
                    startPipe(w)
                    return
                }
            }
        }
        // The flag and the castle lever exist only in the main area.
        if (area == 0) {
            if (level.flagCol >= 0 && player.x + player.w >= level.flagCol * 16f - 1f) {
                startFlag()
            }
            // The lever triggers once the right edge passes 2 px into its column and the player's
            // top is above the bottom of the lever row.
            if (level.leverCol >= 0 && player.x + player.w >= level.leverCol * 16f + 2f &&
                player.y < (level.leverRow + 1) * 16f) {
                startBridge()
            }
        }
    }

    private fun updatePlayer(dt: Float, jumpPressed: Boolean, jumpHeld: Boolean) {
        val p = player
        // These timers only tick in PLAYING, because updatePlayer runs only there.
        if (p.invuln > 0f) p.invuln -= dt
        if (p.starTimer > 0f) p.starTimer -= dt

        // Hielo = poco rozamiento: desliza y cuesta arrancar/parar.
        val ice = p.onGround && level.get(cell(p.x + p.w / 2f), cell(p.y + p.h + 1f)) == 'I'
        val iceMult = if (ice) 0.35f else 1f

        val left = input.left
        val right = input.right
        val speed = if (input.run) RUN_SPEED else WALK_SPEED
        // Acceleration is 520 on ground and 380 in the air, times 0.35 on ice; for example, 182
        // px/s² when walking on ice.
        val accel = (if (p.onGround) 520f else 380f) * iceMult
        // Friction is 500 on ground and 150 in the air; on ice the ground value drops to 60.
        val friction = (if (p.onGround) 500f else 150f) * (if (ice) 0.12f else 1f)

        // The speed before this frame's input. When over the cap, speed decays from the smaller of
        // old and new by 300 px/s, never below the cap. Releasing run at 175 moves the cap to 90,
        // and at dt 1/60 the next frame gives 170.
        val prevVx = abs(p.vx)
        if (left && !right) {
            // Pushing against the current motion doubles the acceleration, so turning is quicker
            // than starting.
            p.vx -= accel * dt * (if (p.vx > 0f) 2f else 1f) // cambio de dirección más brusco
            p.facing = -1
        } else if (right && !left) {
            p.vx += accel * dt * (if (p.vx < 0f) 2f else 1f)
            p.facing = 1
        } else {
            val f = friction * dt
            p.vx = if (abs(p.vx) <= f) 0f else p.vx - sign(p.vx) * f
        }
        // Por encima del tope, la velocidad decae poco a poco en vez de cortarse.
        if (abs(p.vx) > speed) p.vx = sign(p.vx) * maxOf(speed, minOf(abs(p.vx), prevVx) - 300f * dt)

        // Salto con buffer (se dispara al tocar tierra) y coyote time.
        jumpBuffer = if (jumpPressed) JUMP_BUFFER_TIME else jumpBuffer - dt
        // Refilled every frame on ground, so it only counts down after walking off a ledge.
        coyoteTime = if (p.onGround) COYOTE_TIME else coyoteTime - dt
        // Cuanto más rápido, más alto el salto.
        if (jumpBuffer > 0f && coyoteTime > 0f && p.vy >= 0f) {
            // Requires vy >= 0, so a jump cannot fire while still rising. At 175 px/s the jump
            // speed is -(52.5 + 400) = -452.5.
            p.vy = -(abs(p.vx) * 0.3f + 400f)
            p.onGround = false
            jumpBuffer = 0f
            coyoteTime = 0f
            sounds += Sound.JUMP
        }

        // Salto de altura variable: al soltar ganas gravedad extra.
        val gravity = if (p.vy < 0f && jumpHeld) 1000f else 2200f
        // Rising with jump held uses 1000; falling or releasing uses 2200. Fall speed is capped at
        // 480.
        p.vy = min(p.vy + gravity * dt, 480f)

        moveX(p, dt)
        // The camera never moves left, so its edge works as a wall behind the player.
        if (p.x < _camX) { p.x = _camX; if (p.vx < 0f) p.vx = 0f } // no retroceder
        // Only the player passes the ceiling callback, so only the player can hit blocks or reveal
        // 'H'.
        moveY(p, dt) { col, row -> hitBlock(col, row) }

        if (p.onGround && abs(p.vx) > 1f) {
            p.walkAnim += abs(p.vx) * dt * 0.12f
        }
        dustTimer -= dt
        // Dust is emitted at most every 0.06 s above 115 px/s, and only while grounded.
        if (abs(p.vx) > 115f && dustTimer <= 0f) {
            dustTimer = 0.06f
            // fx is the trailing edge, on the side opposite to the motion.
            val fx = p.x + p.w / 2f - sign(p.vx) * p.w / 2f
            if (p.onGround) {
                val kind = if (theme == Theme.SNOW) ParticleKind.SNOW else ParticleKind.DUST
                particles.add(Particle(fx, p.y + p.h - 2f, -sign(p.vx) * 20f, -15f, kind))
            }
            // A toda velocidad saltan chispas.
            if (abs(p.vx) > 160f) {
                particles.add(Particle(fx - sign(p.vx) * 4f, p.y + p.h * 0.2f,
                    -sign(p.vx) * 40f, (Random.nextFloat() - 0.5f) * 60f, ParticleKind.SPARK))
            }
        }
    }

    private fun updateCamera() {
        val a = level.areas[area]
        // Camera limits come from the area's first and last column. For columns 0..99 with viewW
        // 400, the camera ranges over 0..1200.
        val minCam = a.from * 16f
        // For an area narrower than the view, maxCam is raised to minCam so coerceIn gets a valid
        // range.
        val maxCam = max(minCam, (a.to + 1) * 16f - viewW)
        // Cámara progresiva: nunca retrocede, sigue al jugador con margen.
        _camX = max(_camX, player.x - viewW * 0.4f).coerceIn(minCam, maxCam)
    }

    /** Coloca la cámara al entrar en un área, mirando desde su inicio. */
    private fun snapCamera() {
        // Resetting to the area start is needed because updateCamera never moves left on its own;
        // updateCamera then pushes forward to keep the player in view.
        val a = level.areas[area]
        _camX = a.from * 16f
        updateCamera()
    }

    // --- bloques ------------------------------------------------------------

    private fun hitBlock(col: Int, row: Int) {
        // moveY calls this with the struck column closest to the head's centre.
        when (level.get(col, row)) {
            '?' -> {
                // Marking the block 'U' means later hits fall into the else branch and only bump.
                level.set(col, row, 'U')
                popCoin(col, row)
            }
            'H' -> { // bloque oculto: da una vida
                level.set(col, row, 'U')
                bumps.add(Bump(col, row))
                powerUps.add(PowerUp(col * 16f + 1f, row * 16f, ItemKind.GOLD_APPLE))
                sounds += Sound.POWER_APPEAR
            }
            'M' -> { // bloque mágico: fruto eléctrico si ya eres grande, si no manzana
                level.set(col, row, 'U')
                bumps.add(Bump(col, row))
                // A small player gets the growth item, while a bigger one gets the electric item.
                val kind = if (player.form == Form.SMALL) ItemKind.APPLE else ItemKind.VOLT_FRUIT
                powerUps.add(PowerUp(col * 16f + 1f, row * 16f, kind))
                sounds += Sound.POWER_APPEAR
            }
            'S' -> { // bloque estelar: arcoíris (invencibilidad)
                level.set(col, row, 'U')
                bumps.add(Bump(col, row))
                powerUps.add(PowerUp(col * 16f + 1f, row * 16f, ItemKind.RAINBOW))
                sounds += Sound.POWER_APPEAR
            }
            'B' -> {
                // Only a big player breaks a brick, for 50 points and four debris particles; a
                // small one just bumps it, and enemies on top are still flipped.
                if (player.big) {
                    level.set(col, row, '.')
                    val cx = col * 16f + 8f
                    val cy = row * 16f + 8f
                    particles.add(Particle(cx - 4f, cy - 4f, -60f, -300f))
                    particles.add(Particle(cx + 4f, cy - 4f, 60f, -300f))
                    particles.add(Particle(cx - 4f, cy + 4f, -60f, -200f))
                    particles.add(Particle(cx + 4f, cy + 4f, 60f, -200f))
                    score += 50
                    sounds += Sound.BREAK
                } else {
                    bumps.add(Bump(col, row))
                    sounds += Sound.BUMP
                }
            }
            'C' -> { // ladrillo-moneda: 8 monedas y luego se vacía
                // Encodes the cell into one key; col 12, row 5 gives 1205.
                val key = col * 100 + row
                val hits = (coinBrickHits[key] ?: 0) + 1
                coinBrickHits[key] = hits
                // Each of the eight hits pays a coin, and the eighth also empties the block.
                if (hits >= 8) level.set(col, row, 'U')
                popCoin(col, row)
            }
            else -> {
                // Plain blocks return here, so they never flip enemies standing on them.
                sounds += Sound.BUMP
                return
            }
        }
        // Golpe desde debajo: vuelca a los enemigos que estén encima del bloque.
        for (e in enemies) {
            // An enemy is hit from below when its feet are within 2 px of the block top and it
            // overlaps the block's column.
            if (e.state == EnemyState.WALKING &&
                abs(e.y + e.h - row * 16f) < 2f &&
                e.x + e.w > col * 16f && e.x < (col + 1) * 16f) {
                flipEnemy(e)
            }
        }
    }

    private fun popCoin(col: Int, row: Int) {
        // The popped coin counts toward the 100-coin life and scores 200 points shown above the
        // block.
        bumps.add(Bump(col, row))
        coinPops.add(CoinPop(col * 16f + 8f, row * 16f - 8f))
        addCoin()
        sounds += Sound.COIN
        addScore(200, col * 16f + 8f, row * 16f - 20f)
    }

    // --- enemigos -----------------------------------------------------------

    private fun updateEnemies(dt: Float) {
        val p = player
        for (e in enemies) {
            if (!e.active) {
                // Enemies wake up when within 16 px of the right screen edge and stay active from
                // then on.
                if (e.x < _camX + viewW + 16f) e.active = true else continue
            }
            when (e.state) {
                EnemyState.SQUISHED -> {
                    e.timer -= dt
                    // A squashed enemy stays visible for 0.5 s and is then swept.
                    if (e.timer <= 0f) e.remove = true
                    continue
                }
                EnemyState.FLIPPED -> {
                    // Flipped enemies fall without tile collision until they are 2 tiles below the
                    // level.
                    e.vy += 1500f * dt
                    e.x += e.vx * dt
                    e.y += e.vy * dt
                    if (e.y > level.height * 16f + 32f) e.remove = true
                    continue
                }
                EnemyState.WALKING -> {}
            }

            if (e.kind == EnemyKind.BIRD) {
                e.timer += dt
                e.x += e.vx * dt
                // Birds ignore tiles and bob ±18 px around baseY, with a period of 2π/2.5 ≈ 2.5 s.
                e.y = e.baseY + sin(e.timer * 2.5f) * 18f
                if (e.x < _camX - 64f) e.remove = true
            } else {
                e.vy = min(e.vy + 1500f * dt, 400f)
                val oldVx = e.vx
                // moveX zeroes vx on a wall hit, so the old value is saved to reverse it.
                if (moveX(e, dt)) e.vx = -oldVx // vuelta al chocar
                moveY(e, dt)
                if (e.kind == EnemyKind.SPIKY && e.onGround) {
                    // No camina al vacío.
                    val probe = if (e.vx > 0f) e.x + e.w + 1f else e.x - 1f
                    // Only SPIKY enemies probe the ground just past their leading edge, turning
                    // back before a gap.
                    if (!level.isSolid(cell(probe), cell(e.y + e.h + 1f))) e.vx = -e.vx
                }
                if (e.y > level.height * 16f + 32f || touchesLava(e)) {
                    e.remove = true
                    continue
                }
            }

            // Contact only counts in PLAYING, so enemies cannot touch the player during
            // transitions.
            if (state == State.PLAYING && p.overlaps(e)) {
                // A stomp needs the player falling with feet above 60% of the enemy's height.
                val stomp = p.vy > 0f && p.y + p.h < e.y + e.h * 0.6f
                when {
                    // Estrella: arrasas con todo al contacto.
                    p.starTimer > 0f -> flipEnemy(e)
                    // SPIKY cannot be stomped: landing on it falls to the hurt branch.
                    stomp && e.kind != EnemyKind.SPIKY -> {
                        if (e.kind == EnemyKind.BIRD) {
                            flipEnemy(e)
                        } else {
                            e.state = EnemyState.SQUISHED
                            e.timer = 0.5f
                            e.vx = 0f
                            addScore(100, e.x + e.w / 2f, e.y - 4f)
                            sounds += Sound.STOMP
                        }
                        // Holding jump on a stomp gives a higher bounce, -400 versus -230.
                        p.vy = if (input.jump) -400f else -230f
                    }
                    else -> if (p.invuln <= 0f) hurtPlayer()
                }
            }
        }
        // Rebotes entre enemigos: al rozarse, se giran los dos.
        for (i in enemies.indices) {
            // Each pair of active walkers is checked once; overlapping ones are pushed apart, with
            // the left one sent left.
            val a = enemies[i]
            if (!a.active || a.state != EnemyState.WALKING || a.kind == EnemyKind.BIRD) continue
            for (j in i + 1 until enemies.size) {
                val b = enemies[j]
                if (!b.active || b.state != EnemyState.WALKING || b.kind == EnemyKind.BIRD) continue
                if (a.overlaps(b)) {
                    if (a.x < b.x) { a.vx = -abs(a.vx); b.vx = abs(b.vx) }
                    else { a.vx = abs(a.vx); b.vx = -abs(b.vx) }
                }
            }
        }
        // Removal happens after both passes so no index is lost mid-loop.
        enemies.removeAll { it.remove }
    }

    /** Lanza a un enemigo hacia el lado contrario al jugador. */
    private fun flipEnemy(e: Enemy) {
        // Only walking enemies flip, so repeated hits score once.
        if (e.state != EnemyState.WALKING) return
        e.state = EnemyState.FLIPPED
        e.vy = -250f
        // The enemy is flung to the side away from the player's centre.
        e.vx = if (e.x + e.w / 2f < player.x + player.w / 2f) -40f else 40f
        addScore(200, e.x + e.w / 2f, e.y - 4f)
        sounds += Sound.STOMP
    }

    // --- chispas -------------------------------------------------------------

    private fun shootSpark() {
        val p = player
        // The spark starts at the leading edge: the right side when facing right, 8 px left of the
        // player otherwise.
        val sx = if (p.facing > 0) p.x + p.w else p.x - 8f
        sparks.add(Spark(sx, p.y + 6f, p.facing))
        sounds += Sound.SHOOT
    }

    private fun updateSparks(dt: Float) {
        for (s in sparks) {
            // Sparks fall and rebound at -210 each time they land, so they bounce along the
            // ground.
            s.vy = min(s.vy + 1200f * dt, 400f)
            // Hitting a wall destroys the spark and leaves a small spark particle.
            if (moveX(s, dt)) {
                s.remove = true
                particles.add(Particle(s.x + 4f, 4f + s.y, 0f, -20f, ParticleKind.SPARK))
                continue
            }
            moveY(s, dt)
            if (s.onGround) s.vy = -210f
            // Sparks are culled 16 px past either screen edge, below the level or in lava.
            if (s.x < _camX - 16f || s.x > _camX + viewW + 16f || s.y > level.height * 16f ||
                touchesLava(s)) {
                s.remove = true
                continue
            }
            // Mata enemigos caminando.
            for (e in enemies) {
                // Each spark can flip at most one enemy.
                if (e.active && e.state == EnemyState.WALKING && s.overlaps(e)) {
                    flipEnemy(e)
                    s.remove = true
                    break
                }
            }
            // Y al jefe: cada impacto le quita vida.
            val b = boss
            // A spark already spent on an enemy cannot also hit the boss.
            if (!s.remove && b != null && !b.defeated && s.overlaps(b)) {
                s.remove = true
                b.hp--
                b.hitFlash = 0.2f
                sounds += Sound.BUMP
                if (b.hp <= 0) defeatBoss(b)
            }
        }
        sparks.removeAll { it.remove }
    }

    // --- jefe de castillo ----------------------------------------------------

    private fun updateBoss(dt: Float) {
        val b = boss ?: return
        // hitFlash fades even after defeat, so the last hit's flash finishes.
        if (b.hitFlash > 0f) b.hitFlash -= dt
        if (b.defeated) return
        if (!b.active) {
            // The boss wakes once it is 24 px inside the right screen edge.
            if (b.x < _camX + viewW - 24f) b.active = true else return
        }
        // Tier 2 and above moves, jumps and shoots faster.
        val fast = b.tier >= 2
        // Encerrado entre las paredes de su arena.
        val arenaFrom = level.bridgeFrom * 16f
        // The boss's left edge is confined between the first bridge column and the last bridge
        // column minus its width.
        val arenaTo = (level.bridgeTo + 1) * 16f - b.w

        b.turnTimer -= dt
        // Direction is rerolled every 1 to 2.5 s; the arena walls below override it.
        if (b.turnTimer <= 0f) { // ráfaga rápida, ráfaga lenta: impredecible
            b.dir = if (Random.nextBoolean()) 1 else -1
            b.turnTimer = 1f + Random.nextFloat() * 1.5f
        }
        if (b.x <= arenaFrom) b.dir = 1
        if (b.x >= arenaTo) b.dir = -1
        val speed = if (fast) 42f else 28f
        b.vx = b.dir * speed

        b.jumpTimer -= dt
        // The boss jumps only when grounded; the next jump comes after 1.2–3.2 s when fast,
        // 1.8–3.8 s otherwise.
        if (b.jumpTimer <= 0f && b.onGround) {
            b.vy = if (fast) -380f else -330f
            b.jumpTimer = (if (fast) 1.2f else 1.8f) + Random.nextFloat() * 2f
        }

        b.fireTimer -= dt
        // Fireballs fly left; the next volley comes after 1.6–3.1 s when fast, 2.2–3.7 s
        // otherwise.
        if (b.fireTimer <= 0f) { // el de élite escupe dos a la vez
            fireballs.add(Fireball(b.x - 10f, b.y + 8f, -95f))
            if (fast) fireballs.add(Fireball(b.x - 10f, b.y + 20f, -130f))
            sounds += Sound.FIRE
            b.fireTimer = (if (fast) 1.6f else 2.2f) + Random.nextFloat() * 1.5f
        }

        b.vy = min(b.vy + 1500f * dt, 450f)
        moveX(b, dt)
        moveY(b, dt)
        // Clamped after moving so a jump or wall push cannot carry it out of the arena.
        b.x = b.x.coerceIn(arenaFrom, arenaTo)

        // Contact hurts unless the player is invulnerable or has the star.
        if (b.overlaps(player) && player.invuln <= 0f && player.starTimer <= 0f) {
            hurtPlayer()
        }
    }

    /**
     * Defeat clears live fireballs and hands control to updateBossDown.
     */
    private fun defeatBoss(b: Boss) {
        b.defeated = true
        b.vy = -300f
        fireballs.clear()
        sounds += Sound.BOSS_FALL
        setState(State.BOSS_DOWN)
    }

    private fun updateBossDown(dt: Float) {
        val b = boss
        if (b != null) {
            // The defeated boss falls without collision.
            b.vy = min(b.vy + 1200f * dt, 450f)
            b.y += b.vy * dt
            // 40 px below the level it is removed, worth 10000 points.
            if (b.y > level.height * 16f + 40f) {
                boss = null
                addScore(10000, player.x, player.y - 8f)
            }
        } else if (stateTimer > 2f && tallyTime()) {
            setState(State.WORLD_CLEAR)
        }
    }

    private fun updateHazards(dt: Float) {
        val p = player
        // Invulnerability and star both make fire bars and fireballs harmless.
        val invulnerable = p.invuln > 0f || p.starTimer > 0f
        for (f in fireBars) {
            // Rotation here runs only in PLAYING; updateEffects turns the bars in other states.
            f.angle += f.speed * dt
            if (!invulnerable && state == State.PLAYING) {
                val cosA = cos(f.angle)
                val sinA = sin(f.angle)
                for (i in 0 until f.length) {
                    // Segments sit every 8 px from the pivot, each with a 3 px hit radius; a
                    // length of 6 reaches 40 px out.
                    val bx = f.cx + cosA * i * 8f
                    val by = f.cy + sinA * i * 8f
                    if (p.touchesCircle(bx, by, 3f)) {
                        hurtPlayer()
                        break
                    }
                }
            }
        }
        for (fb in fireballs) {
            // Fireballs move left at their own speed and drift 18 px/s toward the player's centre
            // height.
            fb.x += fb.vx * dt
            // Se acerca poco a poco a la altura del jugador.
            fb.y += sign(p.y + p.h / 2f - (fb.y + fb.h / 2f)) * 18f * dt
            if (state == State.PLAYING && !invulnerable && fb.overlaps(p)) hurtPlayer()
        }
        // Fireballs are dropped 32 px behind the camera's left edge.
        fireballs.removeAll { it.x < _camX - 32f }
    }

    // --- potenciadores ------------------------------------------------------

    private fun updatePowerUps(dt: Float) {
        for (pu in powerUps) {
            if (pu.emerge > 0f) { // saliendo del bloque
                // An item rises out of its block at 24 px/s; the last step is trimmed so it stops
                // exactly.
                val step = min(pu.emerge, 24f * dt)
                pu.y -= step
                pu.emerge -= step
                if (pu.emerge <= 0f) {
                    // Once out, the star item runs at 70, the electric item stays still and others
                    // walk at 50.
                    pu.vx = when (pu.kind) {
                        ItemKind.RAINBOW -> 70f
                        ItemKind.VOLT_FRUIT -> 0f
                        else -> 50f
                    }
                }
                continue
            }
            // The electric item has no gravity or movement, so it waits where it emerged.
            if (pu.kind != ItemKind.VOLT_FRUIT) {
                pu.vy = min(pu.vy + 1500f * dt, 400f)
                val oldVx = pu.vx
                if (moveX(pu, dt)) pu.vx = -oldVx
                moveY(pu, dt)
                // The star item hops on each landing.
                if (pu.kind == ItemKind.RAINBOW && pu.onGround) pu.vy = -330f
            }
            // Items are lost below the level or in lava.
            if (pu.y > level.height * 16f + 32f || touchesLava(pu)) pu.remove = true
            // Pickup only counts in PLAYING.
            if (pu.overlaps(player) && state == State.PLAYING) {
                pu.remove = true
                collect(pu)
            }
        }
        powerUps.removeAll { it.remove }
    }

    private fun collect(pu: PowerUp) {
        val p = player
        when (pu.kind) {
            ItemKind.GOLD_APPLE -> {
                lives++
                texts.add(FloatText(pu.x + 7f, pu.y - 4f, "1UP"))
                sounds += Sound.ONE_UP
            }
            ItemKind.RAINBOW -> {
                addScore(1000, pu.x + 7f, pu.y - 4f)
                p.starTimer = STAR_TIME
                sounds += Sound.POWER_UP
            }
            ItemKind.APPLE -> {
                addScore(1000, pu.x + 7f, pu.y - 4f)
                // A player who is already big only hears the power-up sound, but still scores.
                if (p.form == Form.SMALL) startTransform(Form.BIG) else sounds += Sound.POWER_UP
            }
            ItemKind.VOLT_FRUIT -> {
                addScore(1000, pu.x + 7f, pu.y - 4f)
                // Electric players collecting another electric item just score.
                if (p.form != Form.ELECTRIC) startTransform(Form.ELECTRIC) else sounds += Sound.POWER_UP
            }
        }
    }

    private fun collectCoins() {
        for (c in coins) {
            if (!c.collected && c.overlaps(player)) {
                c.collected = true
                addCoin()
                // Loose coins add 200 directly, without a floating number.
                score += 200
                sounds += Sound.COIN
            }
        }
        coins.removeAll { it.collected }
        for (g in gems) {
            if (!g.collected && g.overlaps(player)) {
                g.collected = true
                gemsFound++
                addScore(2000, g.x + 6f, g.y - 4f)
                sounds += Sound.GEM
                // Exact equality grants the reward once; gemsFound resets only in loadLevel.
                if (gemsFound == 3) { // recompensa por tres en un nivel
                    lives++
                    texts.add(FloatText(player.x + player.w / 2f, player.y - 14f, "\u00a13 GEMAS! 1UP"))
                    sounds += Sound.ONE_UP
                }
            }
        }
        gems.removeAll { it.collected }
    }

    private fun addCoin() {
        coinCount++
        if (coinCount >= 100) {
            // Coins wrap at 100: the hundredth leaves coinCount at 0 and adds a life.
            coinCount -= 100
            lives++
            texts.add(FloatText(player.x + player.w / 2f, player.y - 6f, "1UP"))
            sounds += Sound.ONE_UP
        }
    }

    private fun addScore(points: Int, x: Float, y: Float) {
        // Every scored amount also shows as floating text at the given point.
        score += points
        texts.add(FloatText(x, y, points.toString()))
    }

    // --- daño y muerte ------------------------------------------------------

    private fun hurtPlayer() {
        // Damage is ignored outside PLAYING and during the star.
        if (state != State.PLAYING || player.starTimer > 0f) return
        // Damage steps the form down one level: electric to big, big to small, small to death.
        when (player.form) {
            Form.ELECTRIC -> startTransform(Form.BIG)
            Form.BIG -> startTransform(Form.SMALL)
            Form.SMALL -> killPlayer()
        }
    }

    private fun killPlayer() {
        // DYING stops the frame's remaining collision checks, and the form resets to small.
        setState(State.DYING)
        sounds += Sound.DIE
        player.form = Form.SMALL
        player.vx = 0f
        // The player pops up at -380 before falling off screen.
        player.vy = -380f
        player.invuln = 0f
        player.starTimer = 0f
    }

    private fun updateDying(dt: Float) {
        val p = player
        // The body hangs for 0.4 s, then falls with gravity, capped at 600 px/s.
        if (stateTimer > 0.4f) { // caída fuera de pantalla, estilo arcade
            p.vy = min(p.vy + 1200f * dt, 600f)
            p.y += p.vy * dt
        }
        if (stateTimer > 3f) {
            // After 3 s an online player restarts the level small without losing a life.
            if (onlineMode) { // en línea se reintenta el nivel sin gastar vida
                loadLevel(Form.SMALL)
                setState(State.INTRO)
                return
            }
            // Offline, a life is spent: with lives left the level restarts small, otherwise the
            // game is over.
            lives--
            if (lives > 0) {
                loadLevel(Form.SMALL)
                setState(State.INTRO)
            } else {
                setState(State.GAME_OVER)
            }
        }
    }

    // --- transformaciones ---------------------------------------------------

    private fun startTransform(to: Form) {
        // Transforms to a higher position in Form's declaration order count as upgrades and use
        // the power-up sound; others use the hurt sound.
        transformFrom = player.form
        transformTo = to
        val upgrade = to.ordinal > player.form.ordinal
        // TRANSFORM freezes the world; the player is stopped for the animation.
        setState(State.TRANSFORM)
        player.vx = 0f
        player.vy = 0f
        sounds += if (upgrade) Sound.POWER_UP else Sound.HURT
    }

    private fun updateTransform() {
        // The new form applies only after TRANSFORM_TIME.
        if (stateTimer < TRANSFORM_TIME) return
        val upgrade = transformTo.ordinal > transformFrom.ordinal
        player.form = transformTo
        // A downgrade grants 2 s of invulnerability before play resumes.
        if (!upgrade) player.invuln = 2f // al reducir se gana invulnerabilidad breve
        setState(State.PLAYING)
    }

    // --- tuberías -----------------------------------------------------------

    private fun startPipe(w: Warp) {
        warp = w
        setState(State.PIPE_DOWN)
        player.vx = 0f
        player.vy = 0f
        // A pipe mouth is two tiles wide, so its centre is col*16 + 16; col 10 gives 176.
        player.x = w.col * 16f + 16f - player.w / 2f // centrado en la boca
        sounds += Sound.PIPE
    }

    private fun updatePipeDown(dt: Float) {
        // The player sinks 30 px/s for 1 s before the area switch.
        player.y += 30f * dt // se mete dentro, bajando
        if (stateTimer < 1f) return
        val w = warp ?: return
        // Switching area clears fireballs and sparks so they do not carry over.
        area = w.destArea
        fireballs.clear()
        sparks.clear()
        player.vy = 0f
        if (w.rise) { // sale desde abajo por otra tubería
            player.x = w.destCol * 16f + 16f - player.w / 2f
            // A rising exit starts 2 px into the destination row and climbs in PIPE_UP.
            player.y = w.destRow * 16f + 2f
            setState(State.PIPE_UP)
            sounds += Sound.PIPE
        } else { // sale caminando
            player.x = w.destCol * 16f
            player.y = w.destRow * 16f
            setState(State.PLAYING)
        }
        // Run after the area change so the camera uses the new area's bounds.
        snapCamera()
    }

    private fun updatePipeUp(dt: Float) {
        val w = warp ?: return
        player.y -= 30f * dt
        // The player rises until the feet rest on top of the destination row.
        val topY = w.destRow * 16f - player.h
        if (player.y <= topY) {
            player.y = topY
            player.onGround = true
            // The warp is forgotten only once the rise finishes.
            warp = null
            setState(State.PLAYING)
        }
    }

    // --- bandera y fin de nivel --------------------------------------------

    private fun startFlag() {
        val p = player
        setState(State.FLAG)
        p.vx = 0f
        p.vy = 0f
        p.onGround = false
        // Se ancla al mástil y se desliza hasta el suelo.
        p.x = level.flagCol * 16f + 8f - p.w
        sounds += Sound.FLAG
        addScore(
            when {
                // The grab height sets the bonus: y 70 gives 5000, y 100 gives 2000, y 150 gives
                // 800, and lower gives 100.
                p.y < 80f -> 5000
                p.y < 128f -> 2000
                p.y < 160f -> 800
                else -> 100
            },
            p.x,
            p.y - 4f
        )
        // Reached here so the session hears of the goal as soon as the pole is touched.
        reachGoal()
    }

    private fun updateFlag(dt: Float) {
        val p = player
        // The walk ends 7.5 tiles past the pole; flagCol 150 gives 2520.
        val courseEnd = (level.flagCol + 7.5f) * 16f
        // For 1.3 s the flag lowers at 150 px/s and the player slides down at 150 px/s until
        // grounded.
        if (stateTimer < 1.3f) {
            // La bandera baja por el mástil mientras el jugador se desliza.
            flagY = min(flagY + 150f * dt, 176f)
            if (!p.onGround) {
                p.vy = 150f
                moveY(p, dt)
            }
        } else {
            // Then the player walks right at 70 px/s until their centre passes courseEnd, where
            // they vanish.
            if (!p.hidden) {
                p.facing = 1
                p.vx = 70f
                p.vy = min(p.vy + 2200f * dt, 480f)
                // A wall hit while grounded makes a hop of -300 so small obstacles do not stop the
                // walk.
                if (moveX(p, dt) && p.onGround) p.vy = -300f // salta al chocar con un obstáculo
                moveY(p, dt)
                p.walkAnim += p.vx * dt * 0.12f
                if (p.x + p.w / 2f >= courseEnd) { p.hidden = true; p.vx = 0f }
            } else {
                // Once hidden, the remaining time is tallied and the level is cleared.
                if (tallyTime()) setState(State.LEVEL_CLEAR)
            }
        }
        // The camera keeps following during the walk.
        updateCamera()
    }

    // --- puente del castillo ------------------------------------------------

    private fun startBridge() {
        setState(State.BRIDGE)
        player.vx = 0f
        player.facing = -1
        fireballs.clear()
        // Bridge tiles are removed from the right end toward bridgeFrom.
        bridgeNext = level.bridgeTo
        sounds += Sound.BOSS_FALL
        // Reaching the lever already counts as the goal for the online round.
        reachGoal()
    }

    /**
     * The next bridge column to remove; it drops below bridgeFrom when all are gone.
     */
    private var bridgeNext = 0

    private fun updateBridge(dt: Float) {
        val b = boss
        if (bridgeNext >= level.bridgeFrom && stateTimer > 0.5f) {
            // After 0.5 s a tile goes every 0.06 s. At stateTimer 0.65, (0.15 / 0.06).toInt() = 2,
            // so target is bridgeTo - 2 and three columns are gone.
            val target = level.bridgeTo - ((stateTimer - 0.5f) / 0.06f).toInt()
            while (bridgeNext >= maxOf(target, level.bridgeFrom)) {
                // Only row 10 is cleared, so the bridge must sit in that row.
                level.set(bridgeNext, 10, '.')
                bridgeNext--
            }
        }
        if (b != null) {
            b.vx = 0f
            b.vy = min(b.vy + 1500f * dt, 450f)
            // With its floor gone the boss falls through via ordinary tile collision.
            moveY(b, dt)
            if (b.y > level.height * 16f + 40f) {
                boss = null
                // Removing the boss this way is worth 5000.
                addScore(5000, player.x, player.y - 8f)
            }
        }
        // World clear needs the boss gone, the bridge fully removed, 2 s elapsed and the tally
        // finished.
        if (boss == null && bridgeNext < level.bridgeFrom && stateTimer > 2f && tallyTime()) {
            setState(State.WORLD_CLEAR)
        }
    }

    /** Convierte el tiempo restante en puntos. Devuelve true al acabar. */
    private fun tallyTime(): Boolean {
        // Each call converts up to 2 seconds into 100 points. Time 1.5 becomes 0.5 after one step,
        // then is zeroed and true is returned.
        repeat(2) {
            if (time >= 1f) { time -= 1f; score += 50 }
        }
        if (time < 1f) { time = 0f; return true }
        return false
    }

    // --- efectos temporales --------------------------------------------------

    private fun updateEffects(dt: Float) {
        // Coin pops get gravity and expire by life.
        for (p in coinPops) {
            p.vy += 900f * dt
            p.y += p.vy * dt
            p.life -= dt
        }
        coinPops.removeAll { it.life <= 0f }
        for (p in particles) {
            // Only BRICK particles get gravity; the others drift straight.
            if (p.kind == ParticleKind.BRICK) p.vy += 900f * dt
            p.x += p.vx * dt
            p.y += p.vy * dt
            p.life -= dt
        }
        particles.removeAll { it.life <= 0f }
        for (t in texts) {
            t.y -= 30f * dt
            t.life -= dt
        }
        texts.removeAll { it.life <= 0f }
        for (b in bumps) b.t += dt
        // Bumps expire after BUMP_TIME, which also bounds bumpOffset's fraction.
        bumps.removeAll { it.t >= BUMP_TIME }

        // Las barras de fuego siguen girando hasta en la bandera/tubería.
        if (state != State.PLAYING) {
            // Keeps fire bars turning in the states where updateHazards does not run.
            for (f in fireBars) f.angle += f.speed * dt
        }
    }

    /** Desplazamiento vertical de un bloque que acaba de ser golpeado. */
    fun bumpOffset(col: Int, row: Int): Float {
        for (b in bumps) {
            if (b.col == col && b.row == row) {
                // A bump rises and falls over 0.15 s; at 0.075 s, f is 0.5 and the block sits 5 px
                // higher.
                val f = b.t / BUMP_TIME
                return -sin(f * Math.PI).toFloat() * 5f
            }
        }
        return 0f
    }

    // --- física tile a tile -------------------------------------------------

    private fun cell(v: Float) = floor(v / 16f).toInt()

    private fun touchesLava(b: Body): Boolean {
        // Subtracting 0.001 keeps a body flush with a cell edge out of the next cell; x 32 with w
        // 16 covers only column 2.
        for (row in cell(b.y)..cell(b.y + b.h - 0.001f)) {
            for (col in cell(b.x)..cell(b.x + b.w - 0.001f)) {
                if (level.get(col, row) == 'L') return true
            }
        }
        return false
    }

    /**
     * Returns true when a wall stopped the body. Then it is snapped flush to the tile and vx is
     * zeroed.
     */
    private fun moveX(b: Body, dt: Float): Boolean {
        b.x += b.vx * dt
        val top = cell(b.y)
        val bottom = cell(b.y + b.h - 0.001f)
        if (b.vx > 0) {
            // Only the leading edge's column is tested, so a move of more than a tile in one step
            // is not checked in between.
            val col = cell(b.x + b.w - 0.001f)
            for (row in top..bottom) {
                if (level.isSolid(col, row)) {
                    b.x = col * 16f - b.w
                    b.vx = 0f
                    return true
                }
            }
        } else if (b.vx < 0) {
            val col = cell(b.x)
            for (row in top..bottom) {
                if (level.isSolid(col, row)) {
                    b.x = (col + 1) * 16f
                    b.vx = 0f
                    return true
                }
            }
        }
        return false
    }

    private fun moveY(b: Body, dt: Float, onCeiling: ((col: Int, row: Int) -> Unit)? = null) {
        val prevY = b.y
        b.y += b.vy * dt
        // onGround is recomputed each call and is only true after landing on a solid tile this
        // step.
        b.onGround = false
        val left = cell(b.x)
        val right = cell(b.x + b.w - 0.001f)
        if (b.vy > 0) {
            // Falling bodies snap their feet to the top of the first solid tile under their bottom
            // edge.
            val row = cell(b.y + b.h - 0.001f)
            for (col in left..right) {
                if (level.isSolid(col, row)) {
                    b.y = row * 16f - b.h
                    b.vy = 0f
                    b.onGround = true
                    return
                }
            }
        } else if (b.vy < 0) {
            val row = cell(b.y)
            val center = b.x + b.w / 2f
            // Of the solid tiles hit overhead, the one whose centre is nearest the body's centre
            // is struck. For x 30..44, centre 37, columns 1 and 2 have distances 13 and 3, so
            // column 2 is hit.
            var hitCol = Int.MIN_VALUE
            var best = Float.MAX_VALUE
            for (col in left..right) {
                // El bloque oculto 'H' solo lo golpea quien tiene onCeiling, y solo desde abajo.
                val tile = level.get(col, row)
                val hidden = onCeiling != null && tile == 'H' &&
                        prevY >= (row + 1) * 16f - 0.01f
                if (Tile.isSolid(tile) || hidden) {
                    val d = abs((col + 0.5f) * 16f - center)
                    if (d < best) { best = d; hitCol = col }
                }
            }
            if (hitCol != Int.MIN_VALUE) {
                b.y = (row + 1) * 16f
                b.vy = 0f
                // Only the single chosen column is reported, so one jump triggers one block.
                onCeiling?.invoke(hitCol, row)
            }
        }
    }

    companion object {
        /**
         * Horizontal speed caps in px/s; run only raises the cap, and the excess decays in
         * updatePlayer.
         */
        const val WALK_SPEED = 90f          // velocidad al caminar
        const val RUN_SPEED = 175f          // velocidad al correr
        private const val JUMP_BUFFER_TIME = 0.15f
        private const val COYOTE_TIME = 0.1f
        /**
         * Duration in seconds of the frozen transform animation; it also scales transformProgress.
         */
        private const val TRANSFORM_TIME = 1.2f
        private const val BUMP_TIME = 0.15f
        /**
         * Star duration in seconds.
         */
        private const val STAR_TIME = 10f

        /**
         * Seconds before the credits return to the title by themselves.
         */
        const val CREDITS_TIME = 22f

        /** Franja (fracción de pantalla) donde se elige héroe con el tacto. */
        const val PICK_ZONE = 0.34f
        /** Franja inferior (fracción de pantalla) para comprar o volver al título. */
        const val UNLOCK_ZONE = 0.8f

        /** Zona de tacto de la esquina superior derecha: abre el lobby para
         *  jugar con otros. */
        const val ONLINE_ZONE_X = 0.8f
        /**
         * Together with ONLINE_ZONE_X, these mark the top-right corner (x > 0.8, y < 0.17) that
         * the title screen checks before the hero strip.
         */
        const val ONLINE_ZONE_Y = 0.17f
    }
}
