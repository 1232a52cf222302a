/*
 * Stand-in for the goowee.commons.utils library's FileUtils (outside code, not to be had): only
 * the members the agent calls, for temp and spool paths, the label trigger and spool clean-up.
 */
package goowee.commons.utils

import java.nio.file.Files
import java.nio.file.Paths

class FileUtils {

    /**
     * The system temp directory, ending in a separator so file names can be appended to it.
     */
    static String getTempDirectory() {
        String directory = System.getProperty('java.io.tmpdir')
        directory.endsWith(File.separator) ? directory : directory + File.separator
    }

    /**
     * The path with its separators made the system's; null stays null.
     */
    static String normalizePathname(String pathname) {
        pathname?.replace('/', File.separator)?.replace('\\', File.separator)
    }

    /**
     * Creates the file, or updates its last modified time when it exists.
     */
    static void touch(String pathname) {
        org.apache.commons.io.FileUtils.touch(new File(pathname))
    }

    /**
     * Deletes the file, throwing a FileSystemException (e.g. NoSuchFileException) when it fails.
     */
    static void deleteFile(String pathname) {
        Files.delete(Paths.get(pathname))
    }
}
