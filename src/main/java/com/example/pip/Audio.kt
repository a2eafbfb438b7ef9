package com.example.pip

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/**
 * Efectos y música hechos en código: notas en onda cuadrada, mezcladas por un hilo propio en una
 * sola pista de AudioTrack en modo flujo.
 */
class Audio(@Suppress("UNUSED_PARAMETER") context: Context) {
    @Volatile var music = Music.NONE
    /** Calla la música sin perder por dónde iba; al quitarlo sigue la misma melodía. */
    @Volatile var suspended = false

    private val pista = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(TROZO * 8)
        .build()
    private val nuevos = ConcurrentLinkedQueue<ShortArray>()
    private class Sonando(val pcm: ShortArray, var pos: Int = 0)
    private val sonando = ArrayList<Sonando>()
    private val efectos = HashMap<Sound, ShortArray>()
    private val melodias = HashMap<Music, ShortArray>()
    private var tocando = Music.NONE
    private var posMusica = 0
    @Volatile private var activo = false
    private var escritos = 0L
    private var inicio = 0L
    private var hilo: Thread? = null

    fun play(s: Sound) { nuevos.add(efectos.getOrPut(s) { notas(EFECTOS[s.ordinal], 0.45f) }) }

    fun resume() {
        if (activo) return
        activo = true
        escritos = 0
        inicio = System.nanoTime()
        pista.play()
        hilo = Thread({ while (activo) mezclar() }, "Audio").also { it.start() }
    }

    fun pause() {
        activo = false
        hilo?.join()
        hilo = null
        pista.pause()
        pista.flush()
        nuevos.clear()
        sonando.clear()
    }

    fun release() {
        pause()
        pista.release()
    }

    /** Mezcla un trozo de música y efectos y lo manda a la pista. */
    private fun mezclar() {
        val m = music
        if (m != tocando) { tocando = m; posMusica = 0 }
        val melodia = if (m == Music.NONE) null else melodias.getOrPut(m) { notas(MELODIAS[m.ordinal - 1], 0.25f) }
        val mezcla = IntArray(TROZO)
        if (melodia != null && !suspended) {
            for (i in 0 until TROZO) mezcla[i] = melodia[(posMusica + i) % melodia.size].toInt()
            posMusica = (posMusica + TROZO) % melodia.size
        }
        while (true) sonando.add(Sonando(nuevos.poll() ?: break))
        val it = sonando.iterator()
        while (it.hasNext()) {
            val s = it.next()
            for (i in 0 until minOf(TROZO, s.pcm.size - s.pos)) mezcla[i] += s.pcm[s.pos + i].toInt()
            s.pos += TROZO
            if (s.pos >= s.pcm.size) it.remove()
        }
        val buf = ByteBuffer.allocate(TROZO * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (v in mezcla) buf.putShort(v.coerceIn(-32767, 32767).toShort())
        pista.write(buf.array(), 0, TROZO * 2)
        // La pista hace esperar a write cuando está llena; si no lo hace, se va al ritmo del reloj.
        escritos += TROZO
        val adelanto = escritos * 1000L / RATE - (System.nanoTime() - inicio) / 1_000_000
        if (adelanto > 100) Thread.sleep(adelanto - 100)
    }

    companion object {
        private const val RATE = 22050
        private const val TROZO = 1024

        /** Notas (número MIDI, 0 = silencio) y la duración de cada una en ms, en onda cuadrada. */
        private fun notas(n: IntArray, volumen: Float): ShortArray {
            val ms = n[0]
            val porNota = RATE * ms / 1000
            val out = ShortArray(porNota * (n.size - 1))
            for (k in 1 until n.size) {
                if (n[k] == 0) continue
                val f = 440.0 * 2.0.pow((n[k] - 69) / 12.0)
                for (i in 0 until porNota) {
                    val fase = sin(2 * PI * f * i / RATE)
                    val caida = 1f - i.toFloat() / porNota * 0.6f
                    out[(k - 1) * porNota + i] = ((if (fase >= 0) 1 else -1) * 12000 * volumen * caida).toInt().toShort()
                }
            }
            return out
        }

        /** Un efecto por Sound, en su orden: duración de nota en ms y después las notas. */
        private val EFECTOS = arrayOf(
            intArrayOf(30, 62, 67, 72, 76),            // JUMP
            intArrayOf(60, 83, 88),                    // COIN
            intArrayOf(30, 55, 48, 43),                // STOMP
            intArrayOf(50, 60, 64, 67, 72, 76, 79),    // POWER_UP
            intArrayOf(40, 67, 70, 74, 79),            // POWER_APPEAR
            intArrayOf(80, 76, 79, 88, 84, 86, 91),    // ONE_UP
            intArrayOf(40, 45, 43),                    // BUMP
            intArrayOf(25, 50, 46, 42, 38, 34),        // BREAK
            intArrayOf(60, 70, 66, 62, 58),            // HURT
            intArrayOf(120, 71, 77, 0, 77, 76, 74, 72),// DIE
            intArrayOf(50, 48, 43, 48, 43, 36),        // PIPE
            intArrayOf(45, 84, 83, 81, 79, 77, 76, 74, 72), // FLAG
            intArrayOf(110, 67, 72, 76, 79, 84, 0, 79, 84), // LEVEL_CLEAR
            intArrayOf(140, 60, 64, 67, 72, 67, 72, 76, 84), // WORLD_CLEAR
            intArrayOf(180, 72, 0, 67, 0, 64, 69, 71, 69, 68), // GAME_OVER
            intArrayOf(25, 90, 84, 78),                // SHOOT
            intArrayOf(40, 40, 44, 40, 36),            // FIRE
            intArrayOf(90, 55, 52, 49, 46, 43, 40),    // BOSS_FALL
            intArrayOf(50, 84, 91, 96, 91, 96),        // GEM
        )

        /** Una melodía en bucle por Music, salvo NONE, en su orden. */
        private val MELODIAS = arrayOf(
            intArrayOf(150, 64, 64, 0, 64, 0, 60, 64, 0, 67, 0, 0, 0, 55, 0, 0, 0),          // OVERWORLD
            intArrayOf(180, 48, 60, 45, 57, 46, 58, 0, 0, 41, 53, 38, 50, 39, 51, 0, 0),     // UNDERGROUND
            intArrayOf(200, 72, 76, 79, 84, 79, 76, 74, 77, 81, 86, 81, 77),                 // SKY
            intArrayOf(160, 57, 56, 57, 60, 57, 56, 57, 53, 0, 57, 56, 57, 62, 60, 59, 0),   // CASTLE
            intArrayOf(170, 62, 63, 66, 67, 69, 67, 66, 63, 62, 0, 62, 63, 66, 0, 62, 0),    // DESERT
            intArrayOf(220, 76, 0, 71, 0, 72, 74, 0, 72, 71, 69, 0, 69, 72, 76, 0, 0),      // SNOW
            intArrayOf(100, 72, 72, 72, 0, 74, 74, 74, 0, 76, 76, 76, 0, 79, 79, 79, 0),     // STAR
        )
    }
}
