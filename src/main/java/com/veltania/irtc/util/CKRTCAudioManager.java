/*
 * Switches the device to call audio and back again. start() saves the current mode and
 * speakerphone flag, sets MODE_IN_COMMUNICATION, picks a device, turns the speakerphone on only
 * when that device is SPEAKER_PHONE, and reports the choice to the listener; stop() restores the
 * saved pair. setDefaultAudioDevice and selectAudioDevice only store a choice, which takes effect
 * at the next start().
 */
package com.veltania.irtc.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio through android.media.AudioManager: communication mode, and the speakerphone
 * on or off by the selected device.
 */
public class CKRTCAudioManager {
    private static final String TAG = "CKRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioDevice defaultAudioDevice = AudioDevice.SPEAKER_PHONE;
    private AudioDevice userSelectedAudioDevice;
    private AudioManagerEvents audioManagerEvents;
    /**
     * Stays MODE_INVALID until start() records the real mode.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;

    public static CKRTCAudioManager create(Context context) {
        return new CKRTCAudioManager(context);
    }

    private CKRTCAudioManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        defaultAudioDevice = defaultDevice;
    }

    public void selectAudioDevice(AudioDevice device) {
        userSelectedAudioDevice = device;
    }

    /**
     * The listener must not be null, because updateAudioDeviceState calls it at the end of start.
     */
    public void start(AudioManagerEvents audioManagerEvents) {
        this.audioManagerEvents = audioManagerEvents;
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        updateAudioDeviceState();
    }

    /**
     * Gives back the audio mode and speakerphone state that start() found.
     */
    public void stop() {
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
    }

    /**
     * The selected device where it is available, else the default one.
     */
    private void updateAudioDeviceState() {
        // EnumSet.of returns a mutable set, so EARPIECE can be added to it; the speaker is always
        // offered.
        Set<AudioDevice> availableDevices = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        // Only a phone has an earpiece.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            availableDevices.add(AudioDevice.EARPIECE);
        }
        // For example, a user choice of EARPIECE on a device without telephony is not in the set,
        // so the default is used (SPEAKER_PHONE unless changed). A null choice also falls back,
        // since EnumSet.contains(null) is false.
        AudioDevice selectedDevice = availableDevices.contains(userSelectedAudioDevice)
                ? userSelectedAudioDevice : defaultAudioDevice;
        audioManager.setSpeakerphoneOn(selectedDevice == AudioDevice.SPEAKER_PHONE);
        Log.d(TAG, "selected: " + selectedDevice + ", available: " + availableDevices);
        audioManagerEvents.onAudioDeviceChanged(selectedDevice, availableDevices);
    }
}
