package com.example.pip

/**
 * Una partida en línea vista desde el juego: manda la posición propia y da
 * la de los otros jugadores, las llegadas y el estado de la ronda.
 */
interface Online {
    fun abandonar()
    /**
     * Each position update also carries the area and whether the player is dead.
     */
    fun enviarPosicion(p: Player, area: Int, muerto: Boolean)
    fun llegar(puntos: Int)
    fun tomarNivel(): Int
    fun otros(): List<Otro>
    fun llegadas(): List<Llegada>
    val jugadores: Int
    val rondaTerminada: Boolean
    val problema: String
    fun volverASala()
}
