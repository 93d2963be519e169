package io.bidmachine.rollouts.sdk.java;

import io.bidmachine.rollouts.model.BooleanValue;
import io.bidmachine.rollouts.model.FloatValue;
import io.bidmachine.rollouts.model.IntValue;
import io.bidmachine.rollouts.model.StringValue;
import io.bidmachine.rollouts.model.VariableValue;
import io.bidmachine.rollouts.sdk.JavaBridge$;
import io.bidmachine.rollouts.sdk.models.FeatureState;

import java.util.List;

/**
 * Represents the result of matching a user against rollout features.
 * Returned by {@link Rollouts#matchAllFeatures}, {@link Rollouts#matchFeature},
 * {@link Rollouts#matchFeatures}, and {@link Rollouts#matchScope}.
 *
 * <p>Use this object to inspect per-feature states and read feature variable values.
 */
public class Lot {

    /**
     * Wrapped Scala lot. The constructor is package-private, so Lot instances come from the
     * Rollouts match methods.
     */
    private final io.bidmachine.rollouts.sdk.models.Lot lot;

    Lot(io.bidmachine.rollouts.sdk.models.Lot lot) {
        this.lot = lot;
    }

    /**
     * Access the underlying {@link io.bidmachine.rollouts.sdk.models.Lot} object.
     */
    public io.bidmachine.rollouts.sdk.models.Lot underlying() {
        return lot;
    }

    /**
     * Whether the state of {@code featureId} is on.
     */
    public boolean isOn(String featureId) {
        FeatureState featureState = getFeatureState(featureId);
        // A missing state (null) counts as not on, so an unknown feature id reads as off instead
        // of throwing.
        return featureState != null && featureState.isOn();
    }

    /**
     * Whether the state of {@code featureId} is not on.
     */
    public boolean isOff(String featureId) {
        // Exact negation of isOn, so a feature with no state in this lot reports true here.
        return !isOn(featureId);
    }

    /**
     * Returns the {@link FeatureState} for {@code featureId}, or {@code null} if the
     * feature has no state in this lot.
     */
    public FeatureState getFeatureState(String featureId) {
        // MODULE$ is the singleton instance of the Scala JavaBridge object, and every lookup in
        // this class goes through it.
        return JavaBridge$.MODULE$.getState(lot, featureId);
    }

    /**
     * Returns the {@code double} value of variable {@code name} for {@code featureId}.
     * Accepts both float and integer variable types. Returns {@code defaultValue} if the
     * feature is off, the variable is missing, or the type does not match.
     */
    public double getDouble(String featureId, String name, double defaultValue) {
        // Each of these switches needs case null, because getVariableValue returns null when the
        // feature is not On. A pattern switch on a null selector would otherwise throw
        // NullPointerException.
        return switch (getVariableValue(featureId, name)) {
            case FloatValue v -> v.flt();
            // Integer variables are accepted and widened to double.
            case IntValue v -> v.i();
            case null, default -> defaultValue;
        };
    }

    /**
     * Returns the {@code long} value of variable {@code name} for {@code featureId}.
     * Float values are truncated ({@code (long)} cast). Returns {@code defaultValue}
     * if the feature is off, the variable is missing, or the type does not match.
     */
    public long getLong(String featureId, String name, long defaultValue) {
        return switch (getVariableValue(featureId, name)) {
            case IntValue v -> v.i();
            // The cast narrows toward zero, so 2.9 becomes 2 and -2.9 becomes -2. NaN becomes 0,
            // and values beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
            case FloatValue v -> (long) v.flt();
            case null, default -> defaultValue;
        };
    }

    /**
     * Returns the {@code String} value of variable {@code name} for {@code featureId}.
     * Returns {@code defaultValue} if the feature is off, the variable is missing, or the
     * type does not match.
     */
    public String getString(String featureId, String name, String defaultValue) {
        return switch (getVariableValue(featureId, name)) {
            case StringValue v -> v.str();
            case null, default -> defaultValue;
        };
    }

    /**
     * Returns the {@code boolean} value of variable {@code name} for {@code featureId}.
     * Returns {@code defaultValue} if the feature is off, the variable is missing, or the
     * type does not match.
     */
    public boolean getBoolean(String featureId, String name, boolean defaultValue) {
        return switch (getVariableValue(featureId, name)) {
            case BooleanValue v -> v.bool();
            case null, default -> defaultValue;
        };
    }

    /**
     * Returns the list of {@code String} values of variable {@code name} for {@code featureId},
     * or {@code defaultValue} if the feature is off or no such list is available.
     */
    public List<String> getStringList(String featureId, String name, List<String> defaultValue) {
        // Only an On state carries variables. A null list from the bridge falls back to
        // defaultValue, the same as a feature that is not On. defaultValue is returned as given
        // and may be null.
        if (getFeatureState(featureId) instanceof FeatureState.On on) {
            List<String> result = JavaBridge$.MODULE$.getStringList(on.variables(), name);
            return result != null ? result : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the list of {@code Long} values of variable {@code name} for {@code featureId},
     * or {@code defaultValue} if the feature is off or no such list is available.
     */
    public List<Long> getLongList(String featureId, String name, List<Long> defaultValue) {
        if (getFeatureState(featureId) instanceof FeatureState.On on) {
            List<Long> result = JavaBridge$.MODULE$.getLongList(on.variables(), name);
            return result != null ? result : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the list of {@code Double} values of variable {@code name} for {@code featureId},
     * or {@code defaultValue} if the feature is off or no such list is available.
     */
    public List<Double> getDoubleList(String featureId, String name, List<Double> defaultValue) {
        if (getFeatureState(featureId) instanceof FeatureState.On on) {
            List<Double> result = JavaBridge$.MODULE$.getDoubleList(on.variables(), name);
            return result != null ? result : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the list of {@code Boolean} values of variable {@code name} for {@code featureId},
     * or {@code defaultValue} if the feature is off or no such list is available.
     */
    public List<Boolean> getBooleanList(String featureId, String name, List<Boolean> defaultValue) {
        if (getFeatureState(featureId) instanceof FeatureState.On on) {
            List<Boolean> result = JavaBridge$.MODULE$.getBooleanList(on.variables(), name);
            return result != null ? result : defaultValue;
        }
        return defaultValue;
    }

    /**
     * Returns the exposure ids for this lot.
     */
    public long[] exposureIds() {
        return JavaBridge$.MODULE$.getExposureIds(lot);
    }

    /**
     * Returns the IDs of the variant combos this lot falls into.
     */
    public int[] variantComboIds() {
        return JavaBridge$.MODULE$.getVariantComboIds(lot);
    }

    // Returns null unless the feature's state is On; otherwise the variable as resolved by the bridge.
    private VariableValue getVariableValue(String featureId, String name) {
        if (getFeatureState(featureId) instanceof FeatureState.On on) {
            return JavaBridge$.MODULE$.getVariable(on.variables(), name);
        }
        return null;
    }
}
