package com.example.pip

enum class Form { SMALL, BIG, ELECTRIC }

enum class EnemyKind { SLIME, SPIKY, BIRD }

enum class EnemyState { WALKING, SQUISHED, FLIPPED }

enum class ItemKind { APPLE, VOLT_FRUIT, RAINBOW, GOLD_APPLE }

enum class ParticleKind { BRICK, DUST, SNOW, SPARK }

enum class Theme { OVERWORLD, UNDERGROUND, SKY, CASTLE, DESERT, CRYSTAL, SNOW }

enum class Sound {
    JUMP, COIN, STOMP, POWER_UP, POWER_APPEAR, ONE_UP, BUMP, BREAK, HURT, DIE, PIPE,
    FLAG, LEVEL_CLEAR, WORLD_CLEAR, GAME_OVER, SHOOT, FIRE, BOSS_FALL, GEM
}

enum class Music { NONE, OVERWORLD, UNDERGROUND, SKY, CASTLE, DESERT, SNOW, STAR }

enum class Button { LEFT, RIGHT, DOWN, JUMP, RUN, PAUSE }

class Pos(var x: Float = 0f, var y: Float = 0f) {
    fun set(x: Float, y: Float) { this.x = x; this.y = y }
}

/** Colores de un tema: cielo, suelo, hierba, ladrillo y bloque macizo ([castle]: piedra de castillo). */
class Palette(
    val sky: Int, val ground: Int, val groundDark: Int, val grass: Int, val grassDark: Int, val castle: Boolean,
    val brick: Int, val brickDark: Int, val block: Int, val blockLight: Int, val blockDark: Int,
)

/** Una llegada a la meta en la ronda en línea; [propia] si es la tuya. */
class Llegada(val apodo: String, val tiempo: Float, val pts: Int, val propia: Boolean)
