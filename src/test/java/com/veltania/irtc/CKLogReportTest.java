/*
 * Checks what CKLogReport sends to the stub log server. Each message there is a JSON array of
 * event name, peer connection id, payload and send time in milliseconds. received() parses every
 * message and keeps the ones for a single id, polling until enough have arrived. The tests cover
 * queued and in-order sending, and the delta form of the new and legacy stats.
 */
package com.veltania.irtc;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.veltania.irtc.stubs.StubServers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RTCStats;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
public class CKLogReportTest {
    private StubServers servers;

    @Before
    public void setUp() throws Exception {
        servers = CallRig.servers();
    }

    /** What reached the log server from this peer connection id, once there are count of them. */
    private List<JsonArray> received(String peerConnectionId, int count) throws InterruptedException {
        // Cleared and refilled on every poll, so the list returned is the last full pass and may
        // hold more than count.
        List<JsonArray> messages = new ArrayList<>();
        CallRig.await(() -> {
            messages.clear();
            // The lock on logMessages is held for the whole loop so that messages added meanwhile
            // do not disturb the iteration.
            synchronized (servers.logMessages) {
                for (String message : servers.logMessages) {
                    JsonArray array = JsonParser.parseString(message).getAsJsonArray();
                    if (array.get(1).getAsString().equals(peerConnectionId)) {
                        messages.add(array);
                    }
                }
            }
            return messages.size() >= count;
        });
        return messages;
    }

    @Test
    public void queuesUntilOpenThenSendsInOrderAndDropsNullPayloads() throws Exception {
        long before = System.currentTimeMillis();
        CKLogReport report = new CKLogReport("PC_queue");
        report.send("first", "one");
        // A null payload is dropped, so only two messages are expected before the third send.
        report.send("dropped", null);
        report.send("second", Collections.singletonMap("n", 2));
        // The first two sends happen right after construction; waiting for them before the third
        // send covers sending both before and after the report's connection is up.
        List<JsonArray> messages = received("PC_queue", 2);
        report.send("third", "three");
        messages = received("PC_queue", 3);
        report.close();

        assertEquals(3, messages.size());
        assertEquals("[\"first\",\"PC_queue\",\"one\"]", withoutTime(messages.get(0)));
        assertEquals("[\"second\",\"PC_queue\",{\"n\":2}]", withoutTime(messages.get(1)));
        assertEquals("third", messages.get(2).get(0).getAsString());
        // Element 3 is the send time, which must fall between the test's start and now.
        long sentAt = messages.get(0).get(3).getAsLong();
        assertEquals(true, sentAt >= before && sentAt <= System.currentTimeMillis());
    }

    /**
     * Works on a copy, so removing index 3 leaves the received array intact; what remains is the
     * name, id and payload.
     */
    private static String withoutTime(JsonArray message) {
        JsonArray copy = message.deepCopy();
        copy.remove(3);
        return copy.toString();
    }

    @Test
    public void statsReportFlattensMembersOntoEachStatThenSendsOnlyChangedOnes() throws Exception {
        CKLogReport report = new CKLogReport("PC_stats");
        Map<String, Object> members = new HashMap<>();
        members.put("kind", "audio");
        members.put("packetsSent", 7);
        report.statsReport(Collections.singletonMap("RTCOutboundRTP_a",
                new RTCStats(1_000_000L, "outbound-rtp", "RTCOutboundRTP_a", members)));
        // The same map is changed and reused, so the second stat differs from the first only in
        // packetsSent.
        members.put("packetsSent", 8);
        report.statsReport(Collections.singletonMap("RTCOutboundRTP_a",
                new RTCStats(2_000_000L, "outbound-rtp", "RTCOutboundRTP_a", members)));
        List<JsonArray> messages = received("PC_stats", 2);
        report.close();

        // The first report carries every member; the second carries only packetsSent (7 to 8),
        // leaving out the unchanged kind and any timestamp.
        assertEquals("{\"RTCOutboundRTP_a\":{\"kind\":\"audio\",\"packetsSent\":7}}", messages.get(0).get(2).toString());
        assertEquals("{\"RTCOutboundRTP_a\":{\"packetsSent\":8}}", messages.get(1).get(2).toString());
    }

    @Test
    public void statsListReportSendsOnlyChangedValues() throws Exception {
        CKLogReport legacy = new CKLogReport("PC_legacy");
        legacy.statsListReport(new StatsReport[]{new StatsReport("s", "ssrc", 1,
                new StatsReport.Value[]{new StatsReport.Value("googTrackId", "ARDAMSa0"), new StatsReport.Value("bytesSent", "10")})});
        legacy.statsListReport(new StatsReport[]{new StatsReport("s", "ssrc", 2,
                new StatsReport.Value[]{new StatsReport.Value("googTrackId", "ARDAMSa0"), new StatsReport.Value("bytesSent", "20")})});
        // In the legacy form, id, type and timestamp (as a double) are kept, while googTrackId,
        // which is the same in both reports, is left out of the second.
        assertEquals("{\"s\":{\"id\":\"s\",\"type\":\"ssrc\",\"timestamp\":2.0,\"bytesSent\":\"20\"}}",
                received("PC_legacy", 2).get(1).get(2).toString());
        legacy.close();
    }
}
