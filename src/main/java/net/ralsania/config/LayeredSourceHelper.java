package net.ralsania.config;

import java.util.Objects;
import java.util.Optional;

/**
 * Shared logic for {@link LayeredConfigController} elements: source reporting with the lock case, and
 * writes with default stripping (a write that duplicates the fallback removes the user entry instead).
 */
final class LayeredSourceHelper {

	private LayeredSourceHelper () {}

	/**
	 * Resolution mirroring {@link LayeredConfigController#getNode}: {@link ConfigSource#LOCKED LOCKED} →
	 * {@link ConfigSource#USER USER} → {@link ConfigSource#GLOBAL GLOBAL} → {@link ConfigSource#DEFAULT DEFAULT}.
	 * A remanent user entry at a locked path is masked as {@code LOCKED}.
	 */
	static ConfigSource getSource ( LayeredConfigController aController, String aPath ) {
		// The lock comes first, so a remanent user entry is reported as LOCKED and not as USER.
		if( aController.isLocked( aPath ) ) return ConfigSource.LOCKED;
		if( aController.getUserConfig().getNode( aPath ) != null ) return ConfigSource.USER;
		if( aController.getGlobalConfig().getNode( aPath ) != null ) return ConfigSource.GLOBAL;
		return ConfigSource.DEFAULT;
	}

	/**
	 * Writes a user value, except on a {@link ConfigElement#isWritable() non-writable} element where the write is
	 * a silent no-op — consistent with {@link LayeredConfigController#set}.
	 * A value equal to the {@link ConfigElement#getFallbackValue() fallback} is removed from the user tree instead
	 * of stored, so the entry falls back again and is not a redundant user change.
	 */
	static <T> void setWithStripping ( ConfigElement<T> aElement, LayeredConfigController aController, T aValue ) {
		// Silent, with no exception, matching LayeredConfigController.set on a locked path.
		if( !aElement.isWritable() ) return;
		Optional<T> fallback = aElement.getFallbackValue();
		// Example: with fallback 8080, writing 8080 removes the user entry. With no fallback, the
		// value is always stored.
		if( fallback.isPresent() && Objects.equals( aValue, fallback.get() ) ) {
			// The entry is removed instead of storing a copy, so a later change of the
			// administrator default still reaches this user.
			aController.remove( aElement.getPath() );
		} else {
			aController.set( aElement.getPath(), aValue );
		}
	}
}
