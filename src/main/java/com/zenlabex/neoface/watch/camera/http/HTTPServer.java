package com.zenlabex.neoface.watch.camera.http;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the camera as an MJPEG stream (multipart/x-mixed-replace) to every client that sends a
 * GET, one thread per client. The socket is bound in the constructor; run() accepts until stop().
 */
public class HTTPServer implements Runnable {
    private static final String TAG = "HTTPServer";
    private static final String BOUNDARY = "cameraframe";
    private static final long FRAME_DELAY = 100;

    private final ServerSocket serverSocket;
    private final HttpServerHelper helper;
    private volatile boolean stopped = false;
    private volatile boolean terminated = false;

    public interface HttpServerHelper {
        byte[] getStandByImage();

        byte[] getFinalImage();

        boolean isReady();

        /**
         * The latest frame as JPEG, or null when there is none yet.
         */
        byte[] getByteArray();
    }

    public HTTPServer(Context context, int port, HttpServerHelper helper) throws IOException {
        this.helper = helper;
        serverSocket = new ServerSocket(port);
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            }
        } catch (IOException e) {
            // stop() closes the socket, which ends accept() with this exception.
            if (!stopped) {
                Log.e(TAG, e.getMessage(), e);
            }
        } finally {
            terminated = true;
        }
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Sends the stand-by image until the helper is ready and has a frame, then the latest frame
     * every FRAME_DELAY ms; after stop() the final image ends the stream.
     */
    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            String header = requestLine;
            while (header != null && header.length() > 0) {
                header = reader.readLine();
            }
            if (requestLine == null || !requestLine.startsWith("GET ")) {
                return;
            }

            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\n"
                    + "Content-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n"
                    + "\r\n").getBytes("ISO-8859-1"));
            byte[] standBy = helper.getStandByImage();
            while (!stopped) {
                byte[] frame = helper.isReady() ? helper.getByteArray() : null;
                writePart(out, frame != null ? frame : standBy);
                try {
                    Thread.sleep(FRAME_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
            writePart(out, helper.getFinalImage());
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("ISO-8859-1"));
            out.flush();
        } catch (IOException e) {
            // The client went away.
            Log.d(TAG, "Client closed: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void writePart(OutputStream out, byte[] jpeg) throws IOException {
        if (jpeg == null) {
            return;
        }
        out.write(("--" + BOUNDARY + "\r\n"
                + "Content-Type: image/jpeg\r\n"
                + "Content-Length: " + jpeg.length + "\r\n"
                + "\r\n").getBytes("ISO-8859-1"));
        out.write(jpeg);
        out.write("\r\n".getBytes("ISO-8859-1"));
        out.flush();
    }
}
