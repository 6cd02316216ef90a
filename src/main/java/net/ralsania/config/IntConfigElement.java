/*
 * Int element: reads the controller's value at its path as an OptionalInt and falls back to the
 * declared default.
 */
package net.ralsania.config;

import java.util.Optional;

public class IntConfigElement extends ConfigElement<Integer>
{
	IntConfigElement(ConfigController aController, String aPath)
	{
		super(aController, aPath, Integer.class);
	}

	@Override
	protected Optional<Integer> getStored()
	{
		var oi = getController().getInt(getPath());
		// Boxes the primitive OptionalInt into Optional<Integer> to fit the generic getStored
		// contract.
		if (oi.isPresent()) return Optional.of(oi.getAsInt());
		return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
	}

	public int value()
	{
		return get().orElseThrow();
	}

	public int getOrDefault(int aDefault)
	{
		return get().orElse(aDefault);
	}
}
