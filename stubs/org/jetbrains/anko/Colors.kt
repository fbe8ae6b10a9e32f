// Stand-in for the one Anko helper the screens use (Anko is not served): Int.withAlpha.
package org.jetbrains.anko

/**
 * Replaces the colour's alpha channel with [alpha] (0..255), keeping its red, green and blue.
 */
fun Int.withAlpha(alpha: Int): Int = (this and 0x00FFFFFF) or (alpha shl 24)
