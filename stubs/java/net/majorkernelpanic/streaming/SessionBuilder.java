// Stand-in of the camera-streaming library for this project: holds the settings of the streaming
// session (camera, preview, encoders, video quality) and builds sessions from them.
package net.majorkernelpanic.streaming;

import android.content.Context;
import android.hardware.Camera;

import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

public class SessionBuilder {

    public static final int VIDEO_NONE = 0;
    public static final int VIDEO_H264 = 1;
    public static final int AUDIO_NONE = 0;

    private static final SessionBuilder INSTANCE = new SessionBuilder();

    private Context context;
    private SurfaceView surfaceView;
    private Camera suggestedCamera;
    private int camera;
    private int previewOrientation;
    private int videoEncoder = VIDEO_NONE;
    private int audioEncoder = AUDIO_NONE;
    private VideoQuality videoQuality;

    public static SessionBuilder getInstance() {
        return INSTANCE;
    }

    public synchronized SessionBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public synchronized SessionBuilder setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    public synchronized SessionBuilder setSuggestedCamera(Camera suggestedCamera) {
        this.suggestedCamera = suggestedCamera;
        return this;
    }

    public synchronized SessionBuilder setCamera(int camera) {
        this.camera = camera;
        return this;
    }

    public synchronized SessionBuilder setPreviewOrientation(int previewOrientation) {
        this.previewOrientation = previewOrientation;
        return this;
    }

    public synchronized SessionBuilder setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
        return this;
    }

    public synchronized SessionBuilder setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
        return this;
    }

    public synchronized SessionBuilder setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
        return this;
    }

    /**
     * The session gets only the video encoder and video quality. The context, surface view,
     * cameras, preview orientation and audio encoder set on this builder are not used. The
     * library's builder makes the session's audio and video streams from those settings.
     */
    public synchronized Session build() {
        return new Session(videoEncoder, videoQuality);
    }
}
