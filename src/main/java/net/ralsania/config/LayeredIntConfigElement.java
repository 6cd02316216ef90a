/*
 * Resolves one int setting from the USER layer, then the GLOBAL layer, then the element default,
 * read through the LayeredConfigController given at construction. When the path is locked,
 * lockedValue supplies GLOBAL or the default and isWritable is false. set hands off to
 * LayeredSourceHelper, which writes to USER or removes its node.
 */
package net.ralsania.config;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * LayeredConfigController-specific LayeredIntConfigElement implementation. Wins via
 * ORDER USER > GLOBAL > DEFAULT. LOCK forces the GLOBAL value as effective and
 * disables writes. set with value == GLOBAL strips the USER node.
 */
class LayeredIntConfigElement extends IntConfigElement {

    private final LayeredConfigController layeredController;

    LayeredIntConfigElement(LayeredConfigController aController, String aPath) {
        super(aController, aPath);
        layeredController = aController;
    }

    @Override
    protected boolean isLockedPolicy() {
        return layeredController.isLocked(getPath());
    }

    @Override
    protected Optional<Integer> lockedValue() {
        // A USER value is ignored here, so locking hides it even when present.
        Optional<Integer> g = getGlobalValue();
        return g.isPresent() ? g : defaultOpt();
    }

    @Override
    protected Optional<Integer> getStored() {
        // ORDER USER > GLOBAL > DEFAULT
        OptionalInt u = layeredController.getUserConfig().getInt(getPath());
        if (u.isPresent()) {
            return Optional.of(u.getAsInt());
        }
        // Only consulted when USER holds no int; for example, USER unset, GLOBAL 8 and default 4
        // give 8.
        OptionalInt g = layeredController.getGlobalConfig().getInt(getPath());
        if (g.isPresent()) {
            return Optional.of(g.getAsInt());
        }
        return defaultOpt();
    }

    @Override
    public Optional<Integer> getUserValue() {
        OptionalInt v = layeredController.getUserConfig().getInt(getPath());
        return v.isPresent() ? Optional.of(v.getAsInt()) : Optional.empty();
    }

    @Override
    public Optional<Integer> getGlobalValue() {
        OptionalInt v = layeredController.getGlobalConfig().getInt(getPath());
        return v.isPresent() ? Optional.of(v.getAsInt()) : Optional.empty();
    }

    @Override
    protected ConfigSource storedSource() {
        // Returns LOCKED first, then USER or GLOBAL by node existence, and DEFAULT otherwise.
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
    public void set(Integer aValue) {
        // Does nothing when locked or overridden. With GLOBAL unset and default 4, set(4) removes
        // the USER node instead of storing 4.
        LayeredSourceHelper.setWithStripping(this, layeredController, aValue);
    }

    private Optional<Integer> defaultOpt() {
        // getDefault is read twice, and a null default yields empty.
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
}
