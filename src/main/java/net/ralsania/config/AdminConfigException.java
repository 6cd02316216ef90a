package net.ralsania.config;

import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Signals unusable <em>admin</em> configuration. The message names the affected file, or
 * "(no file)" when there is none.
 */
public class AdminConfigException extends IOException
{
    /**
     * Bumped only when the serialized form of this class changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Transient because Path is not Serializable; after deserialization getFile() returns null.
     */
    private final transient @Nullable Path file;

    public AdminConfigException(final @Nullable Path aFile, final String aDetail,
            final @Nullable Throwable aCause)
    {
        // Example: "Admin configuration (no file): bad value".
        super("Admin configuration " + (aFile != null ? aFile.toString() : "(no file)") + ": "
                + aDetail, aCause);
        file = aFile;
    }

    public AdminConfigException(final @Nullable Path aFile, final String aDetail)
    {
        this(aFile, aDetail, null);
    }

    public @Nullable Path getFile()
    {
        return file;
    }
}
