/*
 * Six screen names as plain constants, with no data or behaviour of their own.
 */
package com.cyvevel.oww.jumptojump.nativeui

enum class NativeScreen {
    HOME,
    GAME,
    DIFFICULTY,
    ANSWER,
    HISTORY,
    PRIVACY,
}
