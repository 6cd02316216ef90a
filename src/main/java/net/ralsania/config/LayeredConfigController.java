package net.ralsania.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ConfigController} that presents one configuration assembled from two underlying files
 * with different owners:
 * <ul>
 * <li><b>user file</b> — written by the employee; the base {@link ConfigController} is bound to its path, and
 * {@link ConfigController#load() load()} re-reads it from disk</li>
 * <li><b>administrator file</b> — maintained by administrators; read here strictly</li>
 * </ul>
 * An administrator value is a default that the user can override, unless its path is locked.
 *
 * <h3>Locked paths</h3>
 * Two independent sources, <b>unioned</b> (whoever locks, the value is locked):
 * <ul>
 * <li><b>File</b> — a reserved "{@value #POLICY_KEY}" block in the administrator file ({@code { "{@value #POLICY_LOCKED_KEY}": [path, ...] }}).
 * A malformed policy is fatal.</li>
 * <li><b>Application</b> — {@link #setLockedPaths(String...)} and {@link #addLockedPaths(String...)}.</li>
 * </ul>
 * A locked path is <i>resolved from the administrator file only</i>: the user file is ignored for it. It <i>cannot be
 * set</i> ({@link #set} is a no-op) and its user entry (saved before it was locked or outside the session) is remanent
 * data that {@link #getNode} ignores until {@link #purgeLockedOverrides()} removes it.
 *
 * <h3>Resolution ({@link #getNode(String)})</h3>
 * <ol>
 * <li>locked &rarr; administrator file's value only.</li>
 * <li>otherwise &rarr; user file, if the user has a value here.</li>
 * <li>otherwise &rarr; administrator file, which becomes a default for the user.</li>
 * <li>finally &rarr; built-in default of the element.</li>
 * </ol>
 */
public class LayeredConfigController extends ConfigController {

	private static final System.Logger LOGGER = System.getLogger( LayeredConfigController.class.getName() );

	/** Reserved top-level member of the administrator file holding the policy. */
	public static final String POLICY_KEY        = "$policy";
	/** Member inside {@value #POLICY_KEY} listing the administrator-locked path prefixes. */
	public static final String POLICY_LOCKED_KEY = "locked";

	/**
	 * Grammar of a lock prefix: segments of letters, digits and _, joined by single dots, each with at most one
	 * {@code [n]} index.
	 */
	private static final Pattern PREFIX_GRAMMAR = Pattern.compile(
		"[A-Za-z0-9_]+(\\[\\d{1,9}])?(\\.[A-Za-z0-9_]+(\\[\\d{1,9}])?)*" );

	private final ConfigController userConfig;
	private final ConfigController globalConfig;
	/** Locks declared in the administrator file ({@link #load()}). */
	private volatile Set<String>   fileLocks = Set.of();
	/** Locks declared by code ({@link #setLockedPaths}). */
	private volatile Set<String>   codeLocks = Set.of();
	/** Application hook judging file lock prefixes against the settings it knows; {@code null} keeps the grammar as the only check. */
	private volatile @Nullable LockPrefixValidator lockPrefixValidator;
	/** Declared type of every element handed out via {@link #element}: the basis of the {@link #checkAdminValueTypes() type policy}. */
	private final Map<String, Set<Class<?>>> registeredTypes = new ConcurrentHashMap<>();
	/** Settings the application declared to exist at runtime through {@link #declarePaths} */
	private final Set<String>      declaredPaths   = ConcurrentHashMap.newKeySet();
	private final AtomicBoolean    bridged = new AtomicBoolean();


	/**
	 * @param aUserConfig   the user-owned file; it decides the base {@link #filePath()} and is re-read by {@link #load()}.
	 * @param aGlobalConfig the administrator file (read-only as seen by the user)
	 */
	public LayeredConfigController ( ConfigController aUserConfig, ConfigController aGlobalConfig ) {
		// The base controller is bound to the user file's path and mapper, so filePath() reports
		// the user file and never the administrator file.
		super( aUserConfig.filePath(), aUserConfig.getMapper() );
		userConfig   = aUserConfig;
		globalConfig = aGlobalConfig;
	}

	public LayeredConfigController ( ConfigController aUserConfig, Path aGlobalFile ) {
		this( aUserConfig, new ConfigController( aGlobalFile, aUserConfig.getMapper() ) );
	}

	// ───────────────────────────────────────────────────────────────────────
	// Locked paths
	// ───────────────────────────────────────────────────────────────────────

	/**
	 * Sets the administrator locks declared in the code, unioned with the locks of the administrator file. Replaces all
	 * previous locks declared in the code.
	 * <p>
	 * A prefix in wrong grammar is refused at the call-site.
	 *
	 * @param aPrefixes path prefixes
	 * @throws IllegalArgumentException for a prefix of wrong grammar
	 */
	public void setLockedPaths ( String... aPrefixes ) {
		// Every prefix is checked before anything is assigned, so one bad prefix leaves the
		// previous code locks in place. The volatile field gets a new immutable set in a single
		// write, so isLocked sees either the old set or the new one.
		codeLocks = Set.copyOf( checkedCodeLocks( aPrefixes ) );
	}

	/**
	 * Unions {@code aPrefixes} into the locks declared in the code. Unlike {@link #setLockedPaths} this keeps the
	 * locks already declared.
	 *
	 * @param aPrefixes path prefixes
	 * @throws IllegalArgumentException for a prefix of wrong grammar
	 */
	public void addLockedPaths ( String... aPrefixes ) {
		// Works on a copy of the current code locks; the TreeSet merges duplicates before the new
		// immutable set is published.
		Set<String> all = new TreeSet<>( codeLocks );
		all.addAll( checkedCodeLocks( aPrefixes ) );
		codeLocks = Set.copyOf( all );
	}

	/**
	 * Grammar check of code-side lock prefixes -- the same refusal as for file locks.
	 */
	private static List<String> checkedCodeLocks ( String... aPrefixes ) {
		// A null or empty prefix is refused here too, so no null ever reaches Set.copyOf.
		for ( String p : aPrefixes ) {
			grammarRefusal( p ).ifPresent( why -> {
				throw new IllegalArgumentException( why );
			} );
		}
		// The returned list is a view of the caller's array; both callers copy it at once.
		return Arrays.asList( aPrefixes );
	}

	/**
	 * Installs an application judgment of file lock prefixes against the settings it knows: a prefix it refuses
	 * makes {@link #load()} fail with an {@link AdminConfigException}. Only file locks are judged.
	 *
	 * @param aValidator the judgment, or {@code null} to remove it.
	 */
	public void setLockPrefixValidator ( @Nullable LockPrefixValidator aValidator ) {
		lockPrefixValidator = aValidator;
	}

	/**
	 * Whether a configuration path is locked ({@link #setLockedPaths} or the {@link #POLICY_KEY} block of the administrator file).
	 */
	public boolean isLocked ( String aPath ) {
		// The two sources are unioned, so a lock from either one is enough.
		return covered( aPath, fileLocks ) || covered( aPath, codeLocks );
	}

	/** Whether the whitelist declares {@code aPath} itself or an ancestor of it. */
	private static boolean covered ( String aPath, Set<String> aPrefixes ) {
		for ( String prefix : aPrefixes ) {
			if ( ConfigPath.isDescendantOrSelf( aPath, prefix ) ) {
				return true;
			}
		}
		return false;
	}

	/** All administrator-locked path prefixes (file + code), sorted. */
	public SortedSet<String> lockedPaths () {
		SortedSet<String> all = new TreeSet<>( fileLocks );
		all.addAll( codeLocks );
		return Collections.unmodifiableSortedSet( all );
	}

	/** Locks that match no setting at all -- loaded via the file or installed via {@link #setLockedPaths} or {@link #addLockedPaths} */
	public SortedSet<String> unmatchedLockedPaths () {
		SortedSet<String> res = new TreeSet<>();
		for ( String prefix : lockedPaths() ) {
			// A lock is matched only against elements created so far and paths declared so far, so
			// a lock checked before its elements exist is reported as unmatched.
			if ( !holdsASetting( prefix ) ) {
				res.add( prefix );
			}
		}
		return Collections.unmodifiableSortedSet( res );
	}

	/**
	 * Whether {@code aPrefix} names a setting this controller holds: a registered {@link #element} or
	 * {@link #declarePaths runtime-declared setting} at or under the prefix.
	 */
	private boolean holdsASetting ( String aPrefix ) {
		for ( String path : registeredTypes.keySet() ) {
			if ( ConfigPath.isDescendantOrSelf( path, aPrefix ) ) {
				return true;
			}
		}
		for ( String path : declaredPaths ) {
			if ( ConfigPath.isDescendantOrSelf( path, aPrefix ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Paths registered when settings were created ({@link #element}), sorted.
	 */
	public SortedSet<String> registeredPaths () {
		return Collections.unmodifiableSortedSet( new TreeSet<>( registeredTypes.keySet() ) );
	}

	/**
	 * Declares settings this controller does not register itself through an element factory, so that
	 * {@link #unmatchedLockedPaths} and {@link #purgeLockedOverrides} count them as known settings.
	 *
	 * @param aPaths paths of the declared settings.
	 */
	public void declarePaths ( Collection<String> aPaths ) {
		declaredPaths.addAll( aPaths );
	}

	/**
	 * Locked paths that have no value at all in the administrator file -- together with the lock prefix
	 * responsible (the shortest one when several match). The caller decides if it is harmful or legitimate.
	 *
	 * @param aWithDefaults the paths of the settings in question.
	 * @return map path -> lock prefix responsible, in path order; empty if every locked path has an administrator value.
	 */
	public SortedMap<String, String> lockedWithoutAdminValue ( Collection<String> aWithDefaults ) {
		SortedMap<String, String> res = new TreeMap<>();
		for ( String path : aWithDefaults ) {
			// A path with an administrator value is skipped even when it is locked.
			if ( globalConfig.getNode( path ) != null ) {
				continue;
			}
			for ( String prefix : lockedPaths() ) {
				if ( ConfigPath.isDescendantOrSelf( path, prefix ) ) {
					// When several prefixes cover a path, the shorter one wins and equal lengths
					// keep the first seen. Example: with locks "net" and "net.proxy",
					// "net.proxy.port" maps to "net".
					res.merge( path, prefix, ( a, b ) -> a.length() <= b.length() ? a : b );
				}
			}
		}
		return Collections.unmodifiableSortedMap( res );
	}

	/**
	 * Grammar check of one lock prefix.
	 *
	 * @return why the prefix is refused, or empty if it is well-formed.
	 */
	static Optional<String> grammarRefusal ( @Nullable String aPrefix ) {
		// Null and empty are both refused with the empty-prefix message.
		if ( aPrefix != null && !aPrefix.isEmpty() ) {
			// matches() needs the whole string to fit. "net.proxy[2].port" is accepted;
			// "net..port", "net." and "a[1][2]" are refused. An index has at most 9 digits, so the
			// largest, 999999999, fits an int.
			if ( !PREFIX_GRAMMAR.matcher( aPrefix ).matches() ) {
				return Optional.of( "lock prefix \"" + aPrefix
					+ "\" is not a configuration path (segments of letters, digits and _, joined by single dots, each with at most one [n] index)" );
			}
			return Optional.empty();
		}
		return Optional.of( "an empty lock prefix is not allowed (it would lock everything)" );
	}

	// ───────────────────────────────────────────────────────────────────────
	// Resolution + overlay access
	// ───────────────────────────────────────────────────────────────────────

	@Override
	public @Nullable JsonNode getNode ( String aPath ) {
		// The lock check comes first so that a remanent user entry never shows through. When the
		// administrator file has no value here, the result is null even if the user file has one.
		if ( isLocked( aPath ) ) {
			// Locked: only the administrator file counts, the user entry is remanent data this controller ignores
			return globalConfig.getNode( aPath );
		}
		JsonNode userNode = userConfig.getNode( aPath );
		if ( userNode != null ) {
			return userNode;
		}
		return globalConfig.getNode( aPath );
	}

	/** The user-owned value only (or {@code null}), ignoring locks and the administrator file. */
	public @Nullable JsonNode getUserNode ( String aPath ) {
		return userConfig.getNode( aPath );
	}

	/** The administrator-provided value only (or {@code null}), this is the administrator's default for the user. */
	public @Nullable JsonNode getGlobalNode ( String aPath ) {
		return globalConfig.getNode( aPath );
	}

	/** Writes a user value. A no-op on a locked path. */
	@Override
	public void set ( String aPath, Object aValue ) {
		// Silent: no exception, and the user controller raises no change event.
		if ( isLocked( aPath ) ) {
			return;
		}
		// Notification is done by the user controller; its events are re-raised against this controller by
		// bridgeUserLayer() once a listener is registered here.
		userConfig.set( aPath, aValue );
	}

	/** Removes the user value (the administrator default shines through again). A no-op on a locked path. */
	@Override
	public void remove ( String aPath ) {
		if ( isLocked( aPath ) ) {
			return;
		}
		userConfig.remove( aPath );
	}

	/**
	 * Registering a listener also starts re-raising the user controller's change events against this controller,
	 * with the user controller's old/new values.
	 */
	@Override
	public void addListener ( String aPathPrefix, ConfigChangeListener aListener ) {
		// The bridge is installed before the listener is added, so the listener also receives
		// user-layer changes.
		bridgeUserLayer();
		super.addListener( aPathPrefix, aListener );
	}

	@Override
	public void addWeakListener ( String aPathPrefix, ConfigChangeListener aListener ) {
		bridgeUserLayer();
		super.addWeakListener( aPathPrefix, aListener );
	}

	/** Re-raises user-layer changes against this controller -- installed exactly once, on first registration. */
	private void bridgeUserLayer () {
		// compareAndSet installs exactly one bridge even when first registrations race; a second
		// bridge would fire every change twice.
		if ( bridged.compareAndSet( false, true ) ) {
			// Only user-layer changes are bridged, and the values carried are the user layer's,
			// not the resolved ones.
			userConfig.addListener( "", ev -> fireChange( ev.path(), ev.oldValue(), ev.newValue() ) );
		}
	}

	// ───────────────────────────────────────────────────────────────────────
	// Persistence
	// ───────────────────────────────────────────────────────────────────────

	/**
	 * (Re)loads both files: the administrator file <b>first in full</b>, strictly -- its read, policy or type-policy
	 * failure leaves everything as before -- and only then the user file.
	 *
	 * @throws AdminConfigException logic admin level configuration error -- the administrator must correct the file.
	 * @throws IOException          an I/O or parse problem of either file.
	 */
	@Override
	public void load () throws IOException {
		// If the strict read throws, neither the model nor the locks have changed yet.
		ObjectNode fresh = globalConfig.readStrictly();

		// Build the policy against the fresh content before committing, a policy failure must leave the administrator
		// file's in-memory model as before.
		ConfigController candidate = new ConfigController( globalConfig.filePath(), globalConfig.getMapper() );
		candidate.replaceRoot( fresh );

		Set<String> locks = readPolicy( candidate );
		// The code locks are read once, so the whole type check judges against one consistent set.
		Set<String> code  = codeLocks; // snapshot of the code locks for the type check
		checkTypes( candidate, p -> covered( p, locks ) || covered( p, code ) );

		// The commit happens only after the policy and the type check both pass. The model and the
		// file locks are replaced in two separate writes.
		globalConfig.replaceRoot( fresh );
		fileLocks = Set.copyOf( locks );

		// The administrator file loaded intact, now the user file -- an I/O or parse fault surfaces through load()'s IOException.
		userConfig.load();

		if ( userConfig.getNode( POLICY_KEY ) != null ) {
			// Only the administrator file declares locks; a policy in the user file is ignored.
			LOGGER.log( System.Logger.Level.INFO, "Ignoring \"" + POLICY_KEY + "\" in the user configuration "
				+ userConfig.filePath() + ": only the administrator's file declares locks." );
		}
	}

	/** Reads and validates the {@link #POLICY_KEY} block -- a malformed policy is fatal. */
	private Set<String> readPolicy ( ConfigController aGlobal ) throws AdminConfigException {
		Path     file   = aGlobal.filePath();
		JsonNode policy = aGlobal.getNode( POLICY_KEY );

		Set<String> locks = new TreeSet<>();
		// A missing policy yields no file locks, so reloading a file without one clears the
		// earlier file locks.
		if ( policy == null ) {
			return locks;
		}
		if ( !policy.isObject() ) {
			throw new AdminConfigException( file, "\"" + POLICY_KEY + "\" must be a JSON object" );
		}
		Iterator<String> names = policy.fieldNames();
		while ( names.hasNext() ) {
			String name = names.next();
			// Any member other than "locked" is fatal, even when "locked" itself is valid.
			if ( !POLICY_LOCKED_KEY.equals( name ) ) {
				throw new AdminConfigException( file, "unknown key \"" + POLICY_KEY + "." + name + "\" (only \""
					+ POLICY_LOCKED_KEY + "\" is defined)" );
			}
		}
		JsonNode locked = policy.get( POLICY_LOCKED_KEY );
		// A policy object without "locked" declares no locks.
		if ( locked == null ) {
			return locks;
		}
		if ( !locked.isArray() ) {
			throw new AdminConfigException( file, "\"" + POLICY_KEY + "." + POLICY_LOCKED_KEY + "\" must be an array of path prefixes" );
		}
		// The validator is read once, so one policy read is judged by a single validator even if
		// it is replaced meanwhile.
		LockPrefixValidator validator = lockPrefixValidator;
		for ( JsonNode entry : locked ) {
			if ( !entry.isTextual() ) {
				throw new AdminConfigException( file, "\"" + POLICY_KEY + "." + POLICY_LOCKED_KEY + "\" holds an entry that is not a string: " + entry );
			}
			String           prefix = entry.asText();
			Optional<String> why    = grammarRefusal( prefix );
			// The validator sees only prefixes that passed the grammar, as its contract states.
			if ( why.isEmpty() && validator != null ) {
				why = validator.refusal( prefix );
			}
			if ( why.isPresent() ) {
				throw new AdminConfigException( file, "\"" + POLICY_KEY + "." + POLICY_LOCKED_KEY + "\": " + why.get() );
			}
			// The TreeSet drops duplicate entries.
			locks.add( prefix );
		}
		return locks;
	}

	/**
	 * Runs the registered-type check of the administrator file on demand; mismatching non-locked values are removed
	 * from the loaded administrator model.
	 *
	 * @return the ignored paths (non-locked mismatches).
	 * @throws AdminConfigException a locked setting has an inconvertible value.
	 */
	public List<String> checkAdminValueTypes () throws AdminConfigException {
		// Judged against the locks currently in force, unlike load(), which judges the fresh
		// policy.
		return checkTypes( globalConfig, this::isLocked );
	}

	/**
	 * The type policy, run against a candidate: a mismatching value on a locked path is fatal and leaves the
	 * candidate untouched. A mismatching value anywhere else is removed from the candidate, so the built-in
	 * default applies, and a warning is logged.
	 *
	 * @param aLocked predicate deciding whether a path counts as locked -- a caller checking a
	 *                <i>future</i> policy (a fresh read) must not judge against the locks in force
	 * @return the ignored paths (non-locked mismatches).
	 * @throws AdminConfigException a locked setting has an inconvertible value.
	 */
	private List<String> checkTypes ( ConfigController aGlobal, Predicate<String> aLocked ) throws AdminConfigException {
		List<String>          refused = new ArrayList<>();
		Map<String, String> ignored = new TreeMap<>();
		// The sorted copy gives a stable order for messages and removals, and elements registered
		// during the loop are not seen.
		for ( Map.Entry<String, Set<Class<?>>> e : new TreeMap<>( registeredTypes ).entrySet() ) {
			String   path = e.getKey();
			JsonNode node = aGlobal.getNode( path );
			if ( node == null ) {
				continue;
			}
			// A path registered with several types stops at its first mismatching type.
			for ( Class<?> type : e.getValue() ) {
				Optional<String> why = AdminValueTypes.mismatch( node, type, aGlobal.getMapper() );
				if ( why.isPresent() ) {
					// Locked mismatches are collected so that one exception reports all of them.
					if ( aLocked.test( path ) ) {
						refused.add( "\"" + path + "\" " + why.get() );
					} else {
						ignored.putIfAbsent( path, why.get() );
					}
					break; // path-wise the first mismatching type reports
				}
			}
		}
		// This throws before any removal, so a failure leaves the checked model untouched.
		if ( !refused.isEmpty() ) {
			throw new AdminConfigException( aGlobal.filePath(), "a locked setting holds a value of the wrong type: "
				+ String.join( "; ", refused ) );
		}
		for ( Map.Entry<String, String> e : ignored.entrySet() ) {
			aGlobal.removeReturning( e.getKey(), true );
			LOGGER.log( System.Logger.Level.WARNING, "Admin configuration " + aGlobal.filePath() + ": ignoring the "
				+ "default for \"" + e.getKey() + "\" (" + e.getValue() + "); the built-in default applies." );
		}
		// The paths come out sorted, because ignored is a TreeMap.
		return List.copyOf( ignored.keySet() );
	}

	/** Persists the user-owned file; the administrator file stays untouched. */
	@Override
	public void save () throws IOException {
		// The administrator file is never written.
		userConfig.save();
	}

	/**
	 * Drops the user-owned value of every locked path <b>that names a setting this controller holds</b>;
	 * user values under locks that name no known setting are kept.
	 * <p>
	 * An unsaved tree change is persisted by a later {@link #save()}.
	 *
	 * @return the number of purged leaf values.
	 */
	public int purgeLockedOverrides () {
		int count = 0;
		for ( Map.Entry<String, JsonNode> e : purge().entrySet() ) {
			count += countNodes( e.getValue() );
		}
		return count;
	}

	/** The paths of the purged values -- the same {@link #purge} as {@link #purgeLockedOverrides()}, without counting. */
	public List<String> purgeLockedOverridePaths () {
		return List.copyOf( purge().keySet() );
	}

	/**
	 * Destructive: the first call removes the entries, so an immediate second call returns an
	 * empty map.
	 */
	private Map<String, JsonNode> purge () {
		Map<String, JsonNode> removed = new TreeMap<>();
		for ( String prefix : lockedPaths() ) {
			// Prefixes that name no known setting are skipped, so user data under an unmatched
			// lock is kept.
			if ( !holdsASetting( prefix ) ) {
				continue;
			}
			// The whole subtree under the prefix is removed in one call.
			JsonNode old = userConfig.removeReturning( prefix, true );
			if ( old != null ) {
				removed.put( prefix, old );
			}
		}
		return removed;
	}

	/** Leaf values at and under a purged node; container nodes themselves are not counted. */
	private static int countNodes ( JsonNode aNode ) {
		// An empty object or array counts 0. Example: {"a":1,"b":[2,3]} counts 3.
		if ( aNode.isContainerNode() ) {
			int c = 0;
			for ( JsonNode child : aNode ) {
				c += countNodes( child );
			}
			return c;
		}
		return 1;
	}

	// ───────────────────────────────────────────────────────────────────────
	// Layered elements
	// ───────────────────────────────────────────────────────────────────────

	private void register ( String aPath, Class<?> aType ) {
		// A path reaching several factories collects several types, and checkTypes tests each of
		// them.
		registeredTypes.computeIfAbsent( aPath, s -> ConcurrentHashMap.newKeySet() ).add( aType );
	}

	@Override
	public <T> ConfigElement<T> element ( String aPath, Class<T> aType ) {
		register( aPath, aType );
		return new LayeredConfigElement<>( this, aPath, aType );
	}

	@Override
	public StringConfigElement stringElement ( String aPath ) {
		register( aPath, String.class );
		return new LayeredStringConfigElement( this, aPath );
	}

	@Override
	public IntConfigElement intElement ( String aPath ) {
		register( aPath, Integer.class );
		return new LayeredIntConfigElement( this, aPath );
	}

	@Override
	public LongConfigElement longElement ( String aPath ) {
		register( aPath, Long.class );
		return new LayeredLongConfigElement( this, aPath );
	}

	@Override
	public DoubleConfigElement doubleElement ( String aPath ) {
		register( aPath, Double.class );
		return new LayeredDoubleConfigElement( this, aPath );
	}

	@Override
	public BooleanConfigElement booleanElement ( String aPath ) {
		register( aPath, Boolean.class );
		return new LayeredBooleanConfigElement( this, aPath );
	}

	// Hard-default convenience factories build on the registering typed factories above.

	@Override
	public <T> ConfigElement<T> element ( String aPath, Class<T> aType, T aDefault ) {
		ConfigElement<T> elem = element( aPath, aType );
		// A null default returns the element without any default.
		return aDefault != null ? elem.withDefault( aDefault ) : elem;
	}

	@Override
	public StringConfigElement stringElement ( String aPath, String aDefault ) {
		StringConfigElement elem = stringElement( aPath );
		return aDefault != null ? elem.withDefault( aDefault ) : elem;
	}

	@Override
	public IntConfigElement intElement ( String aPath, int aDefault ) {
		// Primitive-default factories register the boxed type, here Integer.
		return intElement( aPath ).withDefault( aDefault );
	}

	@Override
	public LongConfigElement longElement ( String aPath, long aDefault ) {
		return longElement( aPath ).withDefault( aDefault );
	}

	@Override
	public DoubleConfigElement doubleElement ( String aPath, double aDefault ) {
		return doubleElement( aPath ).withDefault( aDefault );
	}

	@Override
	public BooleanConfigElement booleanElement ( String aPath, boolean aDefault ) {
		return booleanElement( aPath ).withDefault( aDefault );
	}

	// ───────────────────────────────────────────────────────────────────────
	// Layer access
	// ───────────────────────────────────────────────────────────────────────

	ConfigController getUserConfig () {
		return userConfig;
	}

	ConfigController getGlobalConfig () {
		return globalConfig;
	}
}
