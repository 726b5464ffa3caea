/*
 * Four recording states; the enum itself enforces no order or transitions between them.
 */
package com.landato.coach.voice

enum class RecordingState {
    IDLE, RECORDING, RECORDED, SENDING
}
