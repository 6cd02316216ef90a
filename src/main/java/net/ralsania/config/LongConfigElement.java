package net.ralsania.config;

import java.util.Optional;

/**
 * ConfigElement for long-based configuration values.
 */
public class LongConfigElement extends ConfigElement<Long> {
    
    LongConfigElement(ConfigController aController, String aPath) {
        super(aController, aPath, Long.class);
    }
    
    @Override
    protected Optional<Long> getStored() {
        // A stored long wins; otherwise the default, and empty when there is none.
        var ol = getController().getLong(getPath());
        if (ol.isPresent()) {
            return Optional.of(ol.getAsLong());
        }
        return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
    }
    
    /**
     * Returns the resolved value; throws NoSuchElementException if there is none.
     */
    public long value() {
        // Unboxes the resolved Long; throws when neither a stored value nor a default exists.
        return get().orElseThrow();
    }

    /**
     * Returns the resolved value, or the given default if there is none.
     */
    public long getOrDefault(long aDefault) {
        // The fallback applies only when there is no stored value and no default.
        return get().orElse(aDefault);
    }

}
