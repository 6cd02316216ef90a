package net.ralsania.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * ConfigController combining a user-owned config with a read-only global config.
 *
 * <p>Reads check the user config first and fall back to the global config.
 * Paths registered as locked always read from the global config — the user
 * config is ignored for those paths.
 *
 * <p>Writes ({@link #set}), removals ({@link #remove}), and {@link #save}
 * operate on the user config only. This controller never writes
 * to the global config file.
 */
public class LayeredConfigController extends ConfigController
{
	private final ConfigController userConfig;
	private final ConfigController globalConfig;
	/**
	 * Prefixes are matched on segment boundaries, and an empty prefix locks every path.
	 */
	private final Set<String> lockedPrefixes = new HashSet<>();

	/**
	 * Creates a layered controller combining two underlying configs.
	 *
	 * @param aUserConfig   user-owned config (RW)
	 * @param aGlobalConfig global config (RO from this controller's perspective)
	 */
	public LayeredConfigController(ConfigController aUserConfig, ConfigController aGlobalConfig)
	{
		// The base takes the user config's file path and mapper.
		super(aUserConfig.filePath(), aUserConfig.getMapper());
		this.userConfig = aUserConfig;
		this.globalConfig = aGlobalConfig;
	}

	/**
	 * Sets locked paths — replaces any previously registered locked paths.
	 * Reads under a locked path always read from the global config; writes
	 * are silently ignored.
	 *
	 * @param aPrefixes locked path prefixes (descendants included)
	 */
	public void setLockedPaths(String... aPrefixes)
	{
		// Does not purge user values already stored under new prefixes; purgeLockedOverrides does
		// that.
		lockedPrefixes.clear();
		lockedPrefixes.addAll(Arrays.asList(aPrefixes));
	}

	/**
	 * Adds locked paths to the existing set.
	 *
	 * @param aPrefixes locked path prefixes (descendants included)
	 */
	public void addLockedPaths(String... aPrefixes)
	{
		lockedPrefixes.addAll(Arrays.asList(aPrefixes));
	}

	/**
	 * Tests whether a path is locked.
	 * A path is locked when it equals a locked prefix or is a descendant of one
	 * (segment-boundary, not byte-prefix).
	 *
	 * @param aPath the config path to test
	 * @return true when the path (or one of its ancestors) is locked
	 */
	public boolean isLocked(String aPath)
	{
		for (var prefix : lockedPrefixes)
		{
			if (ConfigPath.isDescendantOrSelf(aPath, prefix)) return true;
		}
		return false;
	}

	/**
	 * Returns the effective node for a path.
	 *
	 * <ul>
	 *   <li>Locked paths: global config only; user config is ignored</li>
	 *   <li>Otherwise: user config first, global config as fallback</li>
	 * </ul>
	 */
	@Override
	public @Nullable JsonNode getNode(String aPath)
	{
		// A locked path returns the global node even when it is null, with no fallback to the user
		// layer.
		if (isLocked(aPath)) return globalConfig.getNode(aPath);
		var userNode = userConfig.getNode(aPath);
		if (userNode != null) return userNode;
		return globalConfig.getNode(aPath);
	}

	/** Node present in the user layer only (raw, fallback-free). */
	public @Nullable JsonNode getUserNode(String aPath)
	{
		return userConfig.getNode(aPath);
	}

	/** Node present in the global layer only (raw, fallback-free). */
	public @Nullable JsonNode getGlobalNode(String aPath)
	{
		return globalConfig.getNode(aPath);
	}

	/**
	 * Writes a value to the user config.
	 * Silently ignored for locked paths.
	 */
	@Override
	public void set(String aPath, Object aValue)
	{
		if (isLocked(aPath)) return;
		userConfig.set(aPath, aValue);
	}

	/**
	 * Removes a value from the user config.
	 * Silently ignored for locked paths.
	 */
	@Override
	public void remove(String aPath)
	{
		if (isLocked(aPath)) return;
		userConfig.remove(aPath);
	}

	/**
	 * Force-loads both global and user configs, global first.
	 */
	@Override
	public void load() throws IOException
	{
		// Global loads first. If it throws, the user config is not loaded.
		globalConfig.load();
		userConfig.load();
	}

	/**
	 * Saves the user config to disk.
	 * The global config is read-only from this controller and is never saved.
	 */
	@Override
	public void save() throws IOException
	{
		userConfig.save();
	}

	/**
	 * Removes any user config values that sit under a locked prefix.
	 *
	 * @return the number of values removed
	 */
	public int purgeLockedOverrides()
	{
		int count = 0;
		for (var prefix : lockedPrefixes)
		{
			// With nested prefixes, whichever is processed first removes the subtree and the other
			// then finds nothing, so values are not counted twice.
			count += purgeUnder(userConfig.getRoot(), prefix);
		}
		return count;
	}

	private int purgeUnder(ObjectNode aRoot, String aPrefix)
	{
		int count = 0;
		var segments = ConfigPath.parse(aPrefix);
		// An empty prefix clears the whole user root and returns the number of top-level entries,
		// not leaves.
		if (segments.isEmpty())
		{
			int size = aRoot.size();
			aRoot.removeAll();
			return size;
		}
		JsonNode node = aRoot;
		// Walks to the parent of the last segment and returns 0 when an intermediate key or index
		// is absent.
		for (int i = 0; i < segments.size() - 1; i++)
		{
			if (segments.get(i) instanceof ConfigPath.KeySegment(var key)) node = node.get(key);
			if (segments.get(i) instanceof ConfigPath.IndexSegment(var index)) node = node.get(index);
			if (node == null) return 0;
		}
		var lastSeg = segments.getLast();
		// A prefix whose last segment is an index, such as "a[0]", removes nothing.
		if (lastSeg instanceof ConfigPath.KeySegment(var key) && node instanceof ObjectNode on)
		{
			var removed = on.remove(key);
			// Counts leaf values, so {"a":1,"b":[2,3]} counts 3. An empty object or array counts
			// 0.
			if (removed != null) count = countNodes(removed);
		}
		return count;
	}

	private int countNodes(JsonNode aNode)
	{
		if (aNode.isObject())
		{
			int c = 0;
			for (var it = aNode.properties().iterator(); it.hasNext(); ) c += countNodes(it.next().getValue());
			return c;
		}
		if (aNode.isArray())
		{
			int c = 0;
			for (var child : aNode) c += countNodes(child);
			return c;
		}
		return 1;
	}

	@Override
	public <T> ConfigElement<T> element(String aPath, Class<T> aType)
	{
		// These factories return layered elements so reads apply the lock, user, global and
		// default order.
		return new LayeredConfigElement<>(this, aPath, aType);
	}

	@Override
	public StringConfigElement stringElement(String aPath)
	{
		return new LayeredStringConfigElement(this, aPath);
	}

	@Override
	public IntConfigElement intElement(String aPath)
	{
		return new LayeredIntConfigElement(this, aPath);
	}

	@Override
	public LongConfigElement longElement(String aPath)
	{
		return new LayeredLongConfigElement(this, aPath);
	}

	@Override
	public DoubleConfigElement doubleElement(String aPath)
	{
		return new LayeredDoubleConfigElement(this, aPath);
	}

	@Override
	public BooleanConfigElement booleanElement(String aPath)
	{
		return new LayeredBooleanConfigElement(this, aPath);
	}

	ConfigController getUserConfig()
	{
		return userConfig;
	}

	ConfigController getGlobalConfig()
	{
		return globalConfig;
	}
}
