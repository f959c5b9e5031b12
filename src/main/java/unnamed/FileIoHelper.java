package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.List;
import java.util.Set;

/**
 * Thin wrappers around {@link Files}.
 */
public final class FileIoHelper {
    /**
     * Copies all bytes from an input stream to a file.
     *
     * @param in the input stream to read from
     * @param target the path to the file
     * @param options options specifying how the copy should be done
     *
     * @return the number of bytes read or written
     */
    public static long copyStreamToFile(InputStream in, Path target, CopyOption[] options)
            throws IOException
    {
        // Without REPLACE_EXISTING in options, an existing target throws
        // FileAlreadyExistsException. The stream is not closed here.
        return Files.copy(in, target, options);
    }

    /**
     * Copies all bytes from a file to an output stream.
     *
     * @param source the path to the file
     * @param out the output stream to write to
     *
     * @return the number of bytes read or written
     */
    public static long copyFileToStream(Path source, OutputStream out)
            throws IOException
    {
        // The output stream is left open and not flushed. Closing it is up to the caller.
        return Files.copy(source, out);
    }

    /**
     * Opens a file for reading, returning a BufferedReader.
     *
     * @param path the path to the file
     * @return a new buffered reader to read text from the file
     */
    public static BufferedReader newBufferedReader(Path path) throws IOException {

        // Decodes as UTF-8. Malformed input raises MalformedInputException while reading.
        return Files.newBufferedReader(path);
    }

    /**
     * Opens or creates a file for writing, returning a BufferedWriter.
     *
     * @param   path
     *          the path to the file
     * @param   options
     *          options specifying how the file is opened
     *
     * @return  a new buffered writer to write text to the file
     */
    public static BufferedWriter newBufferedWriter(Path path, OpenOption[] options)
            throws IOException
    {
        // With an empty options array, the file is created or truncated, then opened for writing.
        // Text is written as UTF-8.
        return Files.newBufferedWriter(path, options);
    }

    /**
     * Probes the content type of a file.
     *
     * @param   path
     *          the path to the file to probe
     *
     * @return  The content type of the file, or {@code null} if the content
     *          type cannot be determined
     */
    public static String probeContentType(Path path) throws IOException {
        // Null means the type could not be determined. Callers must handle it.
        return Files.probeContentType(path);
    }

    /**
     * Opens or creates a file, returning a seekable byte channel to access the
     * file.
     *
     * @param   path
     *          the path to the file to open or create
     * @param   options
     *          options specifying how the file is opened
     * @param   attrs
     *          file attributes to set atomically when creating the file
     *
     * @return  a new seekable byte channel
     */
    public static SeekableByteChannel newByteChannel(
            Path path,
            Set options,
            FileAttribute[] attrs) throws IOException
    {
        // The set is raw; its elements must be OpenOption values or the call fails at runtime.
        return Files.newByteChannel(path, options, attrs);
    }

    /**
     * Opens or creates a file, returning a seekable byte channel to access the
     * file.
     *
     * @param   path
     *          the path to the file to open or create
     * @param   options
     *          options specifying how the file is opened
     *
     * @return  a new seekable byte channel
     */
    public static SeekableByteChannel openByteChannel(Path path, OpenOption[] options)
            throws IOException
    {
        // An empty options array opens the file for reading only.
        return Files.newByteChannel(path, options);
    }

    /**
     * Creates a new NoSuchFileException with the given file.
     *
     * @param   file
     *          A string identifying the file or {@code null} if not known.
     */
    public static NoSuchFileException newNoSuchFileException(String file) {
        // Only builds the exception. The caller decides whether to throw it.
        return new NoSuchFileException(file);
    }

    /**
     * Writes lines of text to a file.
     *
     * @param   path
     *          the path to the file
     * @param   lines
     *          an object to iterate over the char sequences
     * @param   options
     *          options specifying how the file is opened
     *
     * @return  the path
     */
    public static Path writeLines(
            Path path,
            Iterable lines,
            OpenOption[] options)
            throws IOException
    {

        // Each element is written as UTF-8 and followed by the system line separator. An empty
        // iterable yields an empty file.
        return Files.write(path, lines, options);
    }

    /**
     * Walks a file tree.
     *
     * @param   start
     *          the starting file
     * @param   visitor
     *          the file visitor to invoke for each file
     *
     * @return  the starting file
     */
    public static Path walkFileTree(Path start, FileVisitor visitor)
            throws IOException
    {
        // Symbolic links are not followed. Visitor exceptions abort the walk and propagate.
        return Files.walkFileTree(start, visitor);
    }

    /**
     * Reads all lines from a file.
     *
     * @param   path
     *          the path to the file
     *
     * @return  the lines from the file as a {@code List}
     */
    public static List readAllLines(Path path) throws IOException {
        // Reads the whole file as UTF-8 into memory. An empty file returns an empty list.
        return Files.readAllLines(path);
    }
}
