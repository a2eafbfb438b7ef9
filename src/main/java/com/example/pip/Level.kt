package com.example.pip

class Level(val name: String, val width: Int, val theme: Theme, val time: Float) {
    val height = 15
    /**
     * Stored row-major as tiles[row][col], while get and set take (col, row); every cell starts as
     * '.'.
     */
    val tiles: Array<CharArray> = Array(height) { CharArray(width) { '.' } }

    val coinSpots = mutableListOf<Pair<Int, Int>>()   // col,row
    val gemSpots = mutableListOf<Pair<Int, Int>>()    // col,row
    val spawns = mutableListOf<Spawn>()
    val fireBars = mutableListOf<FireBarSpec>()

    val areas = mutableListOf<Area>()
    val warps = mutableListOf<Warp>()

    var startCol = 8
    /**
     * -1 marks an unset column or row; LevelBuilder's flag and bossBridge assign these.
     */
    var flagCol = -1
    var leverCol = -1; var leverRow = -1
    var bridgeFrom = -1; var bridgeTo = -1
    var bossCol = -1; var bossTier = 1

    // "5-2" → 5
    val world: Int get() = name.substringBefore('-').toInt()

    operator fun get(col: Int, row: Int): Char {
        // Any column past either end reads as 'X', e.g. get(-1, 5) is 'X', while rows above or
        // below the grid read as '.'.
        if (col < 0 || col >= width) return 'X'   // solid walls beyond the ends
        if (row < 0 || row >= height) return '.'
        return tiles[row][col]
    }

    operator fun set(col: Int, row: Int, c: Char) {
        // Out-of-bounds writes are dropped, so LevelBuilder helpers clip at the level edges.
        if (col in 0 until width && row in 0 until height) tiles[row][col] = c
    }

    fun isSolid(col: Int, row: Int): Boolean = get(col, row).let(Tile::isSolid)
}
