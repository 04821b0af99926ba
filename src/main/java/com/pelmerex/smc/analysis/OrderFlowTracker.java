package com.pelmerex.smc.analysis;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Licence client. It posts the key to the licence server named by the system property
 * {@code smc.license.url}; HTTP 200 accepts the key, any other answer refuses it with the body as
 * the reason. There is no built-in key and no offline acceptance.
 */
public class OrderFlowTracker {

    public interface Listener {
        /** lastOkMs is the current time when ok, else the value passed to validate. */
        void onResult(boolean ok, String message, long lastOkMs, String key);
    }

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final Listener listener;

    public OrderFlowTracker(Listener listener) {
        this.listener = listener;
    }

    /** Asks the server on a background thread and answers through the listener. */
    public void validate(String key, long lastOkMs) {
        Thread check = new Thread(() -> ask(key, lastOkMs), "SMC license check");
        check.setDaemon(true);
        check.start();
    }

    private void ask(String key, long lastOkMs) {
        String url = System.getProperty("smc.license.url", "").trim();
        if (url.isEmpty()) {
            listener.onResult(false, "No license server configured (smc.license.url)", lastOkMs, key);
            return;
        }
        HttpResponse<String> answer;
        try {
            answer = HttpClient.newBuilder().connectTimeout(TIMEOUT).build().send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                            .POST(HttpRequest.BodyPublishers.ofString(key)).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            listener.onResult(false, "License server unreachable: " + e, lastOkMs, key);
            return;
        }
        boolean ok = answer.statusCode() == 200;
        String message = answer.body().isBlank() ? "License server answered HTTP " + answer.statusCode()
                : answer.body().trim();
        listener.onResult(ok, message, ok ? System.currentTimeMillis() : lastOkMs, key);
    }
}
