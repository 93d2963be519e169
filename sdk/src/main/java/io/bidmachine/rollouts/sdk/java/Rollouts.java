package io.bidmachine.rollouts.sdk.java;

import io.bidmachine.rollouts.sdk.IndexAttr;
import io.bidmachine.rollouts.sdk.JavaBridge;
import io.bidmachine.rollouts.sdk.JavaBridge$;
import io.bidmachine.rollouts.sdk.models.Context;
import io.bidmachine.rollouts.sdk.models.Feature;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.FiniteDuration;

/**
 * Java facade for the Rollouts SDK.
 *
 * <p>Use {@link #create} to build an instance and call {@link #close()} when it
 * is no longer needed.
 *
 * <pre>{@code
 * try (var client = Rollouts.create("api-key", "https://api.example.com", "/data", "production", "my-app", 60)) {
 *     // Match single feature
 *     var result = client.matchFeature("featureId", "customer:123", Map.of("email", "user@example.com"));
 *
 *     // Match all features
 *     var all = client.matchAllFeatures("customer:123", Map.of("email", "user@example.com"));
 *
 *     // Match multiple features
 *     var some = client.matchFeatures(List.of("featureId1", "featureId2"), "customer:123", Map.of("email", "user@example.com"));
 * }
 * }</pre>
 *
 * @see JavaBridge
 */
public class Rollouts implements AutoCloseable {

    /**
     * This instance owns the bridge and releases it in close(). Each Rollouts holds exactly one
     * bridge.
     */
    private final JavaBridge bridge;

    /**
     * The constructor is private, so instances come only from the create factories.
     */
    private Rollouts(JavaBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Create a new Rollouts client.
     *
     * @param authToken  token sent as {@code Authorization: Basic <token>}
     * @param endpoint API base URL
     * @param apiPath  URL path in front of {@code /namespace/{ns}/environment/{env}}
     * @param environmentId environment id
     * @param namespaceId namespace id
     * @param updateIntervalSeconds seconds between two loads of the namespace view
     * @return Rollouts client instance
     */
    public static Rollouts create(String authToken, String endpoint, String apiPath, String environmentId, String namespaceId, int updateIntervalSeconds) {
        // The bridge is built before the wrapper exists, so any failure inside JavaBridge.create
        // propagates and no Rollouts instance is returned.
        return new Rollouts(JavaBridge.create(authToken, endpoint, apiPath, environmentId, namespaceId, updateIntervalSeconds));
    }

    /**
     * Creates a {@code Rollouts} instance.
     */
    public static Rollouts create(
            String authToken,
            String endpoint,
            String apiPath,
            String environmentId,
            String namespaceId,
            int updateIntervalSeconds,
            List<IndexAttr> indexAttrs
    ) {
        return new Rollouts(JavaBridge.create(authToken, endpoint, apiPath, environmentId, namespaceId, updateIntervalSeconds, indexAttrs));
    }

    /**
     * Creates a {@code Rollouts} instance with a custom timeout for each blocking call.
     */
    public static Rollouts create(
            String authToken,
            String endpoint,
            String apiPath,
            String environmentId,
            String namespaceId,
            int updateIntervalSeconds,
            Duration timeout,
            List<IndexAttr> indexAttrs
    ) {
        // The timeout is converted through nanoseconds so no precision is lost. For example,
        // Duration.ofSeconds(30) becomes a FiniteDuration of 30_000_000_000 NANOSECONDS. A null
        // timeout throws NullPointerException. toNanos throws ArithmeticException for durations
        // too long to fit in a long of nanoseconds, which is about 292 years.
        return new Rollouts(JavaBridge.create(authToken, endpoint, apiPath, environmentId, namespaceId, updateIntervalSeconds,
                FiniteDuration.apply(timeout.toNanos(), TimeUnit.NANOSECONDS), indexAttrs));
    }

    /**
     * Matches a user against all features and returns a {@link Lot}.
     *
     * @param userId     the user identifier
     * @param attributes user context attributes
     */
    public Lot matchAllFeatures(String userId, Map<String, Object> attributes) {
        // Every call builds a new Context from userId and attributes, and the same conversion is
        // exposed as makeContext.
        return new Lot(bridge.matchAllFeatures(JavaBridge$.MODULE$.makeContext(userId, attributes)));
    }

    /**
     * Matches a user against a single feature and returns a {@link Lot}.
     *
     * @param featureId  the identifier of the feature to evaluate
     * @param userId     the user identifier
     * @param attributes user context attributes
     */
    public Lot matchFeature(String featureId, String userId, Map<String, Object> attributes) {
        return new Lot(bridge.matchFeature(featureId, JavaBridge$.MODULE$.makeContext(userId, attributes)));
    }

    /**
     * Matches a user against the supplied list of features and returns a {@link Lot}.
     *
     * @param featureIds the feature IDs to evaluate
     * @param userId     the user identifier
     * @param attributes user context attributes
     */
    public Lot matchFeatures(List<String> featureIds, String userId, Map<String, Object> attributes) {
        return new Lot(bridge.matchFeatures(featureIds, JavaBridge$.MODULE$.makeContext(userId, attributes)));
    }

    /**
     * Matches a user against the features of a scope and returns a {@link Lot}.
     *
     * @param scope      the scope to evaluate
     * @param userId     the user identifier
     * @param attributes user context attributes
     */
    public Lot matchScope(String scope, String userId, Map<String, Object> attributes) {
        return new Lot(bridge.matchScope(scope, JavaBridge$.MODULE$.makeContext(userId, attributes)));
    }

    /**
     * Retrieves a feature definition by its identifier.
     */
    public Feature findById(String id) {
        return bridge.findById(id);
    }

    /**
     * Returns the features found for the given tags.
     *
     * @param tags the tags to search for
     */
    public List<Feature> findByTags(String... tags) {
        // Called with no arguments, tags is an empty array, not null.
        return bridge.findByTags(tags);
    }

    /** Closes the underlying bridge. */
    @Override
    public void close() {
        bridge.close();
    }

    /**
     * Helper for building a {@link Context} from a plain Java {@code Map<String, Object>}.
     */
    public static Context makeContext(String userId, Map<String, Object> attributes) {
        // Uses the same bridge conversion that the match methods apply internally.
        return JavaBridge$.MODULE$.makeContext(userId, attributes);
    }
}
