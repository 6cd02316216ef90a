/*
 * Resolves one double setting by reading a USER layer, then a GLOBAL layer, then the element's
 * default, all through the LayeredConfigController kept at construction. A lock on the path swaps
 * in lockedValue and blocks writes. Writes go through LayeredSourceHelper.setWithStripping.
 */
package net.ralsania.config;

import java.util.Optional;
import java.util.OptionalDouble;

/**
 * LayeredConfigController-specific LayeredDoubleConfigElement implementation. Wins via
 * ORDER USER > GLOBAL > DEFAULT. LOCK forces the GLOBAL value as effective and
 * disables writes. set with value == GLOBAL strips the USER node.
 */
class LayeredDoubleConfigElement extends DoubleConfigElement {

    /**
     * The same object passed to super, kept with its layered type so that layer and lock queries
     * need no cast.
     */
    private final LayeredConfigController layeredController;

    LayeredDoubleConfigElement(LayeredConfigController aController, String aPath) {
        super(aController, aPath);
        layeredController = aController;
    }

    @Override
    protected boolean isLockedPolicy() {
        return layeredController.isLocked(getPath());
    }

    @Override
    protected Optional<Double> lockedValue() {
        // With GLOBAL empty, a locked path falls back to the default and never to a USER value.
        Optional<Double> g = getGlobalValue();
        return g.isPresent() ? g : defaultOpt();
    }

    @Override
    protected Optional<Double> getStored() {
        // ORDER USER > GLOBAL > DEFAULT
        OptionalDouble u = layeredController.getUserConfig().getDouble(getPath());
        if (u.isPresent()) {
            return Optional.of(u.getAsDouble());
        }
        // Reached only when USER yields no double; for example, USER unset, GLOBAL 2.5 and default
        // 1.0 give 2.5.
        OptionalDouble g = layeredController.getGlobalConfig().getDouble(getPath());
        if (g.isPresent()) {
            return Optional.of(g.getAsDouble());
        }
        return defaultOpt();
    }

    @Override
    public Optional<Double> getUserValue() {
        OptionalDouble v = layeredController.getUserConfig().getDouble(getPath());
        return v.isPresent() ? Optional.of(v.getAsDouble()) : Optional.empty();
    }

    @Override
    public Optional<Double> getGlobalValue() {
        OptionalDouble v = layeredController.getGlobalConfig().getDouble(getPath());
        return v.isPresent() ? Optional.of(v.getAsDouble()) : Optional.empty();
    }

    @Override
    protected ConfigSource storedSource() {
        return LayeredSourceHelper.getSource(layeredController, getPath());
    }

    @Override
    public boolean isWritable() {
        // LOCK disables writes
        return overrideSource() == null && !layeredController.isLocked(getPath());
    }

    @Override
    public boolean isPresent() {
        // Present only when the USER layer holds a node for this path
        return layeredController.getUserConfig().getNode(getPath()) != null;
    }

    @Override
    public void set(Double aValue) {
        // With GLOBAL 2.5, set(2.5) removes the USER node so reads fall through to GLOBAL, while
        // set(3.0) stores 3.0 in USER.
        LayeredSourceHelper.setWithStripping(this, layeredController, aValue);
    }

    private Optional<Double> defaultOpt() {
        // A null default gives empty, so with no layer values the result stays empty.
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
}
