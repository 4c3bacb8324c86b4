/*
 * The two volume keys; other gives each key's partner for chord matching.
 */
package com.zalsarex.volume

enum class Key {
    UP,
    DOWN;

    val other: Key get() = if (this == UP) DOWN else UP
}
