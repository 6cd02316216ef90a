package net.ralsania.config;

import java.util.Objects;
import java.util.Optional;

/**
 * LayeredConfigController-specific ConfigElement implementation. Wins via
 * ORDER USER > GLOBAL > DEFAULT. LOCK forces the GLOBAL value as effective and
 * disables writes. set with value == GLOBAL strips the USER node.
 */
class LayeredConfigElement<T> extends ConfigElement<T> {

    /**
     * Kept as the layered type so the user layer, global layer and lock state can be reached
     * without casting the base controller.
     */
    private final LayeredConfigController layeredController;

    LayeredConfigElement(LayeredConfigController aController, String aPath, Class<T> aType) {
        super(aController, aPath, aType);
        layeredController = aController;
    }

    @Override
    protected boolean isLockedPolicy() {
        return layeredController.isLocked(getPath());
    }

    @Override
    protected Optional<T> lockedValue() {
        // LOCK wins: the GLOBAL value is forced as effective
        Optional<T> global = getGlobalValue();
        // When locked, the USER value is ignored: the GLOBAL value wins, then the default, and the
        // result is empty only when both are missing.
        return global.isPresent() ? global : defaultOpt();
    }

    @Override
    protected Optional<T> getStored() {
        // ORDER USER > GLOBAL > DEFAULT
        Optional<T> user = getUserValue();
        if (user.isPresent()) {
            return user;
        }
        Optional<T> global = getGlobalValue();
        if (global.isPresent()) {
            return global;
        }
        return defaultOpt();
    }

    @Override
    public Optional<T> getUserValue() {
        return layeredController.getUserConfig().getObject(getPath(), getType());
    }

    @Override
    public Optional<T> getGlobalValue() {
        return layeredController.getGlobalConfig().getObject(getPath(), getType());
    }

    @Override
    protected ConfigSource storedSource() {
        // Attribution is based on node presence in each layer
        if (layeredController.getUserConfig().getNode(getPath()) != null) {
            return ConfigSource.USER;
        }
        if (layeredController.getGlobalConfig().getNode(getPath()) != null) {
            return ConfigSource.GLOBAL;
        }
        return ConfigSource.DEFAULT;
    }

    @Override
    public boolean isWritable() {
        // LOCK disables writes
        return overrideSource() == null && !layeredController.isLocked(getPath());
    }

    @Override
    public void set(T aValue) {
        // Locked or overridden elements ignore the write silently, with no exception and no
        // change.
        if (!isWritable()) {
            return;
        }
        // Strip-on-default: an explicit DEFAULT write strips the USER node when GLOBAL holds no value
        if (getDefault() != null && getGlobalValue().isEmpty() && Objects.equals(aValue, getDefault())) {
            getController().remove(getPath());
            return;
        }
        // Strip-on-global: an explicit GLOBAL write strips the USER node
        Optional<T> globalVal = getGlobalValue();
        // Example: GLOBAL holds 5, so set(5) removes the USER node and later GLOBAL changes show
        // through.
        if (globalVal.isPresent() && Objects.equals(aValue, globalVal.get())) {
            getController().remove(getPath());
            return;
        }
        // Else write to USER node
        getController().set(getPath(), aValue);
    }

    @Override
    public boolean isPresent() {
        // Only a USER node counts; values supplied by GLOBAL or the default leave this false.
        return layeredController.getUserConfig().getNode(getPath()) != null;
    }

    private Optional<T> defaultOpt() {
        // Empty when no default is defined.
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
}
