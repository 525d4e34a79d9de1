package com.evravan.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class DebugUtils {

    /**
     * Debug aid: keeps the windows of the activities that register with it and answers, on a
     * local socket, "LIST" with each window's hash and title and "GET_FOCUS" with the focused one.
     */
    public static class ViewServer implements Runnable {
        private static final String TAG = "ViewServer";
        private static final int VIEW_SERVER_PORT = 4939;

        private static ViewServer sServer;

        private final Map<View, String> mWindows = new LinkedHashMap<View, String>();
        private View mFocusedWindow;

        public static synchronized ViewServer get(Context context) {
            if (sServer == null) {
                sServer = new ViewServer();
                new Thread(sServer, TAG).start();
            }
            return sServer;
        }

        public synchronized void addWindow(Activity activity) {
            mWindows.put(activity.getWindow().getDecorView(), activity.getTitle().toString());
        }

        public synchronized void removeWindow(Activity activity) {
            View window = activity.getWindow().getDecorView();
            mWindows.remove(window);
            if (mFocusedWindow == window) {
                mFocusedWindow = null;
            }
        }

        public synchronized void setFocusedWindow(Activity activity) {
            mFocusedWindow = activity.getWindow().getDecorView();
        }

        @Override
        public void run() {
            try {
                ServerSocket server = new ServerSocket(VIEW_SERVER_PORT, 10, InetAddress.getByName("127.0.0.1"));
                while (true) {
                    Socket client = server.accept();
                    try {
                        String command = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                        PrintWriter out = new PrintWriter(client.getOutputStream());
                        synchronized (this) {
                            if ("LIST".equalsIgnoreCase(command)) {
                                for (Map.Entry<View, String> window : mWindows.entrySet()) {
                                    out.println(Integer.toHexString(System.identityHashCode(window.getKey())) + " " + window.getValue());
                                }
                            } else if ("GET_FOCUS".equalsIgnoreCase(command) && mFocusedWindow != null) {
                                out.println(Integer.toHexString(System.identityHashCode(mFocusedWindow)) + " " + mWindows.get(mFocusedWindow));
                            }
                        }
                        out.println("DONE.");
                        out.flush();
                    } finally {
                        client.close();
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "View server stopped", e);
            }
        }
    }
}
