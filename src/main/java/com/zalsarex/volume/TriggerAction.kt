/*
 * What an accepted chord does to the recording, as chosen by QuietDecision.
 */
package com.zalsarex.volume

enum class TriggerAction {
    START,
    STOP
}
