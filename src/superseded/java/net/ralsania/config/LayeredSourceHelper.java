package net.ralsania.config;

import java.util.Objects;
import java.util.Optional;

/**
 * Shared helper class for 4-tier ConfigElement layered resolution in LayeredConfigController.
 */
final class LayeredSourceHelper {

    private LayeredSourceHelper() {
        // Utility class
    }

    /**
     * Delivers the presence-based attribution 4-tier resolution logic checking
     * node existence.
     * ORDER: LOCKED > USER node present > GLOBAL node present > DEFAULT
     */
    static ConfigSource getSource(LayeredConfigController aController, String aPath) {
        // Lock is checked first so a locked path reports LOCKED even when a USER node exists.
        if (aController.isLocked(aPath)) {
            return ConfigSource.LOCKED;
        }
        // Node presence, not a readable value, decides the attribution.
        if (aController.getUserConfig().getNode(aPath) != null) {
            return ConfigSource.USER;
        }
        if (aController.getGlobalConfig().getNode(aPath) != null) {
            return ConfigSource.GLOBAL;
        }
        return ConfigSource.DEFAULT;
    }

    /**
     * Writes the value to the USER layer, stripping the USER node instead when the value
     * equals the GLOBAL value, or the default where GLOBAL holds none. Does nothing when locked or overridden.
     */
    static <T> void setWithStripping(ConfigElement<T> aElement, LayeredConfigController aController, T aValue) {
        // Lock and override checks come before stripping, so a blocked write never removes the
        // USER node.
        if (aController.isLocked(aElement.getPath())) {
            return;
        }
        if (aElement.isOverridden()) {
            return;
        }
        // Strip-on-default: an explicit DEFAULT write strips the USER node when GLOBAL holds no value
        if (aElement.getDefault() != null && aElement.getGlobalValue().isEmpty()
                && Objects.equals(aValue, aElement.getDefault())) {
            aController.getUserConfig().remove(aElement.getPath());
            return;
        }
        // Strip-on-global: an explicit GLOBAL write strips the USER node
        Optional<T> globalVal = aElement.getGlobalValue();
        // Example: GLOBAL holds "a", so writing "a" removes the USER node and the GLOBAL value
        // shows through.
        if (globalVal.isPresent() && Objects.equals(aValue, globalVal.get())) {
            aController.getUserConfig().remove(aElement.getPath());
            return;
        }
        // Only the USER layer is written; GLOBAL never changes through this method.
        aController.getUserConfig().set(aElement.getPath(), aValue);
    }
}
