package com.dravavo.http;

import com.dravavo.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs one HttpRequest on the calling thread and returns its status and body text. A failure to
 * connect gives responseCode -1 with the error text; an HTTP error status gives that status with
 * the error body.
 */
public class HttpTask {
    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    private final HttpRequest request;

    /**
     * @param proxy unused: every caller passes null, and the connection is direct.
     */
    public HttpTask(HttpRequest request, Proxy proxy) {
        this.request = request;
    }

    public AlxHttpResponse execute() {
        AlxHttpResponse response = new AlxHttpResponse();
        HttpURLConnection connection = null;
        try {
            connection = open(request);
            if (request.getMethod() == AlxHttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String body = request.getBody() == null ? "" : request.getBody();
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            response.responseCode = connection.getResponseCode();
            InputStream in = response.isOk() ? connection.getInputStream() : connection.getErrorStream();
            response.responseMsg = in == null ? null : readText(in);
        } catch (Exception e) {
            Logger.error("HttpTask", request.getUrl() + ": " + e.getMessage());
            response.responseCode = -1;
            response.responseMsg = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Opens the connection with the request's method and user agent set.
     */
    static HttpURLConnection open(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(request.getMethod().name());
        if (request.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", request.getUserAgent());
        }
        return connection;
    }

    private static String readText(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
