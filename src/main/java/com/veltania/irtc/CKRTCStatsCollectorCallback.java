/*
 * Takes each WebRTC stats report and, for remote-inbound-rtp entries carrying a round-trip time,
 * adds that time to a history kept separately for audio and for video, then logs a value computed
 * from the whole history. The histories are fields, so they persist across every report delivered
 * to the same instance.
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
     * Grows by one entry per matching stats entry per report and is only ever added to, so the
     * logged value covers everything seen since this object was created.
     */
    private List<Double> inRoundTripTimeAudio = new ArrayList<>();
    private List<Double> inRoundTripTimeVideo = new ArrayList<>();

    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        Map<String, RTCStats> stats = rtcStatsReport.getStatsMap();
        for (RTCStats rtcStats : stats.values()) {
            String mediaType = (String) rtcStats.getMembers().get("mediaType");

            if(rtcStats.getType().contentEquals("outbound-rtp")&&mediaType.contentEquals("audio")){
            }
            if(rtcStats.getType().contentEquals("outbound-rtp")&&mediaType.contentEquals("video")){
            }

            // Remote-inbound entries are told apart by "kind", not by the "mediaType" member read
            // for outbound entries. One with no round-trip time measured yet is skipped.
            if(rtcStats.getType().contentEquals("remote-inbound-rtp")&&((String)rtcStats.getMembers().get("kind")).contentEquals("audio")&&rtcStats.getMembers().get("roundTripTime")!=null){
                // The member is cast to Double as delivered in the stats map.
                Double roundTripTime = (Double)rtcStats.getMembers().get("roundTripTime");
                inRoundTripTimeAudio.add(roundTripTime);
                // Each stored time is halved before summing, so the logged figure is half the
                // mean: times 0.10 and 0.20 give 0.05 + 0.10 = 0.15, divided by 2 entries = 0.075.
                // The sum is kept as a float.
                float sum=0;
                for (double i : inRoundTripTimeAudio){
                    sum+=i/2f;
                }
                Log.d("inbound-audio-avg", String.valueOf(sum / inRoundTripTimeAudio.size()));
            }

            // Same calculation as the audio branch, using its own video history and log tag.
            if(rtcStats.getType().contentEquals("remote-inbound-rtp")&&((String)rtcStats.getMembers().get("kind")).contentEquals("video")&&rtcStats.getMembers().get("roundTripTime")!=null){
                Double roundTripTime = (Double)rtcStats.getMembers().get("roundTripTime");
                inRoundTripTimeVideo.add(roundTripTime);
                float sum=0;
                for (double i : inRoundTripTimeVideo){
                    sum+=i/2f;
                }
                Log.d("inbound-video-avg", String.valueOf(sum / inRoundTripTimeVideo.size()));
            }

            if(rtcStats.getType().contentEquals("remote-outbound-rtp")){
            }
        }
    }
}
