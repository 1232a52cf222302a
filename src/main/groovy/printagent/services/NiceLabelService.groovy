/*
 * Hands a spooled CSV print request to the label software named in the log messages. Each record
 * of the spool file is copied into a fixed-name CSV in the work directory, with label path,
 * printer name and quantity columns placed first. A trigger file is then touched and the thread
 * sleeps for the configured time.
 */
package printagent.services

import goowee.commons.utils.ExportUtils
import goowee.commons.utils.FileUtils
import goowee.commons.utils.ImportUtils
import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import printagent.config.AgentConfig
import printagent.config.NiceLabelConfig
import printagent.domain.Print
import printagent.domain.Printer

@Service
@Slf4j
class NiceLabelService {

    @Autowired
    AgentConfig agentConfig

    @Autowired
    NiceLabelConfig niceLabelConfig

    // One job at a time: the label software reads one fixed CSV when the trigger changes.
    synchronized void print(Print print, Printer printer) {
        log.info('Printing NICE LABEL document...')
        // Paths are joined by plain string concatenation, so directory settings need a trailing
        // separator.
        String inputFilename = agentConfig.spoolDirectory + print.filename
        List columns = ImportUtils.columnsFromCsv(inputFilename)
        ArrayList commands = new ArrayList<>()
        ImportUtils.fromCsv(inputFilename, columns, [quote: ''],
                { Map record -> commands.add(record) })
        String outputFilename = niceLabelConfig.workDirectory + 'nice-label-print-data.csv'
        ArrayList niceLabelColumns = ['@Label', '@Printer', '@Quantity']
        // Every row gets the same three values, e.g. labelsDirectory '/labels/' plus template
        // 'box.nlbl' gives '/labels/box.nlbl'.
        ExportUtils.toCsv(outputFilename, commands, niceLabelColumns + columns, [:], { data ->
            data['@Label'] = niceLabelConfig.labelsDirectory + print.template
            data['@Printer'] = printer.name
            data['@Quantity'] = print.quantity
        })

        log.info("Updating last modified time to '${niceLabelConfig.workDirectory + niceLabelConfig.triggerFilename}'")
        // Touched only after the CSV has been written, so the new modification time follows the
        // new data.
        FileUtils.touch(niceLabelConfig.workDirectory + niceLabelConfig.triggerFilename)

        log.info("Waiting ${niceLabelConfig.waitPrintingSec}s for Nice Label to complete printing")
        // Seconds become milliseconds, e.g. 5 gives 5000, and the call blocks for that whole time.
        sleep niceLabelConfig.waitPrintingSec * 1000
    }

}
