package com.example.pip

class Spawn(val col: Int, val row: Int, val kind: EnemyKind)

class FireBarSpec(val col: Int, val row: Int, val length: Int, val speed: Float)

/** Tramo de columnas [from]..[to] del nivel con su propio tema (principal o sala extra). */
class Area(val from: Int, val to: Int, val theme: Theme)

/** Tubería de [col] (boca en [topRow]) que lleva a [destArea]; [rise]: se sale subiendo por otra. */
class Warp(val col: Int, val topRow: Int, val destArea: Int, val destCol: Int, val destRow: Int, val rise: Boolean)

object Tile {
    /** Suelo, bloques, tubos, columnas, copas, hielo, cactus, cristal y puente paran; el resto se atraviesa. */
    fun isSolid(c: Char) = c in "#?MSBCUXTPIYR="
}
