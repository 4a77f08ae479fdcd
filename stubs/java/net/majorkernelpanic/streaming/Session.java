// Stand-in of the camera-streaming library for this project: a streaming session and its session
// description (SDP). Encoding and sending the video is the device's work: start and stop do nothing.
package net.majorkernelpanic.streaming;

import net.majorkernelpanic.streaming.video.VideoQuality;

import java.util.Random;

public class Session {

    private static final Random RANDOM = new Random();

    private final int videoEncoder;
    private final VideoQuality videoQuality;
    private final int id = RANDOM.nextInt(Integer.MAX_VALUE);
    private final int ssrc = RANDOM.nextInt();
    private final int[] localPorts;
    private int[] destinationPorts = {5006, 5007};
    private String origin = "127.0.0.1";
    private String destination = "127.0.0.1";

    Session(int videoEncoder, VideoQuality videoQuality) {
        this.videoEncoder = videoEncoder;
        this.videoQuality = videoQuality;
        int port = 2 * (20000 + RANDOM.nextInt(10000));
        localPorts = new int[]{port, port + 1};
    }

    public int getId() {
        return id;
    }

    public int getSSRC() {
        return ssrc;
    }

    /** The RTP and RTCP ports the video is sent from. */
    public int[] getLocalPorts() {
        return localPorts;
    }

    public void setDestinationPorts(int rtpPort, int rtcpPort) {
        destinationPorts = new int[]{rtpPort, rtcpPort};
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getSessionDescription() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(id).append(' ').append(id).append(" IN ").append(addressType(origin)).append(origin).append("\r\n");
        sdp.append("s=Camera\r\n");
        sdp.append("c=IN ").append(addressType(destination)).append(destination).append("\r\n");
        sdp.append("t=0 0\r\n");
        if (videoEncoder == SessionBuilder.VIDEO_H264) {
            sdp.append("m=video ").append(destinationPorts[0]).append(" RTP/AVP 96\r\n");
            sdp.append("a=rtpmap:96 H264/90000\r\n");
            // The fmtp line here carries only the packetization mode; the library's H.264 stream
            // also writes its profile-level-id and sprop-parameter-sets into it.
            sdp.append("a=fmtp:96 packetization-mode=1\r\n");
            sdp.append("a=framesize:96 ").append(videoQuality.width).append('-').append(videoQuality.height).append("\r\n");
            sdp.append("a=framerate:").append(videoQuality.framerate).append("\r\n");
            sdp.append("a=control:trackID=0\r\n");
        }
        return sdp.toString();
    }

    private static String addressType(String address) {
        return address.indexOf(':') < 0 ? "IP4 " : "IP6 ";
    }

    /**
     * This stub sends nothing, unlike the library's session, which starts its streams here.
     */
    public void start() {
    }

    public void stop() {
    }
}
