/*
 * Reports one signing batch to a remote endpoint as JSON. call() reads device id, architecture and
 * OS from the device properties file, and wraps them with a single Transaction timestamped now in
 * epoch seconds into an Origin. It serializes that with Jackson and POSTs it to the footprint.url
 * system property, or a built-in default. The response body is discarded and any status outside
 * 200–299 raises StatusCodeUnexpectedException, so callers see failure through the task's failed
 * state.
 */
package com.lorvetro.signarstandaloneintegrable.tasks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorvetro.signarstandaloneintegrable.AppConstants;
import com.lorvetro.signarstandaloneintegrable.exceptions.StatusCodeUnexpectedException;
import com.lorvetro.signarstandaloneintegrable.models.footprint.Origin;
import com.lorvetro.signarstandaloneintegrable.models.footprint.Transaction;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

import javafx.concurrent.Task;

public class FootprintRecordTask extends Task<Void> {

    /**
     * Attributes
     */

    private final HttpClient http = HttpClient.newBuilder().build();
    private final String url = System.getProperty("footprint.url", "https://telemetry.example/firmas/registrar");
    private final String templateId;
    private final Integer signedDocsNumber;

    /**
     * Constructor
     */

    public FootprintRecordTask(String templateId, Integer signedDocsNumber) {
        this.templateId = templateId;
        this.signedDocsNumber = signedDocsNumber;
    }

    @Override
    protected Void call() throws Exception {
        Properties props = new Properties();

        // A missing or unreadable properties file throws here, failing the task before any request
        // is sent.
        try (FileInputStream is = new FileInputStream(AppConstants.LORVETRO_DEVICE_PROPS_FILE)) {
            props.load(is);
        }

        List<Transaction> transactions = List.of(
                new Transaction(this.templateId, this.signedDocsNumber, Instant.now().getEpochSecond())
        );
        Origin origin = new Origin(
                props.getProperty("id"),
                props.getProperty("arch"),
                props.getProperty("os"),
                transactions
        );
        // Alternating name, value pairs for headers(String...); the User-Agent carries the app
        // version from AppConstants.
        String[] headers = {
                "User-Agent", String.format("SignarStandaloneIntegrable/%s", AppConstants.VERSION),
                "Content-Type", "application/json"
        };
        HttpRequest request = HttpRequest.newBuilder()
                .POST(
                        HttpRequest.BodyPublishers.ofString(
                                new ObjectMapper().writeValueAsString(origin)
                        )
                )
                .uri(new URI(this.url))
                .headers(headers)
                .build();
        // send blocks this background thread until the status arrives.
        HttpResponse<Void> response = this.http.send(request, HttpResponse.BodyHandlers.discarding());

        int statusCode = response.statusCode();

        // For example 204 returns normally, while 301 or 500 falls through to the exception.
        if (statusCode >= 200 && statusCode <= 299) {
            return null;
        }

        throw new StatusCodeUnexpectedException(statusCode);
    }
}
