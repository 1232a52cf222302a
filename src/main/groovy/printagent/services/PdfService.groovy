/*
 * Prints a spooled PDF on a named system printer through Java printing. The file is loaded with
 * PDFBox, and a print service whose trimmed name equals the printer name is looked up. One page
 * format is built from the printer's millimetre settings, with A4 portrait defaults. All pages are
 * sent as a Book to a PrinterJob, and if no service matches, a warning is logged and nothing
 * prints.
 */
package printagent.services

import goowee.commons.utils.PDFBoxUtils
import groovy.util.logging.Slf4j

import java.awt.print.Book
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.PrinterJob

import javax.print.PrintService
import javax.print.PrintServiceLookup

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.printing.PDFPrintable
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

import printagent.config.AgentConfig
import printagent.domain.Print
import printagent.domain.Printer

@Service
@Slf4j
class PdfService {

    @Autowired
    AgentConfig agentConfig

    void print(Print print, Printer printer) {
        log.info('Printing PDF document...')
        PDDocument document = PDDocument.load(new File(agentConfig.spoolDirectory + print.filename))
        PrintService printService = findPrintService(printer.name)
        if (!printService) {
            log.warn("Printer '${printer.name}' doesn't exist.")
            // Closed here as well because this path returns before the final close.
            document.close()
            return
        }
        // The Elvis operator replaces null and also zero, so a width of 0 becomes 210.
        Float width = printer.width ?: 210
        Float height = printer.height ?: 297
        Float leftMargin = printer.leftMargin ?: 0
        Float topMargin = printer.topMargin ?: 0
        // Only null gives portrait: PageFormat.LANDSCAPE is 0.
        Integer orientation = printer.orientation != null ? printer.orientation : PageFormat.PORTRAIT
        Paper paper = new Paper()
        paper.setSize(PDFBoxUtils.mmToPt(width), PDFBoxUtils.mmToPt(height))
        // The imageable area is shifted by the margins, but its width and height stay the full
        // paper size rather than being reduced by them.
        paper.setImageableArea(PDFBoxUtils.mmToPt(leftMargin), PDFBoxUtils.mmToPt(topMargin), paper.width, paper.height)
        PageFormat pageFormat = new PageFormat()
        pageFormat.setPaper(paper)
        pageFormat.setOrientation(orientation)
        Book book = new Book()
        // The single page format applies to every page of the document.
        book.append(new PDFPrintable(document), pageFormat, document.numberOfPages)
        PrinterJob job = PrinterJob.getPrinterJob()
        job.printService = printService
        job.pageable = book
        try {
            job.print()
        } finally {
            document.close()
        }
    }

    private static PrintService findPrintService(String printerName) {
        // Null flavor and attribute filters ask for every installed print service.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null)
        if (printServices != null) {
            for (PrintService service in printServices) {
                // Only the service name is trimmed, and the comparison is exact and
                // case-sensitive.
                if (service.name.trim() == printerName) {
                    return service
                }
            }
        }
        return null
    }

}
