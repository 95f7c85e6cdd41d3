package com.dravavo.http;

/**
 * Outcome of one request: the HTTP status (-1 when no answer came) and the body text, or the
 * error text when it failed.
 */
public class AlxHttpResponse {
    public int responseCode = -1;
    public String responseMsg;

    public boolean isOk() {
        return responseCode >= 200 && responseCode < 300;
    }
}
