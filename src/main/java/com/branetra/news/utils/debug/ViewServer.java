/*
 * A single-client loop runs on a daemon thread. get() creates one server per process and starts
 * its thread. Activities register and unregister their decor views with addWindow and
 * removeWindow. Each connection sends one request line, gets its answer and is closed. The window
 * map is shared between the UI thread and the server thread, so every access goes through its
 * lock.
 */
package com.branetra.news.utils.debug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewDebug;

import com.branetra.news.utils.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debugging aid: in a debuggable build it lets the view hierarchy tools inspect the registered
 * activities' windows over a local socket (port 4939: LIST, GET_FOCUS, PROTOCOL, SERVER and the
 * view commands such as DUMP). In a release build {@link #get(Context)} returns a server that
 * does nothing.
 */
public class ViewServer implements Runnable {

    private static final String TAG = "ViewServer";
    private static final int PORT = 4939;

    /**
     * Created on the first get() and kept for the life of the process, so the debuggable check
     * runs only once.
     */
    private static ViewServer sServer;

    /**
     * Maps each decor view to "title/class name". Insertion order fixes the order of the LIST
     * answer, and re-adding a registered view keeps its place.
     */
    private final Map<View, String> mWindows = new LinkedHashMap<View, String>();
    private View mFocused;
    private ServerSocket mSocket;

    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (debuggable) {
                sServer = new ViewServer();
                Thread thread = new Thread(sServer, TAG);
                thread.setDaemon(true);
                thread.start();
            } else {
                sServer = new NoopViewServer();
            }
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        synchronized (mWindows) {
            mWindows.put(root, activity.getTitle() + "/" + activity.getClass().getName());
            // The most recently added window becomes the focused one.
            mFocused = root;
        }
    }

    public void removeWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        synchronized (mWindows) {
            mWindows.remove(root);
            // Focus does not move to another registered window, so GET_FOCUS then writes no line.
            if (mFocused == root) mFocused = null;
        }
    }

    @Override
    public void run() {
        try {
            // Bound to the loopback address only, with a backlog of 10.
            mSocket = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
            while (!Thread.currentThread().isInterrupted()) {
                // Clients are served one at a time; a second one waits in the backlog until the
                // first is closed. Any exception, whether from binding, accepting or handling,
                // ends the loop and is logged once.
                Socket client = mSocket.accept();
                try {
                    handle(client);
                } finally {
                    client.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "view server stopped", e);
        }
    }

    private void handle(Socket client) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
        String request = in.readLine();
        if (request == null) return;
        String command = request, parameters = "";
        // Split at the first space: "DUMP 1a2b3c -1" gives command "DUMP" and parameters "1a2b3c
        // -1". A line without a space is all command.
        int space = request.indexOf(' ');
        if (space != -1) {
            command = request.substring(0, space);
            parameters = request.substring(space + 1);
        }
        OutputStream out = client.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 8 * 1024);
        if ("PROTOCOL".equalsIgnoreCase(command) || "SERVER".equalsIgnoreCase(command)) {
            writer.write("4\n");
        } else if ("LIST".equalsIgnoreCase(command)) {
            synchronized (mWindows) {
                for (Map.Entry<View, String> e : mWindows.entrySet()) {
                    writer.write(Integer.toHexString(System.identityHashCode(e.getKey())) + " " + e.getValue() + "\n");
                }
            }
            writer.write("DONE.\n");
        } else if ("GET_FOCUS".equalsIgnoreCase(command)) {
            synchronized (mWindows) {
                if (mFocused != null) {
                    writer.write(Integer.toHexString(System.identityHashCode(mFocused)) + " " + mWindows.get(mFocused) + "\n");
                }
            }
        } else {
            // "<window hash> <view parameters>": handed to ViewDebug as the platform's server does
            int split = parameters.indexOf(' ');
            // Continuing the example, hash "1a2b3c" is matched against the windows' identity
            // hashes and "-1" goes on to ViewDebug.
            String hash = split == -1 ? parameters : parameters.substring(0, split);
            View window = findWindow(hash);
            if (window != null) {
                // Flushed first because dispatchCommand writes straight to the raw stream, past
                // this writer's buffer.
                writer.flush();
                Method dispatch = ViewDebug.class.getDeclaredMethod("dispatchCommand", View.class, String.class, String.class, OutputStream.class);
                dispatch.setAccessible(true);
                dispatch.invoke(null, window, command, split == -1 ? "" : parameters.substring(split + 1), out);
            } else {
                writer.write("FAILED\n");
            }
        }
        writer.flush();
    }

    private View findWindow(String hash) {
        synchronized (mWindows) {
            for (View window : mWindows.keySet()) {
                // Compares identity hashes in the same hex form that LIST printed. A hash taken
                // from LIST therefore finds the same view while it stays registered.
                if (Integer.toHexString(System.identityHashCode(window)).equals(hash)) return window;
            }
        }
        return null;
    }

    /** The release build's server. */
    private static class NoopViewServer extends ViewServer {
        @Override
        public void addWindow(Activity activity) {
        }

        @Override
        public void removeWindow(Activity activity) {
        }

        @Override
        public void run() {
        }
    }
}
