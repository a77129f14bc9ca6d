// Stand-in for Firebase Performance Monitoring (a reporting service): see HttpMetric.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;

public final class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }
}
