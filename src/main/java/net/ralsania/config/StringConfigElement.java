package net.ralsania.config;

import java.util.Optional;

/**
 * Configuration value whose stored form is a string.
 */
public class StringConfigElement extends ConfigElement<String> {
    
    StringConfigElement(ConfigController aController, String aPath) {
        super(aController, aPath, String.class);
    }
    
    @Override
    protected Optional<String> getStored() {
        Optional<String> value = getController().getString(getPath());
        // The default is used only when nothing is stored; the result is empty when both are
        // missing.
        if (value.isEmpty() && getDefault() != null) {
            return Optional.of(getDefault());
        }
        return value;
    }
    
    /**
     * Returns the resolved value; throws NoSuchElementException if there is none.
     */
    public String value() {
        // Throws when neither a stored value nor a default exists.
        return get().orElseThrow();
    }
}
