/*
 * Stand-in for the goowee.commons.utils library's PDFBoxUtils (outside code, not to be had).
 */
package goowee.commons.utils

class PDFBoxUtils {

    /**
     * Millimetres to PDF points (1/72 inch).
     */
    static double mmToPt(Number mm) {
        mm / 25.4 * 72
    }
}
