/*
 * Stand-in for the goowee.commons.utils library's ExportUtils (outside code, not to be had): writes
 * CSV files through Apache Commons CSV, only the member the agent calls.
 */
package goowee.commons.utils

import org.apache.commons.csv.CSVPrinter

class ExportUtils {

    /**
     * Writes a header row of the columns, then each record, after the closure has set its values on
     * it, in column order.
     */
    static void toCsv(String filename, List records, List columns, Map options, Closure closure) {
        new File(filename).withWriter('UTF-8') { writer ->
            CSVPrinter printer = new CSVPrinter(writer, ImportUtils.csvFormat(options))
            printer.printRecord(columns)
            for (Map record in records) {
                closure(record)
                printer.printRecord(columns.collect { record[it] })
            }
            printer.flush()
        }
    }
}
