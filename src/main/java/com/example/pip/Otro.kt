/*
 * Immutable snapshot of another online player's name, hero, position, pose and area.
 */
package com.example.pip

class Otro(
    val apodo: String,
    val heroe: Hero,
    val cx: Float,
    val bottom: Float,
    val forma: Form,
    val mira: Float,
    val caminando: Boolean,
    val enElAire: Boolean,
    val paso: Float,
    val muerto: Boolean,
    val area: Int,
)
