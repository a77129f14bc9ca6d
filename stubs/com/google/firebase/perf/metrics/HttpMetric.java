// Stand-in for Firebase Performance Monitoring's HttpMetric: a request's response code and duration
// are written to the app's log when it stops.
package com.google.firebase.perf.metrics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpMetric {
    private static final Logger logger = LoggerFactory.getLogger(HttpMetric.class);
    private final String url;
    private final String httpMethod;
    private long startNanos;
    private int responseCode;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void stop() {
        logger.debug("{} {} -> {} in {} ms", httpMethod, url, responseCode, (System.nanoTime() - startNanos) / 1000000);
    }
}
