/*
 * Maps a level index to one of eight builder functions. Each builder starts a LevelBuilder with a
 * name, a size, a theme and, for some, extra rooms or a time. It then places terrain, blocks,
 * coins, enemies, gems and a goal through positional calls and returns the builder's l. Block
 * strings use tile characters that Tile.isSolid counts as solid.
 */
package com.example.pip

/** Los ocho niveles: dos mundos de cuatro, cada uno acabado en un castillo con su jefe. */
internal object Levels {
    /**
     * Only 0 to 6 are matched by number. Any other index, 7 or negative alike, builds
     * castillo("2-4", 2); index 3 builds castillo("1-4", 1).
     */
    fun create(i: Int): Level = when (i) {
        0 -> pradera()
        1 -> cueva()
        2 -> cielo()
        3 -> castillo("1-4", 1)
        4 -> desierto()
        5 -> nieve()
        6 -> cristales()
        else -> castillo("2-4", 2)
    }

    /** 1-1, la demo: completa, con una sala extra bajo la segunda tubería. */
    private fun pradera() = LevelBuilder("1-1", 200, Theme.OVERWORLD, rooms = 1).run {
        // The three ground runs leave columns 70–72 and 131–133 without ground.
        ground(0, 69); ground(73, 130); ground(134, 199)
        blocks(9, 16, "?")
        // The characters B, ? and M are all in Tile.isSolid's set, so the whole row stops the
        // player.
        blocks(9, 20, "B?BMB")
        blocks(5, 22, "?")
        coins(11, 31, 3)
        tube(30, 2); tube(38, 3); tube(48, 3)
        enemy(26); enemy(42); enemy(55); enemy(57)
        hidden(64, 9)
        gem(66, 6)
        coins(9, 70, 3)
        blocks(9, 80, "BBSBB")
        enemy(88); spiky(100)
        blocks(9, 90, "CB?B")
        blocks(5, 92, "BBBB")
        gem(93, 4)
        tube(115, 2)
        enemy(120); enemy(122)
        stairsUp(140, 4); stairsDown(146, 4)
        gem(145, 8)
        coins(9, 152, 4)
        enemy(158)
        stairsUp(165, 6)
        flag(180)
        // Columns 38 and 115 both had tube calls above, and the single bonusRoom matches rooms =
        // 1.
        bonusRoom(38, 115)
        l
    }

    private fun cueva() = LevelBuilder("1-2", 180, Theme.UNDERGROUND).run {
        ground(0, 59); ground(63, 119); ground(123, 179)
        // The fill spans 0–179, the same full range the ground runs cover, using the solid 'B'
        // tile.
        fill(0, 179, 0, 1, 'B')
        blocks(9, 20, "?C?")
        blocks(9, 30, "BMB")
        enemy(25); enemy(34)
        column(40, 2); column(44, 3); column(48, 4)
        spiky(52)
        gem(61, 8)
        coins(6, 60, 5)
        enemy(70); enemy(72)
        tube(80, 3); tube(95, 2)
        spiky(100)
        blocks(8, 105, "BBBBBB")
        coins(7, 105, 6)
        gem(110, 5)
        coins(10, 125, 6)
        enemy(140)
        stairsUp(150, 4)
        gem(152, 7)
        flag(165)
        l
    }

    private fun cielo() = LevelBuilder("1-3", 170, Theme.SKY).run {
        // This level has ground only at 0–15, 63–92 and 132–169. The stretches between them are
        // bridged by the treetop calls.
        ground(0, 15)
        treetop(18, 8, 11); treetop(28, 9, 9); treetop(39, 9, 11)
        coins(7, 29, 5)
        gem(44, 7)
        bird(45, 5)
        treetop(50, 10, 8)
        ground(63, 92)
        blocks(9, 74, "?M?")
        enemy(80); enemy(86)
        bird(90, 7)
        treetop(95, 9, 10); treetop(107, 9, 8); treetop(119, 10, 11)
        gem(110, 4)
        coins(6, 108, 3)
        bird(120, 6)
        gem(130, 8)
        ground(132, 169)
        enemy(142)
        flag(155)
        l
    }

    private fun desierto() = LevelBuilder("2-1", 190, Theme.DESERT).run {
        ground(0, 49); ground(53, 115); ground(119, 189)
        cactus(20, 1)
        blocks(9, 24, "?S?")
        spiky(30)
        cactus(36, 2)
        enemy(42); enemy(44)
        gem(51, 8)
        blocks(9, 60, "BMBC")
        cactus(70, 3)
        coins(8, 69, 3)
        spiky(78); enemy(85)
        gem(90, 5)
        stairsUp(96, 3); stairsDown(101, 3)
        spiky(118)
        cactus(125, 2); cactus(132, 1)
        gem(140, 8)
        bird(145, 9)
        stairsUp(155, 5)
        flag(172)
        l
    }

    private fun nieve() = LevelBuilder("2-2", 190, Theme.SNOW).run {
        ground(0, 59); ground(63, 129); ground(134, 189)
        // The ice stretch lies entirely on the first ground run, which covers 0–59.
        ice(20, 45)
        blocks(9, 26, "?M?")
        enemy(32); enemy(40)
        bird(50, 8)
        gem(61, 8)
        ice(70, 90)
        stairsUp(75, 3); stairsDown(80, 3)
        coins(8, 76, 6)
        gem(85, 5)
        spiky(95); enemy(105)
        bird(112, 7)
        ice(135, 150)
        gem(131, 8)
        enemy(145); bird(150, 8)
        stairsDown(160, 4)
        flag(172)
        l
    }

    /** 2-3: cristales sueltos como plataformas y una sala extra de cristal. */
    private fun cristales() = LevelBuilder("2-3", 190, Theme.CRYSTAL, rooms = 1).run {
        ground(0, 69); ground(73, 129); ground(133, 189)
        // The crystals are placed in pairs at the same second argument, and a gem sits between the
        // second pair.
        crystal(20, 10); crystal(21, 10); crystal(24, 8); crystal(25, 8)
        gem(24, 6)
        blocks(9, 32, "C?M")
        enemy(36); spiky(45)
        tube(50, 2)
        crystal(60, 9); crystal(64, 7)
        gem(64, 5)
        enemy(80); enemy(82)
        tube(100, 3)
        crystal(110, 9); crystal(111, 9)
        gem(111, 7)
        spiky(120); bird(140, 8)
        stairsUp(150, 5)
        flag(170)
        // This bonusRoom names columns 50 and 100, the two tube columns of this level, and it
        // matches rooms = 1.
        bonusRoom(50, 100)
        l
    }

    /** Castillo: fuego y lava, y al final el puente del jefe con la palanca. */
    private fun castillo(nombre: String, tier: Int) = LevelBuilder(nombre, 130, Theme.CASTLE, time = 300f).run {
        ground(0, 29)
        column(12, 3)
        blocks(9, 18, "?M?")
        lava(30, 33)
        ground(34, 59)
        fireBar(42, 9, 5)
        coins(9, 31, 3)
        gem(32, 7)
        lava(60, 62)
        ground(63, 69)
        // Tier 2 or more spins this bar at 2.6 instead of 1.8.
        fireBar(66, 8, 5, if (tier >= 2) 2.6f else 1.8f)
        gem(61, 6)
        stairsUp(70, 3)
        fill(73, 99, 10, 14, '#')
        blocks(6, 80, "BSB")
        gem(86, 7)
        // The extra bar exists only from tier 2 and has a negative speed, the opposite sign to the
        // others.
        if (tier >= 2) fireBar(92, 6, 4, -2f)
        bossBridge(100, 113, 110, tier)
        l
    }
}
