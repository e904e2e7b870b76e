/*
 * An immutable platform with its centre, half-size, shape flag and sequence index.
 */
package com.cyvevel.oww.jumptojump.game

data class JumpPlatform(
    val x: Float,
    val y: Float,
    val radius: Float,
    val round: Boolean,
    val index: Int,
)
