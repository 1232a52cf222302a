/*
 * Stand-in for the goowee.commons.utils library's ImportUtils (outside code, not to be had): reads
 * CSV files through Apache Commons CSV, only the members the agent calls.
 */
package goowee.commons.utils

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

class ImportUtils {

    /**
     * The column names of the file's header row.
     */
    static List columnsFromCsv(String filename) {
        withParser(filename, [:]) { CSVParser parser -> parser.headerNames }
    }

    /**
     * Hands each data record to the closure as a Map of column to value. Option quote: '' means no
     * quote character.
     */
    static void fromCsv(String filename, List columns, Map options, Closure closure) {
        withParser(filename, options) { CSVParser parser ->
            for (CSVRecord record in parser) {
                Map data = [:]
                columns.each { data[it] = record.get(it as String) }
                closure(data)
            }
        }
    }

    static CSVFormat csvFormat(Map options) {
        CSVFormat.Builder builder = CSVFormat.DEFAULT.builder()
        if (options.containsKey('quote')) {
            builder.setQuote(options.quote ? options.quote as Character : null)
        }
        builder.build()
    }

    private static withParser(String filename, Map options, Closure closure) {
        new File(filename).withReader('UTF-8') { reader ->
            CSVFormat format = csvFormat(options).builder().setHeader().setSkipHeaderRecord(true).build()
            closure(CSVParser.parse(reader, format))
        }
    }
}
