package com.example.pip

/** Barra de fuego que gira alrededor de ([cx], [cy]). */
class FireBar(val cx: Float, val cy: Float, val length: Int, val speed: Float) {
    var angle = 0f
}

/** Moneda que salta de un bloque y se desvanece. */
class CoinPop(var x: Float, var y: Float) {
    var vy = -300f
    var life = 0.5f
}

/** Texto que sube y se borra (puntos, 1UP). */
class FloatText(val x: Float, var y: Float, val text: String) {
    var life = 0.8f
}

/** Bloque recién golpeado; [t] cuenta desde el golpe. */
class Bump(val col: Int, val row: Int) {
    var t = 0f
}
