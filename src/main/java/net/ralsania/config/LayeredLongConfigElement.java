/*
 * Resolves one long setting with USER winning over GLOBAL and GLOBAL over the element default,
 * reading both layers from the LayeredConfigController kept at construction. A lock on the path
 * makes lockedValue, which is GLOBAL or the default, the effective value and disables writes. set
 * delegates to LayeredSourceHelper, which stores in USER or strips the USER node.
 */
package net.ralsania.config;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * LayeredConfigController-specific LayeredLongConfigElement implementation. Wins via
 * ORDER USER > GLOBAL > DEFAULT. LOCK forces the GLOBAL value as effective and
 * disables writes. set with value == GLOBAL strips the USER node.
 */
class LayeredLongConfigElement extends LongConfigElement {

    private final LayeredConfigController layeredController;

    LayeredLongConfigElement(LayeredConfigController aController, String aPath) {
        super(aController, aPath);
        layeredController = aController;
    }

    @Override
    protected boolean isLockedPolicy() {
        // Asked of the controller on each call, so locking takes effect without rebuilding the
        // element.
        return layeredController.isLocked(getPath());
    }

    @Override
    protected Optional<Long> lockedValue() {
        Optional<Long> g = getGlobalValue();
        return g.isPresent() ? g : defaultOpt();
    }

    @Override
    protected Optional<Long> getStored() {
        // ORDER USER > GLOBAL > DEFAULT
        OptionalLong u = layeredController.getUserConfig().getLong(getPath());
        if (u.isPresent()) {
            return Optional.of(u.getAsLong());
        }
        // USER had no long; for example, GLOBAL 60 and default 30 give 60, and both empty fall to
        // defaultOpt.
        OptionalLong g = layeredController.getGlobalConfig().getLong(getPath());
        if (g.isPresent()) {
            return Optional.of(g.getAsLong());
        }
        return defaultOpt();
    }

    @Override
    public Optional<Long> getUserValue() {
        OptionalLong v = layeredController.getUserConfig().getLong(getPath());
        return v.isPresent() ? Optional.of(v.getAsLong()) : Optional.empty();
    }

    @Override
    public Optional<Long> getGlobalValue() {
        OptionalLong v = layeredController.getGlobalConfig().getLong(getPath());
        return v.isPresent() ? Optional.of(v.getAsLong()) : Optional.empty();
    }

    @Override
    protected ConfigSource storedSource() {
        // Attribution checks node existence, while getStored checks for a readable long.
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
    public void set(Long aValue) {
        // With GLOBAL 60, set(60) removes the USER node so GLOBAL shows through; other values go
        // to USER.
        LayeredSourceHelper.setWithStripping(this, layeredController, aValue);
    }

    private Optional<Long> defaultOpt() {
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
}
