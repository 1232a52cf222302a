/*
 * Stand-in for the goowee.commons.utils library's LogUtils (outside code, not to be had).
 */
package goowee.commons.utils

class LogUtils {

    /**
     * The throwable's stack trace as a String.
     */
    static String logStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter()
        throwable.printStackTrace(new PrintWriter(writer))
        writer.toString()
    }
}
