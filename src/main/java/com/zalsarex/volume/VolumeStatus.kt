package com.zalsarex.volume

/** The app's status line; [working] tells whether things are in their normal state. */
data class VolumeStatus(val text: String, val working: Boolean)
