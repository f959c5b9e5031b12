package unnamed;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Static helpers with no state. IOExceptions propagate to the caller unchanged.
 */
public final class FileOps {
    /**
     *  Creates a BlendModeColorFilter instance with the specified color
     *  and blending mode.
     */
    public static BlendModeColorFilter newBlendModeColorFilter(int color, BlendMode mode) {
        return new BlendModeColorFilter(color, mode);
    }

    public static void doNothing() {}

    /**
     * Deletes a file.
     * @param path the path to the file to delete
     * @throws IOException if an I/O error occurs
     */
    public static void deleteFile(Path path) throws IOException {
        // Throws NoSuchFileException if the path is absent. Throws DirectoryNotEmptyException for
        // a non-empty directory.
        Files.delete(path);
    }

    /**
     * Reads all the bytes from a file.
     *
     * @param   path
     *          The path to the file
     *
     * @return  A byte array containing the bytes read from the file
     */
    public static byte[] readAllBytes(Path path) throws IOException {
        // Loads the whole file into memory. A file larger than an array can hold throws
        // OutOfMemoryError.
        return Files.readAllBytes(path);
    }
}
