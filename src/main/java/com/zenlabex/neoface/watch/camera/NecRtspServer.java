/*
 * Handles a small subset of RTSP over TCP: a listener thread accepts sockets and starts one
 * ClientThread each, all kept in the shared clients list under its own lock so onDestroy can close
 * them. Each ClientThread reads requests line by line, builds the reply in answer, and lazily
 * creates one Session that DESCRIBE and SETUP share and that PLAY, PAUSE and TEARDOWN act on.
 * Media goes out through the streaming library's Session to the client ports named in SETUP; this
 * class only carries the control exchange. If binding fails nothing listens, but onDestroy still
 * posts the stop callback.
 */
package com.zenlabex.neoface.watch.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenlabex.neoface.watch.util.network.HttpUtil;

import net.majorkernelpanic.streaming.Session;
import net.majorkernelpanic.streaming.SessionBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTSP server of CameraActivity on HttpUtil.getCameraServerPort, on all interfaces. onCreate starts
 * it; each client gets its own session, built by SessionBuilder from the settings CameraActivity
 * gave it. onDestroy stops it and then calls the stop listener on the main thread.
 */
public class NecRtspServer {

    /**
     * Called on the main thread after onDestroy, whether or not the server was listening.
     */
    public interface OnServerStopListener {
        void serverStopped();
    }

