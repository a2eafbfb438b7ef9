package com.example.pip

/**
 * Hex literals above 0x7FFFFFFF are Long in Kotlin. toInt() keeps the low 32 bits, so any colour
 * with alpha 0xFF becomes a negative Int, because the top bit is the sign bit.
 */
internal const val CLOUD         = 0xFFFFFFFF.toInt()
internal const val SUN           = 0xFFFFE082.toInt()
internal const val MOUNTAIN      = 0xFF90A4C0.toInt()
internal const val MOUNTAIN_SNOW = 0xFFF5F9FF.toInt()
internal const val TUBE_DARK     = 0xFF1B5E20.toInt()
internal const val TUBE          = 0xFF2E9E48.toInt()
internal const val TUBE_LIGHT    = 0xFF7DDB8E.toInt()
internal const val LEAF          = 0xFF43A047.toInt()
internal const val GOLD_DARK     = 0xFFA86B00.toInt()
internal const val GOLD          = 0xFFF2B233.toInt()
/**
 * This has the same value as SUN, and LEAF matches FLAG. Each name is its own constant, so
 * changing one leaves the other untouched.
 */
internal const val GOLD_LIGHT    = 0xFFFFE082.toInt()
internal const val PLANK_DARK    = 0xFF5D3A1A.toInt()
internal const val PLANK         = 0xFF8D5524.toInt()
internal const val FLAG          = 0xFF43A047.toInt()
internal const val POLE          = 0xFFBDBDBD.toInt()
internal const val CASTLE_DARK   = 0xFF7A4A22.toInt()
internal const val CASTLE        = 0xFFB0703A.toInt()
internal const val SKIN          = 0xFFFFD7A8.toInt()
internal const val HILL_DARK     = 0xFF3E8E41.toInt()
internal const val HILL_LIGHT    = 0xFF66BB6A.toInt()
internal const val LEAVES_DARK   = 0xFF2E7D32.toInt()
internal const val LEAVES        = 0xFF5DBB63.toInt()
internal const val LEAVES_LIGHT  = 0xFF9CE29F.toInt()
internal const val DUNE_DARK     = 0xFFD9A55B.toInt()
internal const val DUNE_LIGHT    = 0xFFEBC27F.toInt()

internal const val BARK          = 0xFF8D6E63.toInt()
internal const val BARK_DARK     = 0xFF6D4C41.toInt()
/**
 * This has the same value as CLOUD and ICE_LIGHT. HILL_LIGHT and CACTUS_LIGHT also share a value.
 */
internal const val WHITE         = 0xFFFFFFFF.toInt()
internal const val BLACK         = 0xFF000000.toInt()
internal const val INK           = 0xFF212121.toInt()
internal const val CHEEK_PINK    = 0xFFFF8A80.toInt()
internal const val BEAK          = 0xFFFFA000.toInt()
internal const val BELLY         = 0xFFF5FBFF.toInt()
internal const val BERRY         = 0xFFE53935.toInt()
internal const val BOOTS         = 0xFF4E342E.toInt()
internal const val CACTUS        = 0xFF388E3C.toInt()
internal const val CACTUS_LIGHT  = 0xFF66BB6A.toInt()

internal const val LUMI_BOOTS    = 0xFF5B3A9E.toInt()
internal const val LUMI_DRESS    = 0xFF1FB5A6.toInt()
internal const val LUMI_HAIR     = 0xFF4E2A96.toInt()

internal const val LAVA          = 0xFFE64A19.toInt()
internal const val LAVA_LIGHT    = 0xFFFFB300.toInt()
internal const val ICE           = 0xFFB3E5FC.toInt()
internal const val CRYSTAL       = 0xFFCE93D8.toInt()
internal const val SLIME         = 0xFF9C5FD1.toInt()
internal const val SLIME_DARK    = 0xFF6A3A99.toInt()

