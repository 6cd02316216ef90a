package net.ralsania.config;

/** Functional interface for receiving config change notifications. */
@FunctionalInterface
public interface ConfigChangeListener
{
	/**
	 * Receives the changed path together with its old and new JSON values.
	 */
	void onConfigChanged(ConfigChangeEvent aEvent);
}
