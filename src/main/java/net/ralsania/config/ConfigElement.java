package net.ralsania.config;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Typed handle to a single configuration key.
 * <p>
 * The generic type parameter preserves the value type across the fluent configuration
 * chain, allowing for compact type-safe declarations.
 * </p>
 *
 * @param <T>
 *     the type of the config value
 */
public class ConfigElement<T>
{
    private static final System.Logger LOGGER = System.getLogger(ConfigElement.class.getName());

    private final ConfigController controller;
    private final String path;
    private final Class<T> type;
    private @Nullable T defaultValue;
    private @Nullable String systemPropertyName;
    private @Nullable String envVarName;
    /**
     * Volatile so the "not overridable" warning is logged about once per element. The
     * check-then-set is not atomic, so concurrent first reads may log it twice.
     */
    private volatile boolean overrideTypeWarned;

    protected ConfigController getController()
    {
        return controller;
    }

    /**
     * Constructs a new config element handle.
     *
     * @param aController
     *     the global configuration controller
     * @param aPath
     *     full dotted configuration path
     * @param aType
     *     target value class
     */
    ConfigElement(final ConfigController aController, final String aPath, final Class<T> aType)
    {
        controller = aController;
        path = aPath;
        type = aType;
    }

    /**
     * Assigns a fallback or default value for this configuration element.
     *
     * @param aDefault
     *     the default value
     * @param <E>
     *     the type of the element
     * @return the config element for chaining
     */
    @SuppressWarnings("unchecked")
    public <E extends ConfigElement<T>> E withDefault(final T aDefault)
    {
        defaultValue = aDefault;
        // The unchecked cast trusts the caller's inferred E. Assigning the result to a different
        // subclass fails with ClassCastException at the call site.
        return (E) this;
    }

    /**
     * Assigns a system property override link to this configuration element.
     * <p>
     * Highest layer of the override chain.
     * </p>
     *
     * @param aSystemPropertyName
     *     the JVM system property key
     * @param <E>
     *     the type of the element
     * @return the config element for chaining
     */
    @SuppressWarnings("unchecked")
    public <E extends ConfigElement<T>> E withSystemProperty(final String aSystemPropertyName)
    {
        systemPropertyName = aSystemPropertyName;
        return (E) this;
    }

    /**
     * Assigns an environment variable override link to this configuration element.
     * <p>
     * Checked after the system property.
     * </p>
     *
     * @param aEnvVarName
     *     the environment variable key
     * @param <E>
     *     the type of the element
     * @return the config element for chaining
     */
    @SuppressWarnings("unchecked")
    public <E extends ConfigElement<T>> E withEnvVar(final String aEnvVarName)
    {
        envVarName = aEnvVarName;
        return (E) this;
    }

    public @Nullable String getSystemPropertyName()
    {
        return systemPropertyName;
    }

    public @Nullable String getEnvVarName()
    {
        return envVarName;
    }

    public @Nullable T getDefault()
    {
        return defaultValue;
    }

    public String getPath()
    {
        return path;
    }

    public Class<T> getType()
    {
        return type;
    }

    /**
     * Resolves the effective value of this config element: the locked policy value, then
     * an override, then the stored value with the declared default as fallback.
     *
     * @return the active configuration value, or {@link Optional#empty()} if absent
     */
    public final Optional<T> get()
    {
        // Precedence: locked policy, then system property, then environment variable, then stored
        // value, then declared default.
        if (isLockedPolicy())
        {
            return lockedValue();
        }
        Optional<T> override = resolveOverride();
        if (override.isPresent())
        {
            return override;
        }
        return getStored();
    }

    /**
     * The stored value with the declared default as fallback.
     */
    @SuppressWarnings("nullness")
    protected Optional<T> getStored()
    {
        Optional<T> value = controller.getObject(path, type);
        // The default only fills an absent stored value. With no default declared, the result
        // stays empty.
        if (value.isEmpty() && defaultValue != null)
        {
            return Optional.of(defaultValue);
        }
        return value;
    }

