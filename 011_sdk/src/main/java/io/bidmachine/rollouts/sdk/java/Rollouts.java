package io.bidmachine.rollouts.sdk.java;

import io.bidmachine.rollouts.sdk.JavaBridge;
import io.bidmachine.rollouts.sdk.JavaBridge$;
import io.bidmachine.rollouts.sdk.models.Context;
import io.bidmachine.rollouts.sdk.models.Feature;

import java.util.List;
import java.util.Map;

/**
 * Rollouts SDK - Convenience entry point for Java users.
 *
 * <p>This class is a thin wrapper around the Scala {@link JavaBridge}.
 *
 * <pre>{@code
 * try (var client = Rollouts.create("api-key", "https://api.example.com", "/data", "my-app", "1.0", 2000)) {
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

    private final JavaBridge bridge;

    /**
     * Private so that every instance goes through create, which builds and owns the bridge; close
     * releases that bridge.
     */
    private Rollouts(JavaBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Create a new Rollouts client.
     *
     * @param apiKey  API key for authentication
     * @param baseUrl API base URL
     * @param cacheDir  Directory for caching data
     * @param appName Application name
     * @param appVersion Application version
     * @param requestTimeoutMs Request timeout in milliseconds
     * @return Rollouts client instance
     */
    public static Rollouts create(String apiKey, String baseUrl, String cacheDir, String appName, String appVersion, int requestTimeoutMs) {
        // The bridge is built before the wrapper exists, so any failure inside JavaBridge.create
        // propagates and no Rollouts instance is returned.
        return new Rollouts(JavaBridge.create(apiKey, baseUrl, cacheDir, appName, appVersion, requestTimeoutMs));
    }

    // --- matchAllFeatures ---

    /**
     * Match context against all features.
     *
     * @param id Context ID
     * @param attrs Context attributes
     * @return Lot with matched features
     */
    public Lot matchAllFeatures(String id, Map<String, Object> attrs) {
        // JavaBridge$.MODULE$ is the singleton instance of the Scala companion object, so
        // makeContext is reached from Java through it rather than as a static call on JavaBridge.
        return new Lot(bridge.matchAllFeatures(JavaBridge$.MODULE$.makeContext(id, attrs)));
    }

    // --- matchFeature ---

    /**
     * Match context against a specific feature by ID.
     *
     * @param featureId The feature ID to match
     * @param contextId Context ID
     * @param attrs Context attributes
     * @return Lot with the matched feature
     */
    public Lot matchFeature(String featureId, String contextId, Map<String, Object> attrs) {
        return new Lot(bridge.matchFeature(featureId, JavaBridge$.MODULE$.makeContext(contextId, attrs)));
    }

    // --- matchFeatures ---

    /**
     * Match context against specific features by IDs (List).
     *
     * @param featureIds List of feature IDs to match
     * @param context Context ID
     * @param attrs Context attributes
     * @return Lot with matched features
     */
    public Lot matchFeatures(List<String> featureIds, String context, Map<String, Object> attrs) {
        // The list is handed to the bridge unchanged; its order and any duplicate IDs are not
        // altered here.
        return new Lot(bridge.matchFeatures(featureIds, JavaBridge$.MODULE$.makeContext(context, attrs)));
    }

    // --- matchScope ---

    /**
     * Match context against a specific scope by ID.
     *
     * @param scopeId The scope ID to match
     * @param contextId Context ID
     * @param attrs Context attributes
     * @return Lot with features from the matched scope
     */
    public Lot matchScope(String scopeId, String contextId, Map<String, Object> attrs) {
        return new Lot(bridge.matchScope(scopeId, JavaBridge$.MODULE$.makeContext(contextId, attrs)));
    }

    // --- findById ---

    /**
     * Find feature by ID.
     *
     * @param id Feature ID
     * @return Feature state
     */
    public Feature findById(String id) {
        return bridge.findById(id);
    }

    // --- findByTags ---

    /**
     * Find features by tags.
     *
     * @param tags Tags to match
     * @return List of matching features
     */
    public List<Feature> findByTags(String... tags) {
        // The varargs array is passed as is, so calling with no tags hands the bridge an empty
        // array.
        return bridge.findByTags(tags);
    }

    @Override
    public void close() {
        // Closing delegates to the bridge; this wrapper holds no other state, so a closed client
        // has no usable bridge for the match and find calls.
        bridge.close();
    }

    // --- Static helpers ---

    /**
     * Create a context from Map<String, Object>.
     *
     * @param id Context ID
     * @param attrs Context attributes
     * @return Context instance
     */
    public static Context makeContext(String id, Map<String, Object> attrs) {
        // Uses the same companion-object conversion as the match methods, so a Context built here
        // matches what those methods build from the same id and attrs.
        return JavaBridge$.MODULE$.makeContext(id, attrs);
    }
}
