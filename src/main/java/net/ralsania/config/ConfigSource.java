package net.ralsania.config;

/** Where a config element's effective value currently resolves from. */
public enum ConfigSource
{
	/** Per-user layer, or the single store. */
	USER,
	/** Global layer. */
	GLOBAL,
	/** Locked path; forced to global, user values ignored. */
	LOCKED,
	/** No stored value; the declared default applies. */
	DEFAULT,
	/** JVM system-property override (read-only). */
	SYSTEM_PROPERTY,
	/** Environment-variable override (read-only). */
	ENVIRONMENT
}