internal const val IRIS_VIOLET      = 0xFFC9A7FF.toInt()
internal const val IRIS_VIOLET_MID  = 0xFF6236D9.toInt()
internal const val IRIS_BLUE        = 0xFF4FC3F7.toInt()
internal const val IRIS_BLUE_MID    = 0xFF0D47A1.toInt()
/**
 * This has the same value as LAVA_LIGHT, and IRIS_BLUE matches ICE_DARK.
 */
internal const val IRIS_AMBER       = 0xFFFFB300.toInt()
internal const val IRIS_AMBER_MID   = 0xFF8D4E00.toInt()
internal const val EYE_DARK         = 0xFF0A1030.toInt()

internal const val GEM              = 0xFF00E5FF.toInt()
internal const val GEM_DARK         = 0xFF0091EA.toInt()
internal const val CRYSTAL_LIGHT    = 0xFFF3E5F5.toInt()
internal const val STAR_GLOW        = 0xFFFFC6E2.toInt()
internal const val STAR_PINK        = 0xFFFF6FAE.toInt()

internal const val ELECTRIC         = 0xFFFFCA28.toInt()
internal const val ELECTRIC_DARK    = 0xFFE08A00.toInt()
internal const val ELECTRIC_LIGHT   = 0xFFFFF6C2.toInt()
internal const val ELECTRIC_LINE    = 0xFF6D3F00.toInt()
internal const val USED             = 0xFF8D6E52.toInt()
internal const val USED_DARK        = 0xFF5D4037.toInt()
internal const val BIRD             = 0xFF26A69A.toInt()
internal const val BIRD_DARK        = 0xFF00695C.toInt()
internal const val FIRE             = 0xFFFF6D00.toInt()
internal const val FIRE_CORE        = 0xFFFFEB3B.toInt()
internal const val ICE_LIGHT        = 0xFFFFFFFF.toInt()
internal const val ICE_DARK         = 0xFF4FC3F7.toInt()
internal const val SPIKE            = 0xFFF5F5F5.toInt()
internal const val SPIKY            = 0xFFE07B39.toInt()
internal const val SPIKY_DARK       = 0xFF9C4A1A.toInt()
internal const val KING             = 0xFF6A1B9A.toInt()
internal const val KING_DARK        = 0xFF4A148C.toInt()
internal const val RED_KING         = 0xFFC62828.toInt()
internal const val RED_KING_DARK    = 0xFF7F0000.toInt()
internal const val RED              = 0xFFD32F2F.toInt()

internal const val VOLTI            = 0xFF42A5F5.toInt()
internal const val VOLTI_DARK       = 0xFF1565C0.toInt()
internal const val VOLTI_LIGHT      = 0xFFB3E0FF.toInt()
internal const val VOLTI_SKY        = 0xFF29B6F6.toInt()
internal const val VOLTI_LINE       = 0xFF0B2C5E.toInt()

internal const val LUMI_SKIN         = 0xFFFFDCC4.toInt()
internal const val LUMI_SKIN_DARK    = 0xFFEFA98A.toInt()
internal const val LUMI_SKIN_LIGHT   = 0xFFFFF3EA.toInt()
internal const val LUMI_HAIR_DARK    = 0xFF2B145E.toInt()
internal const val LUMI_HAIR_LIGHT   = 0xFF8C6BD6.toInt()
internal const val LUMI_DRESS_DARK   = 0xFF0B7F74.toInt()
internal const val LUMI_DRESS_LIGHT  = 0xFF8CEBDD.toInt()
internal const val LUMI_LINE         = 0xFF241047.toInt()
internal const val LUMI_STREAK       = 0xFF2BD9E8.toInt()
internal const val LUMI_MAGIC_HAIR       = 0xFFD94BF0.toInt()
internal const val LUMI_MAGIC_HAIR_LIGHT = 0xFFF6B8FF.toInt()
internal const val LUMI_MAGIC_HAIR_DARK  = 0xFF8E1BB0.toInt()
internal const val LUMI_MAGIC_LINE       = 0xFF5A1E73.toInt()
internal const val GOLD_APPLE        = 0xFFFFC107.toInt()
internal const val SPARK             = 0xFFFFD600.toInt()
internal const val SPARK_GLOW        = 0xFFFFF59D.toInt()

