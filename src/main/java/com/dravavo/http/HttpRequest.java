/*
 * Carries the settings of one HTTP call from the code that builds it to HttpTask or
 * FileDownloadTask, which read them through the getters. A Builder collects the values and build()
 * copies them into final fields.
 */
package com.dravavo.http;

/**
 * What one HTTP request sends: its address, method, user agent, body (a JSON text for POST) and,
 * for FileDownloadTask, the folder the body is saved in. Made with Builder.
 */
public class HttpRequest {
    private final String url;
    private final AlxHttpMethod method;
    private final String userAgent;
    private final String downloadDir;
    private final String body;

    /**
     * Copies the builder's values at build time, so changing the builder afterwards does not alter
     * a request already built.
     */
    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.userAgent = builder.userAgent;
        this.downloadDir = builder.downloadDir;
        this.body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public AlxHttpMethod getMethod() {
        return method;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public String getBody() {
        return body;
    }

    public static class Builder {
        private final String url;
        /**
         * Defaults to GET, so only POST callers need setMethod; HttpTask writes a body only for
         * POST.
         */
        private AlxHttpMethod method = AlxHttpMethod.GET;
        private String userAgent;
        private String downloadDir;
        private String body;

        /**
         * The URL is the only value the builder requires.
         */
        public Builder(String url) {
            this.url = url;
        }

        public Builder setMethod(AlxHttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setDownloadDir(String downloadDir) {
            this.downloadDir = downloadDir;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * Each call returns a new request from the builder's current values, so one builder can
         * yield several requests.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
