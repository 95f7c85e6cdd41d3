package com.dravavo.http;

import com.dravavo.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;

/**
 * Downloads one GET body into the request's download folder under the given file name. The body
 * goes to a temporary file in the same folder that is renamed at the end, so a failed or
 * cancelled download leaves no file at the final path. On success responseMsg is the file's path.
 */
public class FileDownloadTask {
    private final HttpRequest request;
    private String fileName;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /**
     * @param proxy unused: every caller passes null, and the connection is direct.
     */
    public FileDownloadTask(HttpRequest request, Proxy proxy) {
        this.request = request;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public AlxHttpResponse execute() {
        AlxHttpResponse response = new AlxHttpResponse();
        File target = new File(request.getDownloadDir() + fileName);
        File temp = null;
        try {
            connection = HttpTask.open(request);
            checkCancelled();
            response.responseCode = connection.getResponseCode();
            if (!response.isOk()) {
                response.responseMsg = "HTTP " + response.responseCode;
                return response;
            }
            temp = File.createTempFile(fileName + ".part", null, target.getParentFile());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    checkCancelled();
                    out.write(buffer, 0, n);
                }
            }
            checkCancelled();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot write " + target.getPath());
            }
            response.responseMsg = target.getPath();
        } catch (Exception e) {
            Logger.error("FileDownloadTask", request.getUrl() + ": " + e.getMessage());
            response.responseCode = -1;
            response.responseMsg = cancelled ? "cancelled" : e.getMessage();
        } finally {
            if (temp != null) {
                temp.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Stops a running execute() from another thread; execute then returns a not-ok response.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void checkCancelled() throws IOException {
        if (cancelled) {
            throw new IOException("cancelled");
        }
    }
}
