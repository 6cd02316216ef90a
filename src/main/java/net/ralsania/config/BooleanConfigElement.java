/*
 * Boolean element: reads the controller's boolean at its path, falling back to the declared
 * default when nothing is stored.
 */
package net.ralsania.config;

import java.util.Optional;

public class BooleanConfigElement extends ConfigElement<Boolean>
{
	BooleanConfigElement(ConfigController aController, String aPath)
	{
		super(aController, aPath, Boolean.class);
	}

	@Override
	protected Optional<Boolean> getStored()
	{
		var value = getController().getBoolean(getPath());
		if (value.isEmpty() && getDefault() != null)
		{
			return Optional.of(getDefault());
		}
		return value;
	}

	public boolean value()
	{
		// Optional.orElseThrow throws NoSuchElementException when no lock, override, stored value
		// or default yields a value.
		return get().orElseThrow();
	}

	public boolean getOrDefault(boolean aDefault)
	{
		return get().orElse(aDefault);
	}
}
