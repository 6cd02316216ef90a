package net.ralsania.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;

/**
 * This is the heart of the NextGenConfig framework. A ConfigController takes care of loading and saving the config
 * and is the central point for all operations.
 * <p>
 * The core of the JSON handling is provided by the jackson library, so complex data structures in the config just work.
 * <p>
 * Data access is not handled through a predefined set of classes or some other magic information. Instead config has a
 * virtual tree structure, where every element is identified by a path like <code>"Mods.chatmod.components.0.tooltip"</code>.
 * With this approach there is no static knowledge required and the config is really dynamic and can adapt to new features in the system.
 * <p>
 * {@link ConfigElement} provides typed access to a single path, hiding the details and taking care of type conversion.
 * <p>
 * You can add listeners to be notified about changes on everything, specific paths or subtree and their children (everything
 * under a given path).
 * <p>
 * The path in {@link ConfigController} API calls is resolved without wildcards, globs or index ranges.
 */
public class ConfigController
{
   private static final System.Logger LOGGER = System.getLogger(ConfigController.class.getName());

   /** Jackson object mapper handling the JSON conversion */
   private final ObjectMapper mapper;

   /** Config file (null if ephemeral / in-memory only) */
   private final @Nullable Path filePath;

   /** In-memory JSON tree representing the root of the config */
   private ObjectNode root;

   /** when true, save() writes a gzip-compressed JSON file */
   private volatile boolean compressed;

   /** @return the config file, or {@code null} for an in-memory controller */
   @Nullable Path filePath()
   {
      return filePath;
   }

   /** Reentrant read/write lock guarding <code>root</code> */
   private final ReadWriteLock lock = new ReentrantReadWriteLock();

   /**
    * Registered change listeners, keyed by their watched path (see {@link ConfigChangeListener} for semantics).
    * <p>
    *    Note that it does not matter when you register the listener to a specific path like "whatever.test" and the path
    *    does not exist yet (as you might register in constructors). Once it is set to a value, the listener is notified
    *    (assuming it is registered at the time of the change).
    */
   private final Map<String, List<ListenerHolder>> listeners = new ConcurrentHashMap<>();

   /** A registered {@link ConfigChangeListener}, either held strongly or weakly */
   private sealed interface ListenerHolder permits StrongHolder, WeakHolder
   {
      /** @return the listener, or {@code null} if a weak listener has been garbage-collected */
      @Nullable ConfigChangeListener get();
   }

   /** A listener held strongly — the controller keeps it alive */
   private record StrongHolder(ConfigChangeListener listener) implements ListenerHolder
   {
      @Override
      public ConfigChangeListener get()
      {
         return listener;
      }
   }

   /**
    * A listener held weakly — the controller does <b>not</b> keep it alive, so the registering object's lifetime stays
    * under its own control. Such handles are pruned lazily by {@link #dispatch} and {@link #register} once the owner
    * has been garbage-collected.
    */
   private static final class WeakHolder implements ListenerHolder
   {
      private final WeakReference<ConfigChangeListener> ref;

      WeakHolder(ConfigChangeListener aListener)
      {
         ref = new WeakReference<>(aListener);
      }

      @Override
      public @Nullable ConfigChangeListener get()
      {
         return ref.get();
      }
   }

