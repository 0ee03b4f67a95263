/*
 * Declares callbacks for when a recording starts, stops or is too short.
 */
package io.github.fensano.chat_sdk.internal.ui.custom

internal interface RecordingListener {
    fun onRecordStarted()
    fun onRecordTooShort()
    fun onRecordStopped()
}
