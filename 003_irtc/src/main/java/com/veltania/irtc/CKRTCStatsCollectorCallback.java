/*
 * Logs the WebRTC stats reports it receives and keeps a running average of half the round-trip
 * time for each media kind. Each delivery walks every stats entry. It logs outbound and remote RTP
 * entries and appends any remote-inbound round-trip time to a per-kind list that lasts across
 * deliveries.
 */
package com.veltania.irtc;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class CKRTCStatsCollectorCallback implements RTCStatsCollectorCallback {
    /**
     * Every round-trip time seen since construction is kept. The lists only grow, so each average
     * covers the whole session.
     */
    private List<Double> inRoundTripTimeAudio = new ArrayList<>();
    private List<Double> inRoundTripTimeVideo = new ArrayList<>();
    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {


        Log.d("RTCStatsReport", rtcStatsReport.toString());
        Map<String, RTCStats> stats = rtcStatsReport.getStatsMap();
        for (RTCStats rtcStats : stats.values()) {
            String mediaType = (String) rtcStats.getMembers().get("mediaType");
            if(rtcStats.getType().contentEquals("outbound-rtp") && mediaType.contentEquals("audio")) {
                Log.d("outbound-rtp", rtcStats.toString());
            }

            if(rtcStats.getType().contentEquals("outbound-rtp") && mediaType.contentEquals("video")) {
                Log.d("outbound-rtp", rtcStats.toString());
            }

            if(rtcStats.getType().contentEquals("remote-inbound-rtp") && ((String) rtcStats.getMembers().get("kind")).contentEquals("audio")) {
                Log.d("remote-inbound-rtp", rtcStats.toString());
                Double roundTripTime = (Double) rtcStats.getMembers().get("roundTripTime");
                // An entry with no round-trip time measured yet adds nothing to the list.
                if (roundTripTime != null) {
                    inRoundTripTimeAudio.add(roundTripTime);
                }

                // Averages half of each round-trip time as a one-way estimate: 0.10 and 0.30 give
                // (0.05 + 0.15) / 2 = 0.10. With nothing stored yet, 0 / 0 logs NaN.
                float sum = 0;
                for (double i : inRoundTripTimeAudio) {
                    sum += (i / 2);
                }
                Log.d("inbound-audio-avg", String.valueOf(sum / inRoundTripTimeAudio.size()));
            }

            if(rtcStats.getType().contentEquals("remote-inbound-rtp") && ((String) rtcStats.getMembers().get("kind")).contentEquals("video")) {
                Log.d("remote-inbound-rtp", rtcStats.toString());
                Double roundTripTime = (Double) rtcStats.getMembers().get("roundTripTime");
                if (roundTripTime != null) {
                    inRoundTripTimeVideo.add(roundTripTime);
                }
                float sum = 0;
                for (double i : inRoundTripTimeVideo) {
                    sum += (i / 2);
                }
                Log.d("inbound-video-avg", String.valueOf(sum / inRoundTripTimeVideo.size()));
            }

            if(rtcStats.getType().contentEquals("remote-outbound-rtp")) {
                Log.d("remote-outbound-rtp", rtcStats.toString());
            }
        }
    }
}
