/*
 * Gives every SdpObserver callback a default that only writes a debug line under one tag.
 * Subclasses override just the create or set steps they act on, and failures they leave alone
 * still reach the log.
 */
package com.veltania.irtc;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver that only logs; callers override the steps they act on.
 */
public class CKSdpObserver implements SdpObserver {
    private static final String TAG = "CKSdpObserver";

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(TAG, "onCreateSuccess: " + sessionDescription.type);
    }

    @Override
    public void onSetSuccess() {
        Log.d(TAG, "onSetSuccess: ");
    }

    @Override
    public void onCreateFailure(String s) {
        Log.d(TAG, "onCreateFailure: " + s);
    }

    @Override
    public void onSetFailure(String s) {
        Log.d(TAG, "onSetFailure: " + s);
    }
}