    /**
     * Whether a policy locks this element. Base: never locked. Subclasses may override
     * this; {@link #get()} and {@link #getSource()} follow it.
     */
    protected boolean isLockedPolicy()
    {
        return false;
    }

    /** The enforced policy value; only meaningful when {@link #isLockedPolicy()} is true. */
    protected Optional<T> lockedValue()
    {
        return Optional.empty();
    }

    /**
     * Highest-precedence override for this element: system property, then environment
     * variable, coerced to the element's type. A value that cannot be coerced is ignored
     * (warned).
     */
    protected Optional<T> resolveOverride()
    {
        if (systemPropertyName != null)
        {
            // An unparseable or blank system property falls through to the environment variable
            // instead of failing.
            Optional<T> v = coerce(System.getProperty(systemPropertyName));
            if (v.isPresent())
            {
                return v;
            }
        }
        if (envVarName != null)
        {
            Optional<T> v = coerce(readEnv(envVarName));
            if (v.isPresent())
            {
                return v;
            }
        }
        return Optional.empty();
    }

    /** Which override layer is currently active, if any (system property first). */
    protected @Nullable ConfigSource overrideSource()
    {
        // This repeats the coercion in resolveOverride in the same order, so getSource() names the
        // layer that get() used. An unparseable value is warned about again on every call.
        if (systemPropertyName != null
                && coerce(System.getProperty(systemPropertyName)).isPresent())
        {
            return ConfigSource.SYSTEM_PROPERTY;
        }
        if (envVarName != null && coerce(readEnv(envVarName)).isPresent())
        {
            return ConfigSource.ENVIRONMENT;
        }
        return null;
    }

    /** Reads an environment variable; subclasses may replace the lookup. */
    protected @Nullable String readEnv(final String aName)
    {
        return System.getenv(aName);
    }

    /** Whether an environment/system-property override is currently in force for this element. */
    public boolean isOverridden()
    {
        return overrideSource() != null;
    }

    private boolean isOverridableType()
    {
        return type == String.class || type == Integer.class || type == Long.class
                || type == Double.class || type == Boolean.class;
    }

    private Optional<T> coerce(final @Nullable String aRaw)
    {
        // Blank is treated as unset, so an empty variable does not override a stored value.
        if (aRaw == null || aRaw.isBlank())
        {
            return Optional.empty();
        }
        if (!isOverridableType())
        {
            if (!overrideTypeWarned)
            {
                overrideTypeWarned = true;
                LOGGER.log(System.Logger.Level.WARNING,
                        "Ignoring system-property/environment override for " + path + ": type "
                        + type.getSimpleName() + " is not overridable (only String and primitive types are).");
            }
            return Optional.empty();
        }
        try
        {
            Object v;
            if (type == String.class)
            {
                // String values keep their surrounding whitespace, while numeric and boolean
                // values are trimmed. Example: " 42 " reads as 42.
                v = aRaw;
            }
            else if (type == Integer.class)
            {
                v = Integer.valueOf(aRaw.trim());
            }
            else if (type == Long.class)
            {
                v = Long.valueOf(aRaw.trim());
            }
            else if (type == Double.class)
            {
                v = Double.valueOf(aRaw.trim());
            }
            else
            {
                // Only "true" or "false" in any case is accepted. "yes" or "1" is rejected and
                // ignored rather than read as false.
                v = parseStrictBoolean(aRaw.trim());
            }
            @SuppressWarnings("unchecked")
            T cast = (T) v;
            return Optional.of(cast);
        }
        catch (RuntimeException ex)
        {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Ignoring unparseable override for " + path + ": '" + aRaw + "'");
            return Optional.empty();
        }
    }

    private static boolean parseStrictBoolean(final String aRaw)
    {
        if ("true".equalsIgnoreCase(aRaw))
        {
            return true;
        }
        if ("false".equalsIgnoreCase(aRaw))
        {
            return false;
        }
        throw new IllegalArgumentException("not a boolean: " + aRaw);
    }

