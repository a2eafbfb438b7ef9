package com.example.pip

import kotlin.math.min

/**
 * Small DSL for authoring stages as ASCII art.
 * y=0 is the top row, y=14 the bottom row; the ground band defaults to y=13..14.
 * All helpers clip to the level bounds.
 */
internal class LevelBuilder(
    name: String, width: Int, theme: Theme, time: Float = 300f, rooms: Int = 0,
) {
    /**
     * Each bonus room takes 36 columns after the main stage, e.g. width 200 with rooms 2 gives 272
     * columns.
     */
    val l = Level(name, width + 36 * rooms, theme, time)
    private var nextRoom = width

    /**
     * Area 0 is the main stage only; exit warps target area 0 by this index.
     */
    init { l.areas.add(Area(0, width - 1, theme)) }

    fun ground(from: Int, to: Int) = fill(from, to, 13, 14, '#')
    fun fill(fromCol: Int, toCol: Int, fromRow: Int, toRow: Int, ch: Char) {
        for (x in fromCol..toCol) for (y in fromRow..toRow) l[x, y] = ch
    }
    /** Draw one row starting at [from]; spaces leave the underlying cell untouched. */
    fun blocks(row: Int, from: Int, pattern: String) {
        pattern.forEachIndexed { i, c -> if (c != ' ') l[from + i, row] = c }
    }
    /**
     * A tube is two columns wide and rises from the ground, e.g. height 2 fills rows 11..12.
     */
    fun tube(col: Int, height: Int) = fill(col, col + 1, 13 - height, 12, 'T')
    fun column(col: Int, height: Int) = fill(col, col, 13 - height, 12, 'X')
    fun stairsUp(col: Int, n: Int, maxHeight: Int = n) {
        // Column heights go 1..n capped at maxHeight, e.g. n 5, maxHeight 3 gives 1,2,3,3,3.
        for (i in 0 until n) column(col + i, min(i + 1, maxHeight))
    }
    fun stairsDown(col: Int, n: Int) {
        for (i in 0 until n) column(col + i, n - i)
    }
    fun treetop(col: Int, width: Int, row: Int) {
        fill(col, col + width - 1, row, row, 'P')
        // The trunk is one column narrower on each side than the top and runs down to the bottom
        // row.
        fill(col + 1, col + width - 2, row + 1, 14, 'K')
    }
    fun lava(from: Int, to: Int) = fill(from, to, 13, 14, 'L')
    fun ice(from: Int, to: Int) = fill(from, to, 13, 13, 'I')
    /** Cactus column of [height] cells standing on the ground. */
    fun cactus(col: Int, height: Int) = fill(col, col, 13 - height, 12, 'Y')
    /** Single crystal tile. */
    fun crystal(col: Int, row: Int) { l[col, row] = 'R' }
    fun hidden(col: Int, row: Int) { l[col, row] = 'H' }
    fun coins(row: Int, from: Int, count: Int) {
        for (i in 0 until count) l.coinSpots.add(from + i to row)
    }
    fun gem(col: Int, row: Int) { l.gemSpots.add(col to row) }
    fun enemy(col: Int, row: Int = 12) { l.spawns.add(Spawn(col, row, EnemyKind.SLIME)) }
    fun spiky(col: Int, row: Int = 12) { l.spawns.add(Spawn(col, row, EnemyKind.SPIKY)) }
    fun bird(col: Int, row: Int) { l.spawns.add(Spawn(col, row, EnemyKind.BIRD)) }
    fun fireBar(col: Int, row: Int, length: Int = 6, speed: Float = 1.8f) {
        l[col, row] = 'U'; l.fireBars.add(FireBarSpec(col, row, length, speed))
    }
    fun flag(col: Int) { l.flagCol = col; l[col, 12] = 'X' }

    /**
     * Lava under a bridge from [from] to [to], a solid shore beyond it with the
     * lever on top, and the boss column and tier.
     */
    fun bossBridge(from: Int, to: Int, bossCol: Int, tier: Int) {
        lava(from, to)
        fill(from, to, 10, 10, '=')
        // The shore's top is row 10, level with the bridge deck.
        fill(to + 1, l.areas[0].to, 10, 14, 'X')                   // far shore, to the main stage's end
        l[to + 1, 9] = 'A'
        l.leverCol = to + 1; l.leverRow = 9
        l.bridgeFrom = from; l.bridgeTo = to
        l.bossCol = bossCol; l.bossTier = tier
    }
    /**
     * Returns the first row from the top holding 'T', or height when the column has no tube.
     */
    private fun tubeTop(col: Int): Int {
        var y = 0
        while (y < l.height && l[col, y] != 'T') y++
        return y
    }

    /**
     * Bonus room appended after the main stage: enter the tube at [entryCol],
     * the room's exit tube leads back to [exitCol].
     */
    fun bonusRoom(entryCol: Int, exitCol: Int) {
        val start = nextRoom
        val end = start + 35          // room is cols start..end
        // The room spans start..start+35, so the next room begins exactly 36 columns later.
        nextRoom += 36
        // This is read before the add, so it equals the new room's area index.
        val area = l.areas.size
        l.areas.add(Area(start, end, if (l.theme == Theme.CRYSTAL) Theme.CRYSTAL else Theme.UNDERGROUND))
        fill(start, end, 13, 14, '#')   // floor
        fill(start, end, 0, 1, 'B')     // ceiling
        fill(start, start, 2, 12, 'B')  // side walls
        fill(end, end, 2, 12, 'B')
        val left = start + 8
        fill(left, left + 12, 10, 12, 'B')
        coins(9, left, 13)
        coins(7, start + 9, 11)
        coins(5, start + 10, 9)
        coins(12, start + 3, 4)
        coins(12, start + 22, 5)
        blocks(5, start + 26, "?M?")
        // exit tube back to the main stage
        val exitTube = start + 31
        tube(exitTube, 2)
        // Entering drops the player just inside the room's left wall, at column start+2, row 2.
        l.warps.add(Warp(entryCol, tubeTop(entryCol), area, start + 2, 2, false))
        l.warps.add(Warp(exitTube, tubeTop(exitTube), 0, exitCol, tubeTop(exitCol), true))
    }
}
