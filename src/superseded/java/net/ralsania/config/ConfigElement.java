package net.ralsania.config;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Type-safe config element for the Flyweight pattern.
 * Holds only a path reference; all values are read/written via generic get/set to the underlying ConfigController.
 * No in-memory state like dirty, cachedValue, or notification.
 *
 * <p>For typed convenience, use {@link StringConfigElement}, {@link IntConfigElement},
 * {@link LongConfigElement}, {@link DoubleConfigElement}, or {@link BooleanConfigElement}
 * instead of this generic base.
 *
 */
public class ConfigElement<T>
{
	private static final System.Logger LOGGER = System.getLogger(ConfigElement.class.getName());

	private final ConfigController controller;
	private final String path;
	private final Class<T> type;
	/**
	 * Set only by withDefault; null means no default is declared.
	 */
	private @Nullable T defaultValue;

	protected ConfigController getController()
	{
		return controller;
	}
	private @Nullable String systemPropertyName;
	private @Nullable String envVarName;
	/**
	 * volatile so every thread sees the warn-once flag. Two racing first calls may still both log.
	 */
	private volatile boolean overrideTypeWarned;

	ConfigElement(ConfigController aController, String aPath, Class<T> aType)
	{
		this.controller = aController;
		this.path = aPath;
		this.type = aType;
	}

	/**
	 * Returns {@code this} cast to the concrete subclass type.
	 *
	 * <p>Enables method chaining on convenience modifiers for typed elements.
	 * The cast is safe as long as the caller calls {@code withDefault} on the
	 * same element it retrieved from the controller:
	 *
	 * <pre>{@code
	 * var path = config.stringElement("env.path").withDefault("");
	 * }</pre>
	 */
	@SuppressWarnings("unchecked")
	public <E extends ConfigElement<T>> E withDefault(T aDefault)
	{
		this.defaultValue = aDefault;
		// Unchecked: assigning the result to a different subclass type fails with
		// ClassCastException at the call site.
		return (E) this;
	}

	/**
	 * Sets a JVM system property name to check before the config file.
	 * If the system property is set, its value overrides the stored value, which is then read-only.
	 *
	 * <p>Intended to be called during startup configuration, before any
	 * concurrent access to the element.
	 *
	 * @param aSystemPropertyName the system property key, e.g. {@code "ralsania.bank.currency"}
	 * @return this element for chaining
	 */
	@SuppressWarnings("unchecked")
	public <E extends ConfigElement<T>> E withSystemProperty(String aSystemPropertyName)
	{
		this.systemPropertyName = aSystemPropertyName;
		return (E) this;
	}