    final private static String TAG = "NecRtspServer";
    /**
     * Path appended to the request URI in the RTP-Info header of PLAY replies.
     */
    final private static String TRACK = "trackID=0";
    /**
     * Takes the two client ports from a Transport header: client_port=5000-5001 gives 5000 and
     * 5001.
     */
    final private static Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)-(\\d+)");

    private final Context context;
    /**
     * Guarded by synchronizing on the list itself: the accept thread adds, each client thread
     * removes itself, and onDestroy closes and clears.
     */
    private final List<ClientThread> clients = new ArrayList<ClientThread>();
    private OnServerStopListener stopListener;
    /**
     * Stays null when binding failed, so onDestroy then skips closing it.
     */
    private ServerSocket serverSocket;

    public NecRtspServer(Context context) {
        this.context = context;
    }

    public void setStopListener(OnServerStopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void onCreate() {
        final ServerSocket socket;
        try {
            socket = new ServerSocket(Integer.parseInt(HttpUtil.getCameraServerPort(context)));
        } catch (IOException e) {
            // A port that is in use or not allowed ends here; the error is logged and no accept
            // thread starts.
            Log.e(TAG, "Cannot listen for RTSP clients", e);
            return;
        }
        serverSocket = socket;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends when onDestroy closes the socket.
                while (true) {
                    ClientThread client;
                    try {
                        client = new ClientThread(socket.accept());
                    } catch (IOException e) {
                        break;
                    }
                    synchronized (clients) {
                        clients.add(client);
                    }
                    // Started only after it is in the list, so its finally block runs after the
                    // add and finds itself to remove.
                    client.start();
                }
                Log.d(TAG, "RTSP server stopped");
            }
        }, TAG).start();
    }

    public void onDestroy() {
        if (serverSocket != null) {
            try {
                // Closing makes the blocked accept throw, which ends the accept thread.
                serverSocket.close();
            } catch (IOException ignore) {
            }
        }
        synchronized (clients) {
            // ClientThread.close closes each socket, ending its blocked readLine with an
            // IOException; the threads' own finally blocks wait on this lock, so their removals
            // cannot disturb this iteration.
            for (ClientThread client : clients) {
                client.close();
            }
            clients.clear();
        }

        // Posted to the main looper so the listener runs on the main thread whatever thread calls
        // onDestroy; stopListener is read when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stopListener != null) {
                    stopListener.serverStopped();
                }
            }
        });
    }

    private class ClientThread extends Thread {

        private final Socket socket;
        /**
         * Volatile because close may run on the onDestroy thread while this thread sets it; null
         * until DESCRIBE or SETUP and again after TEARDOWN.
         */
        private volatile Session session;

        ClientThread(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                // One byte a char, so Content-Length counts chars.
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                OutputStream output = socket.getOutputStream();
                String requestLine;
                // Serves requests until the client ends the stream; blank lines between requests
                // are skipped.
                while ((requestLine = reader.readLine()) != null) {
                    if (requestLine.isEmpty()) {
                        continue;
                    }
                    Map<String, String> headers = new HashMap<String, String>();
                    String line;
                    // Names are lower-cased with Locale.US so lookups such as cseq ignore case;
                    // lines without a colon are dropped and a repeated name keeps its last value.
                    while ((line = reader.readLine()) != null && !line.isEmpty()) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                        }
                    }
                    // A request body (e.g. of SET_PARAMETER) is skipped.
                    String contentLength = headers.get("content-length");
                    // Reads Content-Length chars one at a time; at end of stream read returns -1
                    // and the loop just counts down.
                    for (int i = contentLength == null ? 0 : Integer.parseInt(contentLength); i > 0; i--) {
                        reader.read();
                    }
                    Log.d(TAG, requestLine);
                    // Each request gets exactly one reply, written and flushed before the next
                    // request is read.
                    output.write(answer(requestLine, headers).getBytes("ISO-8859-1"));
                    output.flush();
                }
            } catch (IOException e) {
                Log.d(TAG, "RTSP client left: " + e.getMessage());
            } finally {
                // Also runs when the stream ends normally, so the socket is closed and the session
                // stopped in every case.
                close();
                synchronized (clients) {
                    clients.remove(this);
                }
            }
        }

        private String answer(String requestLine, Map<String, String> headers) {
            String[] request = requestLine.split(" ");
            String cseq = headers.get("cseq");
            // A request line needs method, URI and version separated by single spaces, plus a CSeq
            // header; otherwise the 400 reply carries no CSeq.
            if (request.length != 3 || !request[2].startsWith("RTSP/") || cseq == null) {
                return reply("400 Bad Request", null, "", "");
            }
            String method = request[0];
            String uri = request[1];

            if (method.equals("OPTIONS")) {
                return reply("200 OK", cseq, "Public: DESCRIBE, SETUP, TEARDOWN, PLAY, PAUSE\r\n", "");
            } else if (method.equals("DESCRIBE")) {
                // Content-Base is the request URI plus a slash; the SDP comes from the shared
                // session, built here if needed.
                return reply("200 OK", cseq, "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n",
                        buildSession().getSessionDescription());
            } else if (method.equals("SETUP")) {
                String transport = headers.get("transport");
                if (transport == null) {
                    return reply("400 Bad Request", cseq, "", "");
                }
                // Reuses the session DESCRIBE built, if any, so both replies describe the same
                // session.
                Session session = buildSession();
                Matcher clientPort = CLIENT_PORT.matcher(transport);
                // Without client_port no destination ports are set here.
                if (clientPort.find()) {
                    session.setDestinationPorts(Integer.parseInt(clientPort.group(1)), Integer.parseInt(clientPort.group(2)));
                }
                int[] serverPorts = session.getLocalPorts();
                // Echoes the client's Transport and adds the two local ports and the SSRC as 8
                // upper-case hex digits, e.g. 305419896 gives 12345678.
                return reply("200 OK", cseq, "Transport: " + transport
                        + ";server_port=" + serverPorts[0] + "-" + serverPorts[1]
                        + ";ssrc=" + String.format("%08X", session.getSSRC()) + "\r\n"
                        + "Session: " + session.getId() + "\r\n", "");
            } else if (method.equals("PLAY") || method.equals("PAUSE") || method.equals("TEARDOWN")) {
                // The volatile field is read once into a local for the check and all uses below.
                Session session = this.session;
                if (session == null) {
                    // With no prior DESCRIBE or SETUP there is no session, so these methods get
                    // 455.
                    return reply("455 Method Not Valid in This State", cseq, "", "");
                }
                String extra = "Session: " + session.getId() + "\r\n";
                if (method.equals("PLAY")) {
                    session.start();
                    // URI /live gives /live/trackID=0, and /live/ gives the same without a doubled
                    // slash.
                    String trackUrl = uri.endsWith("/") ? uri + TRACK : uri + "/" + TRACK;
                    extra += "Range: npt=0.000-\r\nRTP-Info: url=" + trackUrl + ";seq=0\r\n";
                } else {
                    // PAUSE stops the session but keeps it, so a later PLAY starts it again;
                    // TEARDOWN also drops it so the next DESCRIBE or SETUP builds a new one.
                    session.stop();
                    if (method.equals("TEARDOWN")) {
                        this.session = null;
                    }
                }
                return reply("200 OK", cseq, extra, "");
            }
            // Any other method, such as GET_PARAMETER, gets 501.
            return reply("501 Not Implemented", cseq, "", "");
        }

        private Session buildSession() {
            if (session == null) {
                // Built from the SessionBuilder singleton's current settings; origin is this end's
                // socket address and destination the client's address.
                Session built = SessionBuilder.getInstance().build();
                built.setOrigin(socket.getLocalAddress().getHostAddress());
                built.setDestination(socket.getInetAddress().getHostAddress());
                session = built;
            }
            return session;
        }

        private String reply(String status, String cseq, String headers, String body) {
            // Content-Length counts chars, which equals bytes because run encodes the reply as
            // ISO-8859-1.
            return "RTSP/1.0 " + status + "\r\n"
                    + (cseq == null ? "" : "CSeq: " + cseq + "\r\n")
                    + headers
                    + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n")
                    + "\r\n"
                    + body;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
            // The session is stopped but the field is kept.
            Session session = this.session;
            if (session != null) {
                session.stop();
            }
        }
    }
}