   /**
    * Creates a <b>file-backed</b> controller using a fresh {@link ObjectMapper} with indented output enabled.
    * <p>
    * Nothing is read or created on disk here: the first {@link #save()} writes the file (creating parent directories
    * as needed), and {@link #load()} reads it back.
    * <p>
    * The in-memory root starts as an empty JSON object until {@link #load()} reads the file.
    *
    * @param aFilePath path of the config file to save (and load)
    */
   public ConfigController(Path aFilePath)
   {
      // Indented output keeps the saved plain JSON file readable.
      this(aFilePath, new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT));
   }

   /**
    * Creates a controller with a caller-provided {@link ObjectMapper}.
    * <p>
    * For <b>file-backed</b> persistence pass the file path; {@link #save()} then writes to it (plain JSON, or gzip when
    * {@link #setCompressed(boolean)} is enabled). For <b>ephemeral / in-memory only</b> use pass {@code null};
    * {@link #save()} becomes a no-op. The caller owns the mapper and is responsible for its configuration. The in-memory
    * root starts as an empty object. The mapper is shared (not copied), so register modules on it before use.
    *
    * @param aFilePath path of the config file to save, or {@code null} for an ephemeral, memory-only controller
    * @param aMapper   the mapper to use for JSON conversion
    */
   public ConfigController(@Nullable Path aFilePath, ObjectMapper aMapper)
   {
      filePath = aFilePath;
      mapper   = aMapper;
      // Until load() runs, every getter sees an empty config.
      root     = mapper.createObjectNode();
   }

   /**
    * Registers a Jackson {@link com.fasterxml.jackson.databind.Module} on the mapper used by this controller, and returns
    * this controller for chaining.
    * <p>
    * Thread safety: register modules during initialization before concurrent usage starts.
    *
    * @see #getMapper()
    */
   public ConfigController addModule(com.fasterxml.jackson.databind.Module aModule)
   {
      this.mapper.registerModule(aModule);
      return this;
   }

   /**
    * Returns the underlying Jackson {@link ObjectMapper} used for all JSON conversion.
    *
    * @return the controller's {@link ObjectMapper}
    * @see #addModule(com.fasterxml.jackson.databind.Module)
    */
   public ObjectMapper getMapper()
   {
      return mapper;
   }

   // --- Compression ----------------------------------------------------------------------------

   /**
    * Enables or disables gzip compression for the saved file. When {@code true}, {@link #save()} writes a gzip-compressed
    * JSON file; {@link #load()} always auto-detects the format from the gzip magic bytes.
    * @param aCompressed {@code true} to compress on save; {@code false} for plain JSON output
    * @return this controller for chaining
    */
   public ConfigController setCompressed(boolean aCompressed)
   {
      // The field is volatile so a save on another thread sees the setting. A file written in the
      // other format still loads, because load detects gzip itself.
      compressed = aCompressed;
      return this;
   }

   /** @return {@code true} if {@link #save()} writes a gzip-compressed file */
   public boolean isCompressed()
   {
      return compressed;
   }

   // --- Load -----------------------------------------------------------------------------------

   /**
    * Loads the JSON file from disk into the in-memory root.
    * <p>
    * If the file does not exist, the root is reset to an empty object. If the file is syntactically invalid,
    * Jackson parsing errors are thrown as {@link IOException}. Gzip-compressed files are detected automatically.
    * <p>
    * Thread safety: uses write lock for full-file replacement.
    *
    * @throws IOException if reading the file fails or if the file is invalid JSON
    */
   public void load() throws IOException
   {
      lock.writeLock().lock();
      try
      {
         JsonNode loaded = readFile(false);
         // A missing file and any non-object root (array, scalar, or MissingNode for an empty
         // file) all become an empty object; e.g. a file holding [1,2] loads as {}. If readFile
         // throws, the previous root stays in place. No listeners are notified.
         root = (loaded instanceof ObjectNode on) ? on : mapper.createObjectNode();
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   /**
    * Loads and validates the config file <b>strictly</b>: unlike {@link #load()}, trailing tokens and duplicate keys
    * fail the parse, and an empty file or a non-object root throws {@link AdminConfigException}. A missing file yields
    * an empty object.
    * <p>
    * The returned {@link ObjectNode} is a <b>detached</b> tree that this controller does <b>not</b> adopt — pass it to
    * {@link #replaceRoot(ObjectNode)} to make it live. Does not modify controller state.
    *
    * @return the loaded, validated root tree (detached — not yet this controller's root)
    * @throws AdminConfigException if the file cannot be parsed, is empty, or its root is not an object
    */
   ObjectNode readStrictly() throws AdminConfigException
   {
      JsonNode loaded;
      try
      {
         loaded = readFile(true);
      }
      catch (IOException ex)
      {
         throw new AdminConfigException(filePath, "cannot be read as JSON (" + ex.getMessage() + ")", ex);
      }

      // null here means there is no file path or no file, and that counts as a valid empty config.
      if (loaded == null)
      {
         return mapper.createObjectNode();
      }
      if (loaded instanceof ObjectNode on)
      {
         return on;
      }
      // The node type name is lowercased for the message, e.g. a file holding 42 reports "found
      // number".
      throw new AdminConfigException(filePath,
         loaded.isMissingNode() ? "the file is empty"
                                : "the root is not a JSON object (found " + loaded.getNodeType().name().toLowerCase(Locale.ROOT) + ")");
   }

   /**
    * Swaps the candidate root in as this controller's live root, <b>without</b> persisting or firing listeners.
    * @param aRoot the candidate root, adopted as the live root
    */
   void replaceRoot(ObjectNode aRoot)
   {
      lock.writeLock().lock();
      try
      {
         // The tree is adopted as given, with no save and no listener notification.
         root = aRoot;
      }
      finally
      {
         lock.writeLock().unlock();
      }
   }

   /**
    * Reads and parses the backing file, transparently supporting gzip.
    *
    * @param aStrict {@code true} to fail on trailing tokens and duplicate keys ({@link #readStrictly()});
    *                {@code false} for the mapper's default parse ({@link #load()})
    * @return the parsed root node, or {@code null} if there is no file path or the file does not exist; may be
    *         {@link MissingNode} for empty input
    */
   private @Nullable JsonNode readFile(boolean aStrict) throws IOException
   {
      if (filePath == null || !Files.exists(filePath))
      {
         return null;
      }
      // Files.newInputStream does not support mark/reset, so the BufferedInputStream is required
      // for isGzipped to peek and rewind. Both resources wrap the same raw stream, so closing one
      // also closes the other.
      try (InputStream raw = new BufferedInputStream(Files.newInputStream(filePath));
           InputStream in  = isGzipped(raw) ? new GZIPInputStream(raw) : raw)
      {
         // Strict mode rejects input such as "{} {}" (trailing tokens) and {"a":1,"a":2}
         // (duplicate key). The default parse accepts both.
         JsonNode loaded = aStrict
            ? mapper.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .with(StreamReadFeature.STRICT_DUPLICATE_DETECTION).readTree(in)
            : mapper.readTree(in);
         // Empty input is normalized to MissingNode so that null keeps meaning "no file" and
         // readStrictly can report an empty file.
         return (loaded != null) ? loaded : MissingNode.getInstance();
      }
   }

   /** Peeks the first two bytes of the stream to detect the gzip magic header, resetting the stream afterwards. */
   private static boolean isGzipped(InputStream aStream) throws IOException
   {
      // A read at end of stream returns -1, so an empty or one-byte file is never taken for gzip.
      // The mark limit of 2 covers exactly the two peeked bytes.
      aStream.mark(2);
      int b1 = aStream.read();
      int b2 = aStream.read();
      aStream.reset();
      return b1 == 0x1f && b2 == 0x8b;
   }

   // --- Save -----------------------------------------------------------------------------------

   /**
    * Writes the current in-memory root to disk by writing to a temporary sibling file first and then moving it into
    * place, so a crash mid-write never leaves a truncated config. Falls back to a plain replace on file systems that do
    * not support atomic moves. If {@link #isCompressed()} is {@code true}, writes gzip-compressed JSON.
    * <p>
    * Thread safety: uses read lock for snapshot stability during serialization.
    *
    * @throws IOException if writing fails
    */
   public void save() throws IOException
   {
      // The read lock keeps set, remove and load from changing the root during serialization.
      // Concurrent saves can run together, since each gets its own unique temp file and the last
      // move wins.
      lock.readLock().lock();
      try
      {
         // With no file path, save does nothing and does not throw.
         if (filePath != null)
         {
            // Fail with a clear message when the path has no parent directory.
            Path parent = filePath.getParent();
            if (parent == null)
            {
               throw new IOException("Cannot save: configuration path has no parent directory: " + filePath);
            }
            // This does nothing when the directories already exist.
            Files.createDirectories(parent);
            // Write to a hidden temp file in the same directory, then move it over the real file.
            // The temp file must live on the same filesystem for the move to be atomic.
            Path tmp = Files.createTempFile(parent, ".config-", ".tmp");
            try
            {
               if (compressed)
               {
                  // The gzip trailer is only written when this stream closes, so the try block
                  // must end before the file is moved into place.
                  try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(tmp)))
                  {
                     mapper.writeValue(out, root);
                  }
               }
               else
               {
                  mapper.writeValue(tmp.toFile(), root);
               }
               try
               {
                  Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING,
                             StandardCopyOption.ATOMIC_MOVE);
               }
               catch (AtomicMoveNotSupportedException e)
               {
                  // Without atomic move support the file is still replaced, just not atomically.
                  Files.move(tmp, filePath, StandardCopyOption.REPLACE_EXISTING);
               }
            }
            catch (IOException ex)
            {
               // The temp file is deleted before rethrowing, so a failed write or move does not leave
               // .config-*.tmp files behind.
               Files.deleteIfExists(tmp);
               throw ex;
            }
         }
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   // --- Node access ----------------------------------------------------------------------------

   /**
    * Returns the raw Jackson {@link JsonNode} at the given path, or {@code null} if not present.
    *
    * @param aPath dot-notation path, e.g. {@code "server.port"}
    * @return the node, or {@code null} if the path does not exist
    */
   public @Nullable JsonNode getNode(String aPath)
   {
      lock.readLock().lock();
      try
      {
         JsonNode node = navigate(root, ConfigPath.parse(aPath));
         // An explicit JSON null is returned as a NullNode, not as null; only absent paths give
         // null.
         return (node != null && !node.isMissingNode()) ? node : null;
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   // --- Typed getters (Optional variants — no default fallback, use element() for per-path defaults) ---

   public java.util.Optional<String> getString(String aPath)
   {
      JsonNode node = getNode(aPath);
      // asText on an object or array gives an empty string rather than empty.
      return (node != null && !node.isNull()) ? java.util.Optional.of(node.asText()) : java.util.Optional.empty();
   }

   public OptionalInt getInt(String aPath)
   {
      JsonNode node = getNode(aPath);
      // asInt does not fail on a wrong type: a non-numeric string such as "abc" gives 0, while
      // "12" gives 12. A present value of the wrong type therefore yields a value, not empty.
      return (node != null && !node.isNull()) ? OptionalInt.of(node.asInt()) : OptionalInt.empty();
   }

   public OptionalLong getLong(String aPath)
   {
      JsonNode node = getNode(aPath);
      return (node != null && !node.isNull()) ? OptionalLong.of(node.asLong()) : OptionalLong.empty();
   }

   public OptionalDouble getDouble(String aPath)
   {
      JsonNode node = getNode(aPath);
      return (node != null && !node.isNull()) ? OptionalDouble.of(node.asDouble()) : OptionalDouble.empty();
   }

   public java.util.Optional<Boolean> getBoolean(String aPath)
   {
      JsonNode node = getNode(aPath);
      // asBoolean gives true only for true, "true" or a non-zero number; other text gives false.
      return (node != null && !node.isNull()) ? java.util.Optional.of(node.asBoolean()) : java.util.Optional.empty();
   }

   /**
    * Converts the JSON node at the given path into an instance of <code>aType</code> using Jackson.
    * Returns empty if the path is missing, null, or the value cannot be converted (a warning is logged in that case).
    *
    * @param <T> target type
    * @param aPath dot-notation path
    * @param aType target class
    * @return Optional containing the converted instance; empty if the path was missing or could not be converted
    */
   public <T> java.util.Optional<T> getObject(String aPath, Class<T> aType)
   {
      JsonNode node = getNode(aPath);
      if (node == null || node.isNull())
      {
         return java.util.Optional.empty();
      }
      try
      {
         return java.util.Optional.of(mapper.treeToValue(node, aType));
      }
      catch (JsonProcessingException | RuntimeException ex)
      {
         LOGGER.log(System.Logger.Level.WARNING,
                    "Config value at \"" + aPath + "\" cannot be read as " + aType.getSimpleName()
                    + " \u2014 falling back to the default: " + ex.getMessage());
         return java.util.Optional.empty();
      }
   }

   /**
    * Converts the JSON node at the given path into an instance of <code>aType</code> using Jackson, supporting generic
    * types. Returns empty if the path is missing, null, or the value cannot be converted (a warning is logged in that
    * case).
    *
    * @param <T> target type
    * @param aPath dot-notation path
    * @param aType target jackson type
    * @return Optional containing the converted instance
    */
   public <T> java.util.Optional<T> getObject(String aPath, JavaType aType)
   {
      JsonNode node = getNode(aPath);
      if (node == null || node.isNull())
      {
         return java.util.Optional.empty();
      }
      try
      {
         return java.util.Optional.of(mapper.treeToValue(node, aType));
      }
      catch (JsonProcessingException | RuntimeException ex)
      {
         LOGGER.log(System.Logger.Level.WARNING,
                    "Config value at \"" + aPath + "\" cannot be read as " + aType
                    + " \u2014 falling back to the default: " + ex.getMessage());
         return java.util.Optional.empty();
      }
   }

   /**
    * Reads a JSON array at the given path and converts each element to <code>aElementType</code>.
    * Returns an empty list if the path does not exist, is not an array, or cannot be converted.
    *
    * @param <T> element type
    * @param aPath dot-notation path pointing to a JSON array
    * @param aElementType target type for each element
    * @return list of converted elements, or empty list if the node is missing, not an array or not convertible
    */
   public <T> List<T> getList(String aPath, Class<T> aElementType)
   {
      JsonNode node = getNode(aPath);
      // A JSON null is not an array, so it also yields an empty list.
      if (node == null || !node.isArray())
      {
         return List.of();
      }
      try
      {
         CollectionType type = mapper.getTypeFactory().constructCollectionType(List.class, aElementType);
         // Any conversion failure yields an empty list without a warning, unlike getObject.
         return mapper.convertValue(node, type);
      }
      catch (Exception e)
      {
         return List.of();
      }
   }

   // --- Typed element API ----------------------------------------------------------------------

   /**
    * Creates an {@link ConfigElement} bound to the given path.
    * <p>
    * Example:
    * <pre>{@code
    * ConfigElement<Integer> port = controller.element("server.port", Integer.class);
    * port.set(8080);
    * int p = port.get();
    * }</pre>
    *
    * @param <T> target type
    * @param aPath dot-notation path
    * @param aType target class
    * @return an {@link ConfigElement} bound to the given path
    */
   public <T> ConfigElement<T> element(String aPath, Class<T> aType)
   {
      return new ConfigElement<>(this, aPath, aType);
   }

   /**
    * Creates an {@link ConfigElement} with default value support. If the path has no value yet and the default is not
    * {@code null}, the default is written to the config and the element is returned.
    * <p>
    * Example:
    * <pre>{@code
    * ConfigElement<Boolean> rich = controller.element("chatmod.showRichTooltips", Boolean.class, true);
    * }</pre>
    *
    * @param <T> target type
    * @param aPath dot-notation path
    * @param aType target class
    * @param aDefault default value if path does not yet exist
    * @return an {@link ConfigElement} bound to the given path
    */
   public <T> ConfigElement<T> element(String aPath, Class<T> aType, T aDefault)
   {
      ConfigElement<T> elem = element(aPath, aType);
      // The default is written through set, so it fires listeners but is not saved to disk until
      // save() runs. A null default leaves the path absent.
      if (!elem.isPresent() && aDefault != null)
      {
         elem.set(aDefault);
      }
      return elem;
   }

   // --- Typed primitive element API ------------------------------------------------------------

   /** Creates a {@link StringConfigElement} bound to the given path. @see StringConfigElement */
   public StringConfigElement stringElement(String aPath)
   {
      return new StringConfigElement(this, aPath);
   }

   /** Creates a {@link StringConfigElement} with a default value. @see StringConfigElement */
   public StringConfigElement stringElement(String aPath, String aDefault)
   {
      StringConfigElement elem = stringElement(aPath);
      if (!elem.isPresent() && aDefault != null) { elem.set(aDefault); }
      return elem;
   }

   /** Creates an {@link IntConfigElement} bound to the given path. @see IntConfigElement */
   public IntConfigElement intElement(String aPath)
   {
      return new IntConfigElement(this, aPath);
   }

   /** Creates an {@link IntConfigElement} with a default value. @see IntConfigElement */
   public IntConfigElement intElement(String aPath, int aDefault)
   {
      IntConfigElement elem = intElement(aPath);
      // A primitive default is always written when the value is not present.
      if (!elem.isPresent()) { elem.set(aDefault); }
      return elem;
   }

   /** Creates a {@link LongConfigElement} bound to the given path. @see LongConfigElement */
   public LongConfigElement longElement(String aPath)
   {
      return new LongConfigElement(this, aPath);
   }

   /** Creates a {@link LongConfigElement} with a default value. @see LongConfigElement */
   public LongConfigElement longElement(String aPath, long aDefault)
   {
      LongConfigElement elem = longElement(aPath);
      if (!elem.isPresent()) { elem.set(aDefault); }
      return elem;
   }

   /** Creates a {@link DoubleConfigElement} bound to the given path. @see DoubleConfigElement */
   public DoubleConfigElement doubleElement(String aPath)
   {
      return new DoubleConfigElement(this, aPath);
   }

   /** Creates a {@link DoubleConfigElement} with a default value. @see DoubleConfigElement */
   public DoubleConfigElement doubleElement(String aPath, double aDefault)
   {
      DoubleConfigElement elem = doubleElement(aPath);
      if (!elem.isPresent()) { elem.set(aDefault); }
      return elem;
   }

   /** Creates a {@link BooleanConfigElement} bound to the given path. @see BooleanConfigElement */
   public BooleanConfigElement booleanElement(String aPath)
   {
      return new BooleanConfigElement(this, aPath);
   }

   /** Creates a {@link BooleanConfigElement} with a default value. @see BooleanConfigElement */
   public BooleanConfigElement booleanElement(String aPath, boolean aDefault)
   {
      BooleanConfigElement elem = booleanElement(aPath);
      if (!elem.isPresent()) { elem.set(aDefault); }
      return elem;
   }

   // --- Mutation -------------------------------------------------------------------------------

   /**
    * Sets the value at the given path.
    * <p>
    * The value can be one of the following:
    * <ul>
    *    <li>any supported primitive e.g. <code>String</code>, <code>double</code>, ...</li>
    *    <li>a Jackson <code>JsonNode</code> tree,</li>
    *    <li>a map, a list, POJO, ... — the controller converts using the configured {@link ObjectMapper}</li>
    * </ul>
    * <p>
    * Special case: if the value is <code>null</code>, a JSON null is stored at the path.
    * <p>
    * Note: values are converted into a <code>JsonNode</code> immediately (snapshot behavior for later changes
    * on the corresponding object in memory).
    *
    * @param aPath key path like "players.123.uuid"
    * @param aValue new value
    */
   public void set(String aPath, Object aValue)
   {
      lock.writeLock().lock();
      JsonNode oldValue;
      JsonNode newValue;
      List<ConfigPath.Segment> segments;
      try
      {
         segments = ConfigPath.parse(aPath);
         // An existing MissingNode and a missing path are both treated as "no old value".
         oldValue = navigate(root, segments);
         // Treat MissingNode as absent so no-op guard and listener oldValue agree with getNode()
         if (oldValue != null && oldValue.isMissingNode()) oldValue = null;
         newValue = toJsonNode(aValue);
         setNode(root, segments, 0, newValue);
      }
      finally
      {
         lock.writeLock().unlock();
      }

      // Skip no-op writes: no listener notification if value has not changed
      if (!Objects.equals(oldValue, newValue))
      {
         // Listeners run after the write lock is released, so a listener may read or write the
         // config itself. Events from concurrent set calls can reach listeners in either order.
         fireListeners(aPath, oldValue, newValue);
         fireDescendantListeners(segments, oldValue, newValue);
      }
   }

   /**
    * Removes the value at the given path.
    * <p>
    * Array elements are removed (later indices shift), consistent with {@code JsonNode#remove}.
    * <p>
    * If the path does not exist, this method does nothing.
    * <p>
    * Thread safety: uses write lock for full mutation snapshot (get old value → remove node).
    *
    * @param aPath key path like {@code "players.123.uuid"}
    */
   public void remove(String aPath)
   {
      removeReturning(aPath);
   }

   /**
    * Removes the value at {@code aPath} and returns the <em>previous</em> node (or {@code null} if the path did not
    * exist), so a caller can roll the removal back. Shares the exact remove-and-notify logic of {@link #remove(String)}.
    *
    * @param aPath dot-notation path to remove
    * @return the removed node, or {@code null} when the path was absent
    */
   @Nullable JsonNode removeReturning(String aPath)
   {
      return removeReturning(aPath, false);
   }

   /**
    * Removes the value at {@code aPath} and returns the <em>previous</em> node (or {@code null} if the path did not
    * exist), so a caller can roll the removal back.
    *
    * @param aPath           dot-notation path to remove
    * @param aKeepPositions  if {@code true} and the <em>final</em> segment is an array index, the slot is nulled instead
    *                        of shifting; all other removals behave exactly like the one-arg form
    * @return the removed node, or {@code null} when the path was absent
    */
   @Nullable JsonNode removeReturning(String aPath, boolean aKeepPositions)
   {
      lock.writeLock().lock();
      JsonNode oldValue;
      List<ConfigPath.Segment> segments;
      try
      {
         segments = ConfigPath.parse(aPath);
         oldValue = navigate(root, segments);
         // An absent path returns before any change, and no listener fires.
         if (oldValue == null || oldValue.isMissingNode()) return null; // nothing to remove
         if (aKeepPositions && (segments.getLast() instanceof ConfigPath.IndexSegment))
         {
            // Null the slot instead of shifting, so the indices of the following siblings stay unchanged.
            setNode(root, segments, 0, mapper.nullNode());
         }
         else
         {
            removeNode(root, segments, 0);
         }
      }
      finally
      {
         lock.writeLock().unlock();
      }
      // Listeners run after the lock is released, as in set.
      fireListeners(aPath, oldValue, null);
      fireDescendantListeners(segments, oldValue, null);
      return oldValue;
   }

   /**
    * Directly notifies listeners of a value change without touching the config tree.
    *
    * @param aPath dot-notation path of the changed element
    * @param aOldValue JSON tree snapshot before the change
    * @param aNewValue JSON tree snapshot after the change
    */
   void fireChange(String aPath, @Nullable JsonNode aOldValue, @Nullable JsonNode aNewValue)
   {
      fireListeners(aPath, aOldValue, aNewValue);
      // No lock is taken, and the tree is neither read nor changed; listeners receive exactly the
      // values passed in.
      fireDescendantListeners(ConfigPath.parse(aPath), aOldValue, aNewValue);
   }

   /**
    * Returns the current root object.
    * @return the current root {@link ObjectNode}; do not mutate it — it is live, and the mutation paths
    *         ({@link #set}, {@link #remove}) navigate and mutate the <em>same</em> instance, so editing it directly
    *         bypasses the controller's locking and listener notification
    */
   public ObjectNode getRoot()
   {
      lock.readLock().lock();
      try
      {
         // The lock only guarantees the caller sees the latest root assigned by load or
         // replaceRoot; the returned object is still the live one.
         return root;
      }
      finally
      {
         lock.readLock().unlock();
      }
   }

   // --- Listeners ------------------------------------------------------------------------------

   /**
    * Registers a change listener for a specific path/subtree. Listener is notified when value at this path (or children
    * under this subtree) changes.
    *
    * @param aPathPrefix dot-notation prefix — fires for this path and all its descendants; empty string fires for every
    *                    change in the entire config
    * @param aListener listener to be added
    */
   public void addListener(String aPathPrefix, ConfigChangeListener aListener)
   {
      register(aPathPrefix, new StrongHolder(aListener));
   }

   /**
    * Registers a change listener held <b>weakly</b>: the controller keeps no strong reference, so the listener is
    * removed automatically once it is garbage-collected (lazily, on the next change or registration).
    * Once the listener has been collected it never fires again.
    *
    * @param aPathPrefix dot-notation prefix — fires for this path and all its descendants; empty string fires for every
    *                    change in the entire config
    * @param aListener listener to be added (held weakly)
    */
   public void addWeakListener(String aPathPrefix, ConfigChangeListener aListener)
   {
      // Only a weak reference is kept, so a listener with no other strong reference (e.g. an
      // inline lambda) can be collected and stop firing at any time.
      register(aPathPrefix, new WeakHolder(aListener));
   }

   /** Appends a holder to the prefix list (creating it on first use), pruning dead weak holders first. */
   private void register(String aPathPrefix, ListenerHolder aHolder)
   {
      // CopyOnWriteArrayList lets dispatch iterate a snapshot while listeners are added or
      // removed, including a listener removing itself during its own callback. Registering the
      // same listener twice makes it fire twice.
      List<ListenerHolder> list = listeners.computeIfAbsent(aPathPrefix, s -> new CopyOnWriteArrayList<>());
      list.removeIf(h -> h.get() == null);
      list.add(aHolder);
   }

   /**
    * Removes exactly the listener that was registered for this prefix (matched by identity), together with any
    * garbage-collected weak listeners under the same prefix. Pass the <em>same</em> instance that was passed to the
    * matching {@link #addListener(String, ConfigChangeListener)}/{@link #addWeakListener}.
    *
    * Removal is indexed directly by prefix string, so an already-removed listener is a silent no-op.
    *
    * @param aPathPrefix prefix under which the listener was registered (must match that registration's prefix)
    * @param aListener the listener instance to remove (identity comparison)
    */
   public void removeListener(String aPathPrefix, ConfigChangeListener aListener)
   {
      List<ListenerHolder> list = listeners.get(aPathPrefix);
      if (list != null)
      {
         list.removeIf(h -> {
            ConfigChangeListener l = h.get();
            // Matching is by identity and within this prefix only. An equal but different
            // instance, or the same listener registered under another prefix, stays registered.
            return l == null || l == aListener;
         });
      }
   }

   /** Delivers {@code aEvent} to every live listener in {@code aList}, pruning dead weak holders and isolating thrown errors. */
   private void dispatch(List<ListenerHolder> aList, ConfigChangeEvent aEvent)
   {
      // Dead holders are collected and removed after the loop, because iterators of a
      // CopyOnWriteArrayList do not support remove.
      List<ListenerHolder> dead = null;
      for (ListenerHolder holder : aList)
      {
         ConfigChangeListener listener = holder.get();
         if (listener == null)
         {
            if (dead == null) dead = new ArrayList<>();
            dead.add(holder);
            continue;
         }
         try
         {
            listener.onConfigChanged(aEvent);
         }
         catch (RuntimeException ex)
         {
            LOGGER.log(System.Logger.Level.WARNING, "Config change listener threw for path " + aEvent.path(), ex);
         }
      }
      // Dead entries are only WeakHolders, which use identity equality, so exactly those holders
      // are removed.
      if (dead != null) aList.removeAll(dead);
   }

   /**
    * Fires all listeners when value at aPath changed from aOldValue to aNewValue.
    * <p>
    * Remark: a listener is notified when its registered prefix is <i>aPath</i> itself or one of its ancestors.
    *
    * @param aPath                              path that was changed
    * @param aOldValue                          old value for path that is represented by <i>aPath</i>
    * @param aNewValue                          new value for path that is represented by <i>aPath</i>
    */
   private void fireListeners(String aPath, @Nullable JsonNode aOldValue, @Nullable JsonNode aNewValue)
   {
      ConfigChangeEvent event = new ConfigChangeEvent(aPath, aOldValue, aNewValue);
      // dead weak holders are pruned lazily by dispatch as each matching prefix is visited
      for (Iterator<Map.Entry<String, List<ListenerHolder>>> it = listeners.entrySet().iterator(); it.hasNext(); )
      {
         Map.Entry<String, List<ListenerHolder>> entry = it.next();
         // The map gives no iteration order, so listeners on different prefixes fire in no defined
         // order. Within one prefix they fire in registration order.
         if (ConfigPath.isDescendantOrSelf(aPath, entry.getKey()))
         {
            dispatch(entry.getValue(), event);
         }
      }
   }

   /**
    * After a whole <b>subtree</b> at aSetSegments was replaced or removed, also notify listeners registered on
    * paths <em>inside</em> that subtree but <em>deeper</em> than it — e.g. {@code mods.modid.enabled} listeners when
    * {@code mods.modid} is rewritten wholesale.
    * We diff the old vs new nodes at each deeper listener's path to fire exactly the relevant
    * (old,new) values with the listener's own prefix, without touching unrelated siblings.
    * <p>
    * Note: Listeners equal to or above the set path are handled by {@link #fireListeners} (prefix match) and are skipped here.
    *
    * @param aSetSegments segments of the path that was set
    * @param aOld the old value at the set path
    * @param aNew the new value at the set path
    */
   private void fireDescendantListeners(List<ConfigPath.Segment> aSetSegments, @Nullable JsonNode aOld,
         @Nullable JsonNode aNew)
   {
      // Only a container on either side can have paths below the set path. For example, replacing
      // "mods.modid" {"enabled":true} with {"enabled":false} also notifies a listener on
      // "mods.modid.enabled" with (true, false).
      boolean oldContainer = (aOld != null && aOld.isContainerNode());
      boolean newContainer = (aNew != null && aNew.isContainerNode());
      if (!oldContainer && !newContainer)
      {
         return; // scalar -> scalar, there's no child notification required
      }
      for (Iterator<Map.Entry<String, List<ListenerHolder>>> it = listeners.entrySet().iterator(); it.hasNext(); )
      {
         Map.Entry<String, List<ListenerHolder>> entry = it.next();
         String lp = entry.getKey();
         // Only descendants of the set path (deeper than it); prefix == set path handled elsewhere, ancestors nothing to do
         List<ConfigPath.Segment> rel = relativeUnder(aSetSegments, ConfigPath.parse(lp));
         if (rel == null)
         {
            continue;
         }
         // Navigating into a scalar old or new value gives null, so a path that appears or
         // disappears is reported with null on that side.
         JsonNode oldAt = subNode(aOld, rel);
         JsonNode newAt = subNode(aNew, rel);
         // Each deeper listener fires only when its own value differs. Replacing {"a":1,"b":2}
         // with {"a":1,"b":3} notifies "x.b" but not "x.a".
         if (!Objects.equals(oldAt, newAt))
         {
            dispatch(entry.getValue(), new ConfigChangeEvent(lp, oldAt, newAt));
         }
      }
   }

   /** Node at {@code rel} within {@code aRoot}, or {@code null} if absent/root itself missing. */
   private @Nullable JsonNode subNode(@Nullable JsonNode aRoot, List<ConfigPath.Segment> aRel)
   {
      if (aRoot == null)
      {
         return null;
      }
      JsonNode n = navigate(aRoot, aRel);
      return (n != null && !n.isMissingNode()) ? n : null;
   }

   /**
    * @return the segments of {@code aListener} that lie strictly below {@code aSet}, or {@code null} if the listener is
    *         at/above the set path or diverges from it (unrelated subtree). The empty set path means "whole root".
    */
   private static @Nullable List<ConfigPath.Segment> relativeUnder(List<ConfigPath.Segment> aSet, List<ConfigPath.Segment> aListener)
   {
      // Example: set path [mods, modid] with listener path [mods, modid, enabled] yields
      // [enabled]. Listener path [mods, other, x] diverges at index 1 and yields null.
      if (aListener.size() <= aSet.size())
      {
         return null; // equal (handled by prefix match) or above (nothing under it to notify)
      }
      for (int i = 0; i < aSet.size(); i++)
      {
         if (!aSet.get(i).equals(aListener.get(i)))
         {
            return null; // different branch
         }
      }
      return aListener.subList(aSet.size(), aListener.size());
   }

   // --- Internal node navigation ---------------------------------------------------------------

   /**
    * Navigates the JSON tree from {@code aNode} following the given {@code aSegments} without creating anything.
    *
    * @param aNode starting node
    * @param aSegments the parsed {@link ConfigPath}
    * @return the node at the path, or {@code null} if any segment is missing or not of the expected kind
    */
   private @Nullable JsonNode navigate(@Nullable JsonNode aNode, List<ConfigPath.Segment> aSegments)
   {
      @Nullable JsonNode current = aNode;
      for (ConfigPath.Segment seg : aSegments)
      {
         // Navigation stops at a JSON null, so with a = null the path "a.b" gives null.
         if (current == null || current.isMissingNode() || current.isNull())
         {
            return null;
         }
         current = switch(seg) {
            // get(key) on an array or scalar node gives null, so a key segment on a non-object
            // ends the lookup.
            case ConfigPath.KeySegment(String key) -> current.get(key);
            case ConfigPath.IndexSegment(int pos) -> current.isArray() && pos < current.size() ? current.get(pos) : null;
         };
      }
      return current;
   }

   /**
    * Sets a value in the tree under {@code aNode} at {@code aSegments[aIdx...]}, creating intermediate
    * containers as needed. The kind of an intermediate container is chosen by the <em>next</em> segment
    * (index → {@link ArrayNode}, otherwise object). Key and index segments mutate differently and are
    * dispatched on the segment kind.
    */
   private void setNode(JsonNode aNode, List<ConfigPath.Segment> aSegments, int aIdx, JsonNode aValue)
   {
      // With no segments nothing is written, so the root object itself is never replaced through
      // setNode.
      if (aIdx >= aSegments.size())
      {
         return;
      }
      ConfigPath.Segment seg = aSegments.get(aIdx);
      boolean isLast         = (aIdx == aSegments.size() - 1);

      switch (seg)
      {
         case ConfigPath.KeySegment(String key) ->
         {
            if (!(aNode instanceof ObjectNode on))
            {
               return; // cannot set key on non-object
            }
            if (isLast)
            {
               on.set(key, aValue);
               return;
            }

            var next = on.get(key);
            var nextSeg = aSegments.get(aIdx+1);
            // A missing slot, a JSON null or a scalar in the way is replaced by a new container,
            // discarding the scalar; e.g. setting "a.b" where a is 5 turns a into {"b": ...}. An
            // existing container of the other kind is kept, and the next level then writes
            // nothing.
            boolean needsContainer = next == null || next.isMissingNode() || next.isNull() || next.isValueNode();
            if(needsContainer)
            {
               // The next segment decides the container kind: "list.0.name" on an empty root
               // creates {"list":[{"name":...}]}.
               next = nextSeg instanceof ConfigPath.IndexSegment ? mapper.createArrayNode() : mapper.createObjectNode();
               on.set(key, next);
            }
            setNode(Objects.requireNonNull(next), aSegments, aIdx + 1, aValue);
         }

         case ConfigPath.IndexSegment(int pos) ->
         {
            if (!(aNode instanceof ArrayNode an))
            {
               return; // cannot set index on non-array
            }
            // Auto-grow the array up to and including the requested index, filling the gap with nulls
            // so writing a high index does not throw.
            while (an.size() <= pos) an.addNull();
            if (isLast)
            {
               an.set(pos, aValue);
               return;
            }

            var next = an.get(pos);
            var nextSeg = aSegments.get(aIdx+1);
            // Materialize a structural container when the slot is empty/null (a freshly auto-grown null slot or
            // an explicit null) or holds a scalar, which is discarded as in the key case above.
            if (next == null || next.isNull() || next.isValueNode())
            {
               next = nextSeg instanceof ConfigPath.IndexSegment ? mapper.createArrayNode() : mapper.createObjectNode();
               an.set(pos, next);
            }
            setNode(Objects.requireNonNull(next), aSegments, aIdx + 1, aValue);
         }
      }
   }

   /**
    * Removes the node at {@code aSegments[aIdx...]} from the tree under {@code aNode}. A no-op when the
    * path does not exist. Key segments remove object fields; index segments remove array elements by
    * <em>shifting</em> later elements (consistent with {@code JsonNode#remove}).
    */
   private void removeNode(JsonNode aNode, List<ConfigPath.Segment> aSegments, int aIdx)
   {
      if (aIdx >= aSegments.size())
      {
         return;
      }
      ConfigPath.Segment seg = aSegments.get(aIdx);
      boolean isLast         = (aIdx == aSegments.size() - 1);

      switch (seg)
      {
         case ConfigPath.KeySegment(String k) ->
         {
            if (!(aNode instanceof final ObjectNode on))
            {
               return;
            }
            if (isLast)
            {
               on.remove(k);
               return;
            }
            var child = on.get(k);
            // A missing intermediate key means there is nothing to remove.
            if (child != null)
            {
               removeNode(child, aSegments, aIdx + 1);
            }
         }

         case ConfigPath.IndexSegment(int pos) ->
         {
            if (!(aNode instanceof final ArrayNode an))
            {
               return;
            }
            if (isLast)
            {
               // An index past the end removes nothing.
               if (pos < an.size())
               {
                  an.remove(pos); // shifts later elements (JsonNode#remove semantics)
               }
               return;
            }
            if (pos < an.size())
            {
               removeNode(Objects.requireNonNull(an.get(pos)), aSegments, aIdx + 1);
            }
         }
      }
   }

   private JsonNode toJsonNode(@Nullable Object aValue)
   {
      if (aValue == null)
      {
         // null is stored as an explicit JSON null, so the path still exists afterwards and
         // getNode returns a NullNode.
         return mapper.nullNode();
      }
      if (aValue instanceof JsonNode jn)
      {
         // A JsonNode argument is stored as the same instance, not copied, so later edits to it by
         // the caller change the live tree directly.
         return jn;
      }
      // Primitives keep their boxed type, e.g. 8080 becomes an IntNode and 8080L a LongNode. The
      // equality check in set therefore counts writing 5L over a stored int 5 as a change.
      return mapper.valueToTree(aValue);
   }
}
