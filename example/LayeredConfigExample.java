import java.awt.Rectangle;
import java.nio.file.Path;
import java.util.List;

import net.ralsania.config.AdminConfigException;
import net.ralsania.config.AwtModule;
import net.ralsania.config.ConfigController;
import net.ralsania.config.ConfigElement;
import net.ralsania.config.LayeredConfigController;
import net.ralsania.config.StringConfigElement;

/**
 * Reads a user file over an administrator file and prints each setting's value and source.
 * Arguments: user file, administrator file, and optionally a new title, which is saved to the user file.
 */
public class LayeredConfigExample
{
	public static void main(String[] aArgs) throws Exception
	{
		LayeredConfigController config = new LayeredConfigController(new ConfigController(Path.of(aArgs[0])), Path.of(aArgs[1]));
		config.addModule(new AwtModule());
		StringConfigElement title = config.stringElement("ui.title", "Untitled");
		List<ConfigElement<?>> settings = List.of(title,
			config.intElement("network.timeoutSeconds", 10),
			config.booleanElement("ui.darkMode", false),
			config.element("ui.window", Rectangle.class, new Rectangle(0, 0, 800, 600)));
		try
		{
			config.load();
		}
		catch (AdminConfigException ex)
		{
			System.err.println(ex.getMessage());
			System.exit(1);
		}
		if (aArgs.length > 2)
		{
			title.set(aArgs[2]);
			config.save();
		}
		for (ConfigElement<?> setting : settings)
		{
			System.out.println(setting.getPath() + " = " + setting.get().orElse(null) + " (" + setting.getSource() + ")");
		}
	}
}
