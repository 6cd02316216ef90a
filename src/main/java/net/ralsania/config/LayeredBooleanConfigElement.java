package net.ralsania.config;

import java.util.Optional;

class LayeredBooleanConfigElement extends BooleanConfigElement
{
	private final LayeredConfigController lc;

	LayeredBooleanConfigElement(LayeredConfigController aController, String aPath)
	{
		super(aController, aPath);
		this.lc = aController;
	}

	@Override
	protected boolean isLockedPolicy()
	{
		return lc.isLocked(getPath());
	}

	@Override
	protected Optional<Boolean> lockedValue()
	{
		var g = getGlobalValue();
		// A locked path reads the global value only, and any user value is ignored. The default
		// applies when global has none.
		return g.isPresent() ? g : defaultOpt();
	}

	@Override
	protected Optional<Boolean> getStored()
	{
		// The user layer wins over global, then the default applies. Overrides were already
		// handled by get.
		var u = lc.getUserConfig().getBoolean(getPath());
		if (u.isPresent()) return u;
		var g = lc.getGlobalConfig().getBoolean(getPath());
		if (g.isPresent()) return g;
		return defaultOpt();
	}

	@Override
	public Optional<Boolean> getUserValue()
	{
		return lc.getUserConfig().getBoolean(getPath());
	}

	@Override
	public Optional<Boolean> getGlobalValue()
	{
		return lc.getGlobalConfig().getBoolean(getPath());
	}

	@Override
	protected ConfigSource storedSource()
	{
		return LayeredSourceHelper.getSource(lc, getPath());
	}

	@Override
	public boolean isWritable()
	{
		// Locked paths also refuse writes, matching the controller, which drops them.
		return overrideSource() == null && !lc.isLocked(getPath());
	}

	/**
	 * User-owned only — global/default/locked-global all report false.
	 */
	@Override
	public boolean isPresent()
	{
		return lc.getUserConfig().getNode(getPath()) != null;
	}

	/**
	 * User layer only: value equal to the default is stripped.
	 */
	@Override
	public void set(Boolean aValue)
	{
		LayeredSourceHelper.setWithStripping(this, lc, aValue);
	}

	private Optional<Boolean> defaultOpt()
	{
		return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
	}
}
