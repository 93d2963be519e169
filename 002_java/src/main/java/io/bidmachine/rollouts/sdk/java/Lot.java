package io.bidmachine.rollouts.sdk.java;

import io.bidmachine.rollouts.model.BooleanValue;
import io.bidmachine.rollouts.model.FloatValue;
import io.bidmachine.rollouts.model.IntValue;
import io.bidmachine.rollouts.model.StringValue;
import io.bidmachine.rollouts.model.VariableValue;
import io.bidmachine.rollouts.sdk.JavaBridge$;
import io.bidmachine.rollouts.sdk.models.FeatureState;

/**
 * Java-facing wrapper around the Scala lot; every lookup goes through JavaBridge.
 */
public class Lot {
    private final io.bidmachine.rollouts.sdk.models.Lot lot;

    Lot(io.bidmachine.rollouts.sdk.models.Lot lot) {
        this.lot = lot;
    }

    /**
     * Returns the wrapped Scala-side lot.
     */
    public io.bidmachine.rollouts.sdk.models.Lot underlying() {
        return lot;
    }

    /// True when the feature has a state and that state is on.
    public boolean isOn(String featureName) {
        FeatureState fs = getFeatureState(featureName);
        return fs != null && fs.isOn();
    }

    /// Negation of `isOn`; also true when the feature has no state.
    public boolean isOff(String featureName) {
        return !isOn(featureName);
    }

    public FeatureState getFeatureState(String featureName) {
        return JavaBridge$.MODULE$.getState(lot, featureName);
    }

    public double getDouble(String feature, String name, double def) {
        switch (getVariableValue(feature, name)) {
            case FloatValue v: return v.flt();
            // An IntValue is widened to double, so an integer variable still satisfies a double
            // lookup.
            case IntValue v: return v.i();
            // The null case is listed so a missing variable returns def instead of throwing from
            // the switch.
            case null, default: return def;
        }
    }

    public long getLong(String feature, String name, long def) {
        switch (getVariableValue(feature, name)) {
            case IntValue v: return v.i();
            // A FloatValue is truncated toward zero by the cast, so 2.9 gives 2 and -2.9 gives -2.
            case FloatValue v: return (long) v.flt();
            case null, default: return def;
        }
    }

    public String getString(String feature, String name, String def) {
        switch (getVariableValue(feature, name)) {
            // No conversion happens here: numeric or boolean variables fall through to def.
            case StringValue v: return v.str();
            case null, default: return def;
        }
    }

    public boolean getBoolean(String feature, String name, boolean def) {
        switch (getVariableValue(feature, name)) {
            case BooleanValue v: return v.bool();
            case null, default: return def;
        }
    }

    /**
     * Returns the IDs of the variant combos this lot falls into.
     */
    public int[] variantComboIds() {
        return JavaBridge$.MODULE$.getVariantComboIds(lot);
    }

    // Returns `null` unless the feature's state is FeatureState.On. The get* accessors
    // translate `null` to their `def`.
    private VariableValue getVariableValue(String feature, String name) {
        FeatureState fs = getFeatureState(feature);
        // Only the On state carries variables; any other state, or null, yields null so callers
        // fall back to their default.
        return fs instanceof FeatureState.On on
            ? JavaBridge$.MODULE$.getVariable(on.variables(), name)
            : null;
    }
}
