package net.ralsania.config;

import java.util.Optional;

/**
 * {@link ConfigElement} of a {@link LayeredConfigController}. Adds the resolved source reporting and the
 * administrator-lock behaviour (locked = read-only) on top of the base element.
 */
class LayeredConfigElement<T> extends ConfigElement<T> {

	private final LayeredConfigController layeredController;

	LayeredConfigElement ( LayeredConfigController aController, String aPath, Class<T> aType ) {
		super( aController, aPath, aType );
		layeredController = aController;
	}

	/** Whether this element's path is administrator-locked. */
	@Override
	protected boolean isLockedPolicy () {
		return layeredController.isLocked( getPath() );
	}

	/** Locked: the offered value is the administrator's, or the built-in default if the file knows none. */
	@Override
	protected Optional<T> lockedValue () {
		Optional<T> global = getGlobalValue();
		// The user value is ignored; an empty result only when neither the administrator file nor
		// a default supplies one.
		return global.isPresent() ? global : defaultOpt();
	}

	/** User file, then the administrator file, then the built-in default. */
	@Override
	protected Optional<T> getStored () {
		// No lock check happens here.
		Optional<T> user = getUserValue();
		if( user.isPresent() ) return user;
		Optional<T> global = getGlobalValue();
		if( global.isPresent() ) return global;
		return defaultOpt();
	}

	@Override
	public Optional<T> getUserValue () {
		return layeredController.getUserConfig().getObject( getPath(), getType() );
	}

	@Override
	public Optional<T> getGlobalValue () {
		return layeredController.getGlobalConfig().getObject( getPath(), getType() );
	}

	@Override
	protected ConfigSource storedSource () {
		// Decided by node presence in each file, with no lock check.
		if( layeredController.getUserConfig().getNode( getPath() ) != null ) return ConfigSource.USER;
		if( layeredController.getGlobalConfig().getNode( getPath() ) != null ) return ConfigSource.GLOBAL;
		return ConfigSource.DEFAULT;
	}

	@Override
	public boolean isWritable () {
		// Writable only with no override source and no lock.
		return overrideSource() == null && !layeredController.isLocked( getPath() );
	}

	@Override
	public void set ( T aValue ) {
		LayeredSourceHelper.setWithStripping( this, layeredController, aValue );
	}

	@Override
	public boolean isPresent () {
		// Only the user layer counts, so a value present only in the administrator file reports
		// false.
		return layeredController.getUserConfig().getNode( getPath() ) != null;
	}

	private Optional<T> defaultOpt() {
		// A null default gives empty.
		return getDefault() != null ? Optional.of( getDefault() ) : Optional.empty();
	}
}
