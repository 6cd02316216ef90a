/*
 * Boolean element bound to a LayeredConfigController. Unlocked reads take the user layer, then the
 * global layer, then the default. Locked paths take the global layer, then the default. Writes go
 * only to the user layer through LayeredSourceHelper, and isPresent counts only user-layer nodes.
 */
package net.ralsania.config;

import java.util.Optional;

class LayeredBooleanConfigElement extends BooleanConfigElement
{
	private final LayeredConfigController layeredController;

	LayeredBooleanConfigElement(LayeredConfigController aController, String aPath)
	{
		super(aController, aPath);
		this.layeredController = aController;
	}

	@Override
	protected boolean isLockedPolicy()
	{
		return layeredController.isLocked(getPath());
	}

	@Override
	protected Optional<Boolean> lockedValue()
	{
		var g = getGlobalValue();
		// The user layer is never consulted here, so a user value stored under a locked path has
		// no effect.
		return g.isPresent() ? g : defaultOpt();
	}

	@Override
	protected Optional<Boolean> getStored()
	{
		var u = layeredController.getUserConfig().getBoolean(getPath());
		if (u.isPresent()) return u;
		var g = layeredController.getGlobalConfig().getBoolean(getPath());
		if (g.isPresent()) return g;
		return defaultOpt();
	}

	@Override
	public Optional<Boolean> getUserValue()
	{
		return layeredController.getUserConfig().getBoolean(getPath());
	}

	@Override
	public Optional<Boolean> getGlobalValue()
	{
		return layeredController.getGlobalConfig().getBoolean(getPath());
	}

	@Override
	protected ConfigSource storedSource()
	{
		return LayeredSourceHelper.getSource(layeredController, getPath());
	}

	@Override
	public boolean isWritable()
	{
		// Both an active override and a lock win over any stored user value in get(), so either
		// one makes writing pointless.
		return overrideSource() == null && !layeredController.isLocked(getPath());
	}

	/**
	 * User-owned only — global/default/locked-global all report false.
	 */
	@Override
	public boolean isPresent()
	{
		return layeredController.getUserConfig().getNode(getPath()) != null;
	}

	/**
	 * User layer only: value equal to the default is stripped.
	 */
	@Override
	public void set(Boolean aValue)
	{
		LayeredSourceHelper.setWithStripping(this, layeredController, aValue);
	}

	private Optional<Boolean> defaultOpt()
	{
		return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
	}
}
