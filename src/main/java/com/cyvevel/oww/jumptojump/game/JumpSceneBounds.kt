/*
 * Holds four edge coordinates of a rectangular area.
 */
package com.cyvevel.oww.jumptojump.game

data class JumpSceneBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
