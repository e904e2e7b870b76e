/*
 * Holds one projected screen position in pixels.
 */
package com.cyvevel.oww.jumptojump.game

internal data class JumpScenePoint(
    val x: Float,
    val y: Float,
)
