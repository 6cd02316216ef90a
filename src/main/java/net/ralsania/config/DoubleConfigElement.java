/*
 * Double element: reads the controller's value at its path as an OptionalDouble and falls back to
 * the declared default.
 */
package net.ralsania.config;

import java.util.Optional;

public class DoubleConfigElement extends ConfigElement<Double>
{
	DoubleConfigElement(ConfigController aController, String aPath)
	{
		super(aController, aPath, Double.class);
	}

	@Override
	protected Optional<Double> getStored()
	{
		var od = getController().getDouble(getPath());
		// Boxes the primitive OptionalDouble into Optional<Double> to fit the generic getStored
		// contract.
		if (od.isPresent()) return Optional.of(od.getAsDouble());
		return getDefault() != null ? Optional.of(getDefault()) : Optional.empty();
	}

	public double value()
	{
		return get().orElseThrow();
	}

	public double getOrDefault(double aDefault)
	{
		return get().orElse(aDefault);
	}
}