/** Convierte un literal ARGB de 32 bits (escrito como Long) a Int. */
internal fun argb(v: Long): Int = v.toInt()

/**
 * Every slot is a plain Int except the sixth, which is a Boolean. Swapping two colour arguments
 * still compiles, so keep the argument order aligned across all palettes.
 */
internal val OVERWORLD_COLORS =
    Palette(argb(0xFF6BA4F8), argb(0xFF8B5A2B), argb(0xFF6D4420), argb(0xFF4CAF50), argb(0xFF2E7D32), false,
            argb(0xFFC0602A), argb(0xFF6B2E12), argb(0xFF9E9E9E), argb(0xFFD6D6D6), argb(0xFF616161))
/**
 * The fourth and fifth slots are 0 here, as in CASTLE_COLORS and CRYSTAL_COLORS, where the outdoor
 * palettes pass greens. Read as ARGB, 0 has alpha 0.
 */
internal val UNDERGROUND_COLORS =
    Palette(argb(0xFF0D0D1A), argb(0xFF3A4A6B), argb(0xFF26324A), 0, 0, false, argb(0xFF3F6FB5),
            argb(0xFF1D3557), argb(0xFF5C7096), argb(0xFF8FA3C8), argb(0xFF2F3D5C))
/**
 * This matches OVERWORLD_COLORS in every slot except the first.
 */
internal val SKY_COLORS =
    Palette(argb(0xFF8EC5FF), argb(0xFF8B5A2B), argb(0xFF6D4420), argb(0xFF4CAF50), argb(0xFF2E7D32), false,
            argb(0xFFC0602A), argb(0xFF6B2E12), argb(0xFF9E9E9E), argb(0xFFD6D6D6), argb(0xFF616161))
/**
 * This is the only palette shown whose sixth argument is true.
 */
internal val CASTLE_COLORS =
    Palette(argb(0xFF161212), argb(0xFF6E6E6E), argb(0xFF424242), 0, 0, true, argb(0xFF7A7A7A), argb(0xFF3A3A3A),
            argb(0xFF7A7A7A), argb(0xFFA8A8A8), argb(0xFF3A3A3A))
/**
 * The second and fifth slots equal DUNE_DARK's value.
 */
internal val DESERT_COLORS =
    Palette(argb(0xFFF7C98B), argb(0xFFD9A55B), argb(0xFFB9853F), argb(0xFFF0D29A), argb(0xFFD9A55B), false,
            argb(0xFFC98B4A), argb(0xFF8A5A2B), argb(0xFFC2A27A), argb(0xFFE6CFA8), argb(0xFF8F7350))
internal val CRYSTAL_COLORS =
    Palette(argb(0xFF140A22), argb(0xFF4A3A6B), argb(0xFF31264A), 0, 0, false, argb(0xFF7B4FB5), argb(0xFF3B2160),
            argb(0xFF6A5A90), argb(0xFFA898CC), argb(0xFF3A2D5C))
/**
 * The fourth slot equals MOUNTAIN_SNOW's value.
 */
internal val SNOW_COLORS =
    Palette(argb(0xFFBFE3FF), argb(0xFF7A8BA3), argb(0xFF5A6B82), argb(0xFFF5F9FF), argb(0xFFCFDCEC), false,
            argb(0xFF8E7CC3), argb(0xFF4A3D73), argb(0xFFA0AEC0), argb(0xFFE0E7F0), argb(0xFF6B7A90))
/**
 * The alpha of 0x99 is 153/255, about 60% opacity, for all six bands.
 */
internal val RAINBOW = intArrayOf(argb(0x99FF5252), argb(0x99FFAB40), argb(0x99FFFF00), argb(0x9969F0AE),
                                argb(0x9940C4FF), argb(0x99B388FF))

private const val BIG_SCALE = 1.8f
private const val HERO_LINE = 0.55f
