package net.ralsania.config;

import java.util.Optional;
import java.util.OptionalDouble;

/**
 * LayeredConfigController-specific LayeredDoubleConfigElement implementation. Wins via
 * ORDER USER > GLOBAL > DEFAULT. LOCK forces the GLOBAL value as effective and
 * disables writes. set with value == GLOBAL strips the USER node.
 */
class LayeredDoubleConfigElement extends DoubleConfigElement {

    private final LayeredConfigController lc;

    LayeredDoubleConfigElement(LayeredConfigController aController, String aPath) {
        super(aController, aPath);
        lc = aController;
    }

    @Override
    protected boolean isLockedPolicy() {
        return lc.isLocked(getPath());
    }

    @Override
    protected Optional<Double> lockedValue() {
        Optional<Double> g = getGlobalValue();
        // When locked, the USER value is ignored: GLOBAL wins, else the default.
        return g.isPresent() ? g : defaultOpt();
    }

    @Override
    protected Optional<Double> getStored() {
        // ORDER USER > GLOBAL > DEFAULT
        OptionalDouble u = lc.getUserConfig().getDouble(getPath());
        if (u.isPresent()) {
            return Optional.of(u.getAsDouble());
        }
        OptionalDouble g = lc.getGlobalConfig().getDouble(getPath());
        if (g.isPresent()) {
            return Optional.of(g.getAsDouble());
        }
        return defaultOpt();
    }

    @Override
    public Optional<Double> getUserValue() {
        OptionalDouble v = lc.getUserConfig().getDouble(getPath());
        // Boxes the primitive optional so it fits the Optional<Double> contract.
        return v.isPresent() ? Optional.of(v.getAsDouble()) : Optional.empty();
    }

    @Override
    public Optional<Double> getGlobalValue() {
        OptionalDouble v = lc.getGlobalConfig().getDouble(getPath());
        return v.isPresent() ? Optional.of(v.getAsDouble()) : Optional.empty();
    }

    @Override
    protected ConfigSource storedSource() {
        // Unlike getStored, this reports LOCKED first when the path is locked.
        return LayeredSourceHelper.getSource(lc, getPath());
    }

    @Override
    public boolean isWritable() {
        // LOCK disables writes
        return overrideSource() == null && !lc.isLocked(getPath());
    }

    @Override
    public boolean isPresent() {
        // Present only when the USER layer holds a node for this path
        return lc.getUserConfig().getNode(getPath()) != null;
    }

    @Override
    public void set(Double aValue) {
        // Stripping compares with Double.equals, so 0.0 and -0.0 differ and NaN matches NaN; with
        // default 1.0, set(1.0) removes the USER node.
        LayeredSourceHelper.setWithStripping(this, lc, aValue);
    }

    private Optional<Double> defaultOpt() {
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
}
