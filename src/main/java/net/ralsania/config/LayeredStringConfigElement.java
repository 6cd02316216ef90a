package net.ralsania.config;

import java.util.Optional;

/**
 * LayeredConfigController-specific LayeredStringConfigElement implementation. Wins via
 * ORDER USER > GLOBAL > DEFAULT. LOCK forces the GLOBAL value as effective and
 * disables writes. set with value == GLOBAL strips the USER node.
 */
class LayeredStringConfigElement extends StringConfigElement {

    private final LayeredConfigController layeredController;

    LayeredStringConfigElement(LayeredConfigController aController, String aPath) {
        super(aController, aPath);
        layeredController = aController;
    }

    @Override
    protected boolean isLockedPolicy() {
        return layeredController.isLocked(getPath());
    }

    @Override
    protected Optional<String> lockedValue() {
        Optional<String> g = getGlobalValue();
        // When locked, the USER value is ignored: GLOBAL wins, else the default.
        return g.isPresent() ? g : defaultOpt();
    }

    @Override
    protected Optional<String> getStored() {
        // ORDER USER > GLOBAL > DEFAULT
        Optional<String> u = layeredController.getUserConfig().getString(getPath());
        if (u.isPresent()) {
            return u;
        }
        Optional<String> g = layeredController.getGlobalConfig().getString(getPath());
        if (g.isPresent()) {
            return g;
        }
        return defaultOpt();
    }

    @Override
    public Optional<String> getUserValue() {
        return layeredController.getUserConfig().getString(getPath());
    }

    @Override
    public Optional<String> getGlobalValue() {
        return layeredController.getGlobalConfig().getString(getPath());
    }

    @Override
    protected ConfigSource storedSource() {
        // Reports LOCKED before layer presence, unlike getStored.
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
    public void set(String aValue) {
        // Matching by content equality, a value equal to the default or GLOBAL removes the USER
        // node; locked or overridden writes are ignored.
        LayeredSourceHelper.setWithStripping(this, layeredController, aValue);
    }

    private Optional<String> defaultOpt() {
        // Empty when no default is defined.
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
}
