// Stand-in for WebRTC's DataChannel (org.webrtc): no transport, so nothing is sent or received.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public void registerObserver(Observer observer) {
    }

    /**
     * Always false, and observers are dropped; an open WebRTC channel sends and reports.
     */
    public boolean send(Buffer buffer) {
        return false;
    }

    public void dispose() {
    }
}
