// Stand-in of the camera-streaming library for this project: a video size, frame rate and bit rate,
// and the camera's closest supported size and highest preview frame-rate range.
package net.majorkernelpanic.streaming.video;

import android.hardware.Camera;

import java.util.List;

public class VideoQuality {

    public final int width;
    public final int height;
    public final int framerate;
    public final int bitrate;

    public VideoQuality(int width, int height, int framerate, int bitrate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.bitrate = bitrate;
    }

    /**
     * The supported preview size nearest to the asked one (least width plus height difference,
     * the first on a tie), with the asked frame rate and bit rate.
     */
    public static VideoQuality determineClosestSupportedResolution(Camera.Parameters parameters, VideoQuality quality) {
        Camera.Size closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int distance = Math.abs(size.width - quality.width) + Math.abs(size.height - quality.height);
            if (distance < closestDistance) {
                closest = size;
                closestDistance = distance;
            }
        }
        return new VideoQuality(closest.width, closest.height, quality.framerate, quality.bitrate);
    }

    /**
     * The supported preview fps range with the highest maximum (then the highest minimum), in
     * frames per 1000 seconds: {min, max}.
     */
    public static int[] determineMaximumSupportedFramerate(Camera.Parameters parameters) {
        int[] maximum = {0, 0};
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        for (int[] range : ranges) {
            if (range[1] > maximum[1] || (range[1] == maximum[1] && range[0] > maximum[0])) {
                maximum = range;
            }
        }
        return maximum;
    }
}
