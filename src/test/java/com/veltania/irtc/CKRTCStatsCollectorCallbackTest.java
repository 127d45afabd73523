/*
 * Feeds CKRTCStatsCollectorCallback hand-made remote-inbound-rtp stats and reads the running
 * averages it logs under one tag per media kind.
 */
package com.veltania.irtc;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

@RunWith(RobolectricTestRunner.class)
public class CKRTCStatsCollectorCallbackTest {

    /**
     * Builds a report holding a single remote-inbound-rtp stat whose id ends in the kind, with
     * only kind and roundTripTime, in seconds, as members.
     */
    private static RTCStatsReport remoteInbound(String kind, double roundTripTime) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", kind);
        members.put("roundTripTime", roundTripTime);
        return new RTCStatsReport(0, Collections.singletonMap("RTCRemoteInboundRtp_" + kind,
                new RTCStats(0, "remote-inbound-rtp", "RTCRemoteInboundRtp_" + kind, members)));
    }

    @Test
    public void logsTheAverageOfHalfTheRoundTripTimesPerKind() {
        CKRTCStatsCollectorCallback callback = new CKRTCStatsCollectorCallback();
        callback.onStatsDelivered(remoteInbound("audio", 0.2));
        callback.onStatsDelivered(remoteInbound("audio", 0.1));
        callback.onStatsDelivered(remoteInbound("video", 0.4));

        List<ShadowLog.LogItem> audio = ShadowLog.getLogsForTag("inbound-audio-avg");
        assertEquals(2, audio.size());
        // The halves for audio are 0.1 and 0.05, which average to 0.075. Video is averaged
        // separately, so its first average is 0.4 / 2 = 0.2.
        assertEquals(0.075, Double.parseDouble(audio.get(1).msg), 1e-6);
        assertEquals(0.2, Double.parseDouble(ShadowLog.getLogsForTag("inbound-video-avg").get(0).msg), 1e-6);
    }

    @Test
    public void aReportWithoutARoundTripTimeIsSkipped() {
        CKRTCStatsCollectorCallback callback = new CKRTCStatsCollectorCallback();
        Map<String, Object> members = new HashMap<>();
        members.put("kind", "audio");
        callback.onStatsDelivered(new RTCStatsReport(0, Collections.singletonMap("r",
                new RTCStats(0, "remote-inbound-rtp", "r", members))));
        callback.onStatsDelivered(remoteInbound("audio", 0.2));

        List<ShadowLog.LogItem> audio = ShadowLog.getLogsForTag("inbound-audio-avg");
        // The stat without roundTripTime adds nothing, so the only half counted is 0.2 / 2 = 0.1.
        assertEquals(0.1, Double.parseDouble(audio.get(audio.size() - 1).msg), 1e-6);
    }
}