	/**
	 * Sets an environment variable name to check before the config file.
	 * If the environment variable is set, its value overrides the stored value, which is then read-only.
	 *
	 * <p>Intended to be called during startup configuration, before any
	 * concurrent access to the element.
	 *
	 * @param aEnvVarName the environment variable name, e.g. {@code "RALSANIA_BANK_CURRENCY"}
	 * @return this element for chaining
	 */
	@SuppressWarnings("unchecked")
	public <E extends ConfigElement<T>> E withEnvVar(String aEnvVarName)
	{
		this.envVarName = aEnvVarName;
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
	 * Resolves the effective value of this element using the following priority:
	 *
	 * <ol>
	 *   <li><b>Locked</b> — {@link #lockedValue()} when {@link #isLockedPolicy()} applies.</li>
	 *   <li><b>Override</b> — {@link #resolveOverride()}: RO runtime overrides injected via
	 *       system properties or environment variables (see {@link #withSystemProperty},
	 *       {@link #withEnvVar}). Cannot be overridden by {@code set}. Only
	 *       valid for {@code String} and primitive {@code int}/{@code long}/{@code double}/
	 *       {@code boolean} element types — for any other {@code type}, overrides are ignored
	 *       and a single warning is logged.</li>
	 *   <li><b>User value</b> — the value persisted in the controller for this path.</li>
	 *   <li><b>Default</b> — the value passed to {@link #withDefault}.</li>
	 *   <li>{@link Optional#empty()} — no value configured anywhere.</li>
	 * </ol>
	 *
	 * <p>Declaring a default via {@link #withDefault} means this method does not return
	 * empty. Use {@link #hasValue()} as a cheap guard at call sites that must detect
	 * absence without consuming the value, or use {@link #isPresent()}
	 * to check the user layer only (which returns {@code false} when the default is in effect).
	 *
	 * @return the resolved value, or {@link Optional#empty()} when nothing is configured
	 */
	public final Optional<T> get()
	{
		// The lock check comes first, so a locked path ignores system-property and environment
		// overrides too.
		if (isLockedPolicy()) return lockedValue();

		// Override layer (RO)
		var override = resolveOverride();
		if (override.isPresent()) return override;

		return getStored();
	}

	/**
	 * Non-override path: user value → default. Subclasses override layered
	 * resolution (user → global → default). Override / locked short-circuits
	 * are handled in the final {@link #get()}.
	 */
	protected Optional<T> getStored()
	{
		var value = controller.getObject(path, type);
		// A stored value wins over the default. The result is empty only when neither exists.
		if (value.isEmpty() && defaultValue != null) return Optional.of(defaultValue);
		return value;
	}

	/** Subclass hook for the locked short-circuit (layered controllers). */
	protected boolean isLockedPolicy()
	{
		return false;
	}

	/** Subclass hook for the value of a locked path; none in the base class. */
	protected Optional<T> lockedValue()
	{
		return Optional.empty();
	}

	/**
	 * Checks system property and environment variable overrides for RO paths.
	 * Returns {@link Optional#empty()} if no override is set (RW path).
	 * System property takes precedence over environment variable.
	 */
	protected Optional<T> resolveOverride()
	{
		if (systemPropertyName != null)
		{
			// The property is read again on every call, so runtime changes apply at once. A blank
			// or unparseable value falls through to the environment variable.
			var v = coerce(System.getProperty(systemPropertyName));
			if (v.isPresent()) return v;
		}
		if (envVarName != null)
		{
			var v = coerce(readEnv(envVarName));
			if (v.isPresent()) return v;
		}
		return Optional.empty();
	}

	/** Origin of an active, parseable override, or null when none applies. */
	protected @Nullable ConfigSource overrideSource()
	{
		// Uses the same order as resolveOverride, so the reported source matches what get returns.
		// Each call parses again and may log again.
		if (systemPropertyName != null && coerce(System.getProperty(systemPropertyName)).isPresent())
			return ConfigSource.SYSTEM_PROPERTY;
		if (envVarName != null && coerce(readEnv(envVarName)).isPresent())
			return ConfigSource.ENVIRONMENT;
		return null;
	}

	/** Raw environment read (test seam). */
	protected @Nullable String readEnv(String aName)
	{
		// Subclasses can override this to supply fixed environment values.
		return System.getenv(aName);
	}

	/** True when a parseable system-property or environment override is active. */
	public boolean isOverridden() { return overrideSource() != null; }

	private boolean isOverridableType()
	{
		// Compares boxed classes only; an element typed with a primitive class such as int.class
		// does not match.
		return type == String.class
			|| type == Integer.class
			|| type == Long.class
			|| type == Double.class
			|| type == Boolean.class;
	}

	private Optional<T> coerce(@Nullable String aRaw)
	{
		// A blank override counts as unset, never as an empty-string value.
		if (aRaw == null || aRaw.isBlank()) return Optional.empty();
		if (!isOverridableType())
		{
			if (!overrideTypeWarned)
			{
				// The flag is set before logging so later calls stay silent for this element.
				overrideTypeWarned = true;
				LOGGER.log(System.Logger.Level.WARNING, "Ignoring system-property/environment override for " + path
					+ ": type " + type.getSimpleName()
					+ " is not overridable (only String and primitive types are).");
			}
			return Optional.empty();
		}
		try
		{
			// Strings are used untrimmed, while numbers and booleans are trimmed, so " 42 "
			// becomes 42.
			@SuppressWarnings("unchecked")
			T v = (T) (type == String.class ? aRaw
				: type == Integer.class ? Integer.valueOf(aRaw.trim())
				: type == Long.class ? Long.valueOf(aRaw.trim())
				: type == Double.class ? Double.valueOf(aRaw.trim())
				: parseStrictBoolean(aRaw.trim()));
			return Optional.of(v);
		}
		catch (RuntimeException ex)
		{
			// Parse failures are not cached, so the warning repeats on every resolution.
			LOGGER.log(System.Logger.Level.WARNING, "Ignoring unparseable override for " + path + ": '" + aRaw + "'");
			return Optional.empty();
		}
	}

	private static boolean parseStrictBoolean(String aRaw)
	{
		// Accepts only true or false in any letter case; "yes" or "1" throws and the override is
		// ignored.
		if ("true".equalsIgnoreCase(aRaw)) return true;
		if ("false".equalsIgnoreCase(aRaw)) return false;
		throw new IllegalArgumentException("not a boolean: " + aRaw);
	}

	public T getOrDefault()
	{
		// Throws NoSuchElementException when nothing resolves.
		return get().orElseThrow();
	}

	public T getOrDefault(T aFallback)
	{
		return get().orElse(aFallback);
	}

	public void set(T aValue)
	{
		// Writes are dropped without notice while an override is active.
		if (isOverridden()) return;
		// Storing a value equal to the default removes the entry, so only differing values are
		// persisted and a later changed default takes effect.
		if (defaultValue != null && Objects.equals(aValue, defaultValue)) controller.remove(path);
		else controller.set(path, aValue);
	}

	public void remove()
	{
		// Unlike set, this does not check for an active override.
		controller.remove(path);
	}

	/**
	 * Returns {@code true} if a value is stored in the controller for this path.
	 *
	 * <p>Does <em>not</em> consider runtime overrides (system properties or environment
	 * variables) or default values — use {@link #hasValue()} to include defaults.
	 */
	public boolean isPresent()
	{
		return controller.getNode(path) != null;
	}

	/**
	 * Returns {@code true} if a value is stored for this path or a default is declared.
	 * Runtime overrides are not considered.
	 *
	 * <p>Use this instead of {@link #isPresent()} when the definition is complete
	 * (i.e. a default is declared) and you need to check whether {@code get()} will
	 * return something.
	 */
	public boolean hasValue()
	{
		return isPresent() || defaultValue != null;
	}

	public void resetToDefault()
	{
		// Removing the stored entry lets getStored fall back to the declared default.
		controller.remove(path);
	}

	// --- Multi-source accessors (base classes: single-layer fallbacks) ------

	/**
	 * Returns the value stored at this path in the controller, ignoring overrides
	 * and defaults. Layered subclasses read only the user layer.
	 */
	public Optional<T> getUserValue()
	{
		return controller.getObject(path, type);
	}

	/** Global-layer value. Layered elements return the global value; single-layer none. */
	public Optional<T> getGlobalValue()
	{
		return Optional.empty();
	}

	/**
	 * The {@link ConfigSource} this element's value resolves to. Final dispatch
	 * lives here — {@link #isLockedPolicy()} / {@link #overrideSource()} are
	 * hard veto; only {@link #storedSource()} varies by single vs layered.
	 */
	public final ConfigSource getSource()
	{
		if (isLockedPolicy()) return ConfigSource.LOCKED;
		var os = overrideSource();
		if (os != null) return os;
		return storedSource();
	}

	/** Source of a non-locked, non-override value. Base (single-store): user → default. */
	protected ConfigSource storedSource()
	{
		return isPresent() ? ConfigSource.USER : ConfigSource.DEFAULT;
	}

	/** True when {@link #set(Object)} would target a writable layer. */
	public boolean isWritable()
	{
		// Does not consider locking; the layered subclasses add that check.
		return overrideSource() == null;
	}

	/**
	 * Registers a listener for changes to this config path.
	 *
	 * @param aListener the listener to notify on change
	 */
	public void addListener(ConfigChangeListener aListener)
	{
		controller.addListener(path, aListener);
	}

	/**
	 * Registers a weak listener for changes to this config path.
	 *
	 * @param aListener the listener to notify on change
	 */
	public void addWeakListener(ConfigChangeListener aListener)
	{
		controller.addWeakListener(path, aListener);
	}

	/**
	 * Removes a previously registered change listener.
	 *
	 * @param aListener the listener to remove
	 */
	public void removeListener(ConfigChangeListener aListener)
	{
		controller.removeListener(path, aListener);
	}

	@Override
	public String toString()
	{
		return "ConfigElement[" + path + " : " + type.getSimpleName() + "]";
	}
}
