/*
 * Stand-in for the video cache library's HttpProxyCacheServer (not served here): a proxy on
 * 127.0.0.1 that fetches each original URL once into the context's cache folder and answers every
 * request for it from that file.
 */
package com.danikula.videocache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpProxyCacheServer {

    private final File cacheDir;
    private ServerSocket serverSocket;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public synchronized String getProxyUrl(String url) {
        try {
            if (serverSocket == null) {
                serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
                Thread acceptor = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acceptLoop();
                    }
                }, "HttpProxyCacheServer");
                acceptor.setDaemon(true);
                acceptor.start();
            }
            // Always returns a proxy URL, even for a video that is already cached, unlike the
            // library, whose getProxyUrl gives a file URI for a fully cached video.
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    /** Closes the proxy's socket, which ends its accepting thread. */
    public synchronized void shutdown() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        answer(socket);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String[] request = readLine(in).split(" ");
            while (!readLine(in).isEmpty()) {
                // The headers are read and not needed: every answer is the whole file.
            }
            OutputStream out = socket.getOutputStream();
            File file = request.length > 1 ? cached(request[1].substring(1)) : null;
            if (file == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
            } else {
                // Answers 200 with the whole file even to a Range request, unlike the library,
                // which serves the asked range as 206 Partial Content.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + file.length()
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                copy(new FileInputStream(file), out);
            }
            out.flush();
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /** The cache file of an encoded URL, fetched from the original first if missing; null if that fails. */
    private synchronized File cached(String encoded) {
        File file = new File(cacheDir, encoded);
        if (file.isFile()) {
            return file;
        }
        try {
            // Fetches the whole file before the first byte is answered, unlike the library, which
            // streams to the player while it caches.
            HttpURLConnection connection = (HttpURLConnection) new URL(URLDecoder.decode(encoded, "UTF-8")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            cacheDir.mkdirs();
            File part = new File(cacheDir, encoded + ".part");
            FileOutputStream out = new FileOutputStream(part);
            copy(connection.getInputStream(), out);
            out.close();
            return part.renameTo(file) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