    /**
     * Returns the value of this element or throws an exception if missing and no default is
     * present.
     *
     * @return the active configuration value
     * @throws java.util.NoSuchElementException
     *     if absent
     */
    public T getOrDefault()
    {
        // With a declared default this throws only when a locked policy yields no value.
        return get().orElseThrow();
    }

    /**
     * Returns the value of this element or the provided fallback value if missing.
     *
     * @param aFallback
     *     the fallback value
     * @return the resolved config or fallback value
     */
    public T getOrDefault(final T aFallback)
    {
        return get().orElse(aFallback);
    }

    /**
     * Stores a typed value for this config element. Overridden elements are read-only:
     * the write is silently ignored. A value that equals the declared default removes
     * the stored value instead of storing it.
     *
     * @param aValue
     *     the target config value
     */
    public void set(final T aValue)
    {
        // Checked first, so a write while overridden is dropped even when it equals the default.
        if (isOverridden())
        {
            return;
        }
        // Storing the default removes the key instead. isPresent() then reports false and the
        // source becomes DEFAULT.
        if (defaultValue != null && Objects.equals(aValue, defaultValue))
        {
            controller.remove(path);
        }
        else
        {
            controller.set(path, aValue);
        }
    }

    /**
     * Removes this config element from the active configuration.
     */
    public void remove()
    {
        controller.remove(path);
    }

    /**
     * @return {@code true} if a user/stored value exists for this element. A declared
     *         default is NOT counted (see {@link #hasValue()}).
     */
    public boolean isPresent()
    {
        return controller.getNode(path) != null;
    }

    /**
     * Whether this element has a working value: an explicit user value or a declared
     * fallback/default.
     */
    public boolean hasValue()
    {
        // Overrides and locked values are not counted here, only the stored value and the declared
        // default.
        return isPresent() || defaultValue != null;
    }

    /** Removes the stored user value so reads fall back to the declared default. */
    public void resetToDefault()
    {
        controller.remove(path);
    }

    /** The explicit user-layer value, if any (not coerced by defaults or overrides). */
    public Optional<T> getUserValue()
    {
        return controller.getObject(path, type);
    }

    /**
     * The global-layer value, if any. Always empty here.
     */
    public Optional<T> getGlobalValue()
    {
        return Optional.empty();
    }

    /**
     * The programmatic fallback (global layer, then declared default) — what the value
     * would be if neither the user nor any override set it.
     */
    public Optional<T> getFallbackValue()
    {
        Optional<T> global = getGlobalValue();
        // getGlobalValue() is empty in this class, so this yields the declared default unless a
        // subclass supplies a global value.
        return global.isPresent() ? global : Optional.ofNullable(defaultValue);
    }

    /** Which layer is currently winning — override layers outrank the stored value. */
    public final ConfigSource getSource()
    {
        if (isLockedPolicy())
        {
            return ConfigSource.LOCKED;
        }
        ConfigSource os = overrideSource();
        if (os != null)
        {
            return os;
        }
        return storedSource();
    }

    /** Layer provenance absent any override (see {@link #getSource()}). */
    protected ConfigSource storedSource()
    {
        // A stored value wins over the default even when the two are equal.
        return isPresent() ? ConfigSource.USER : ConfigSource.DEFAULT;
    }

    /** Whether this element is UI-editable: false once a system property/env override wins. */
    public boolean isWritable()
    {
        // Only the override layers are consulted here.
        return overrideSource() == null;
    }

    public void addListener(final ConfigChangeListener aListener)
    {
        controller.addListener(path, aListener);
    }

    public void addWeakListener(final ConfigChangeListener aListener)
    {
        controller.addWeakListener(path, aListener);
    }

    public void removeListener(final ConfigChangeListener aListener)
    {
        controller.removeListener(path, aListener);
    }

    @Override
    public String toString()
    {
        return "ConfigElement[" + path + " : " + type.getSimpleName() + "]";
    }
}
