package com.example.pip

/**
 * Seguidor punto-a-punto para conejos remotos: guarda el origen y el destino de cada
 * mensaje recibido e interpola entre ambos a lo largo del intervalo medido entre mensajes.
 * Así el conejo se desliza en vez de teletransportarse al llegar cada posición.
 *
 * Los mensajes llegan a ritmo de red y se pintan a ritmo de frame: se interpola
 * con el reloj del frame, sin compensación de desfase de relojes entre móviles.
 */
class Seguidor {
  /**
   * This stays false until the first recibir call, and it also stays false if that call passes
   * ahora = 0.
   */
  val listo get() = ultimoMensaje != 0L
  var ultimoMensaje = 0L
    private set

  // Ritmo medido entre mensajes, suavizado y limitado entre 40 y 160 ms.
  var intervalo = 66f
    private set
  private var t0 = 0L
  private var x0 = 0f
  private var y0 = 0f
  private var x1 = 0f
  private var y1 = 0f

  /** Registra el destino para esta posición remota. Un salto reinicia la interpolación.*/
  fun recibir(x: Float, y: Float, ahora: Long, salto: Boolean) {
    if (ultimoMensaje == 0L || salto) {
      // primer mensaje o salto: se coloca directamente en destino
      x0 = x
      y0 = y
      x1 = x
      y1 = y
      t0 = ahora
    } else {
      // This must run before intervalo, t0, x1 and y1 change, because it reads the old path to
      // start from the current position.
      x0 = this.x(ahora)
      y0 = this.y(ahora)
      // The gap is capped at 400 ms first, so one long pause adds at most 60 before the outer
      // clamp. For example, 66 and a 100 ms gap give 56.1 + 15 = 71.1.
      intervalo = (intervalo * 0.85f + (ahora - ultimoMensaje).toFloat().coerceIn(1f, 400f) * 0.15f)
        .coerceIn(40f, 160f)
      t0 = ahora
      x1 = x
      y1 = y
    }
    ultimoMensaje = ahora
  }

  /** Avance desde el origen medido en intervalos; se limita a 2.5 para no extrapolar sin fin. */
  private fun avance(ahora: Long): Float =
    ((ahora - t0) / intervalo).coerceIn(0f, 2.5f)

  /** Posición interpolada en el instante `ahora`. */
  fun x(ahora: Long): Float = x0 + (x1 - x0) * avance(ahora)
  fun y(ahora: Long): Float = y0 + (y1 - y0) * avance(ahora)
  val destinoX get() = x1
}
