/*
 * Error kinds passed to the app observer, such as signaling failure or missing camera or
 * microphone permission.
 */
package com.veltania.irtc;

public enum CKErrorType {
    ERR_INVALID_TOKEN,
    ERR_SIGNALING_FAILURED,
    ERR_SIGNALING_FAILURED_FIVE_TIMES,
    ERR_CAMERA_NOT_AUTHORIZED,
    ERR_CAMERA_CAPTURE,
    ERR_MICROPHONE_NOT_AUTHORIZED,
    ERR_AUDIO_SESSION
}
