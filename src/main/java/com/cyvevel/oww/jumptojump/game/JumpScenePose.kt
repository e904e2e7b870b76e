/*
 * point applies worldBounds' isometric projection, recenters on the bounds, scales by unit and
 * offsets to the play-area center.
 */
package com.cyvevel.oww.jumptojump.game

internal data class JumpScenePose(
    val unit: Float,
    val centerX: Float,
    val centerY: Float,
    val screenX: Float,
    val screenY: Float,
) {
    fun point(x: Float, y: Float): JumpScenePoint = JumpScenePoint(
        x = screenX + ((x - y) * 0.820f - centerX) * unit,
        y = screenY + ((-(x + y) * 0.430f - centerY) * unit),
    )
}
