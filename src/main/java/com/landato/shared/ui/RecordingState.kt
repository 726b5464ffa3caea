/*
 * Three states for recording: idle, recording and recorded.
 */
package com.landato.shared.ui

enum class RecordingState {
    IDLE,
    RECORDING,
    RECORDED
}
