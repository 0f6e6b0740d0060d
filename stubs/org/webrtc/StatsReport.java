// Stand-in for WebRTC's legacy StatsReport (org.webrtc).
package org.webrtc;

public class StatsReport {
    public static class Value {
        public String name;
        public String value;
    }

    public String id;
    public Value[] values;
}
