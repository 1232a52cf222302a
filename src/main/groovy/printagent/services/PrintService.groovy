/*
 * Polls a print spool server for queued jobs, downloads each job's file into a local spool
 * directory, prints it with the PDF or label service that matches its type, and reports completion
 * back. getPrintRequest is the entry poll. When the server answers with code 1, it calls
 * synchronizePrinters, which posts the local printer list built by getPrinterList. printQueue then
 * walks one printer's queue, and each job runs in a fixed order: download, then optional print,
 * then confirm. All server traffic goes through the injected spool client, and agent config flags
 * decide whether printing and file deletion happen.
 */
package printagent.services

import com.profesorfalken.wmi4java.WMI4Java
import com.profesorfalken.wmi4java.WMIClass
import goowee.commons.utils.FileUtils
import goowee.commons.utils.LogUtils
import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import java.nio.file.FileSystemException
import javax.print.PrintServiceLookup
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import printagent.config.AgentConfig
import printagent.domain.Print
import printagent.domain.PrintRequest
import printagent.domain.PrintResult
import printagent.domain.Printer

@Slf4j
@Service
@CompileStatic
class PrintService {

    @Autowired
    AgentConfig agentConfig

    @Autowired
    PdfService pdfService

    @Autowired
    NiceLabelService niceLabelService

    @Autowired
    PrintSpoolClient printSpoolClient

    /**
     * Used only for logging, indexed by a printer's orientation; for example, orientation 2 logs
     * REVERSE_LANDSCAPE.
     */
    static List pageFormat = [
        "LANDSCAPE",
        "PORTRAIT",
        "REVERSE_LANDSCAPE"
    ]

    /**
     * Builds a server-relative path by appending the filename as-is after print/, with no
     * encoding, so 'a.pdf' gives pathname=print/a.pdf.
     */
    public static String getDownloadUrl(String filename) {
        return "/printingQueue/downloadResource?pathname=print/${filename}"
    }

    public PrintRequest getPrintRequest() {
        PrintRequest printRequest = printSpoolClient.getPrintRequest("/printingQueue/get")
        String message = printRequest.messageCode.toString() + " - " + printRequest.message
        // A 401 is the only code that aborts the poll by throwing; other non-zero codes are logged
        // and returned to the caller.
        if (printRequest.messageCode == 401) {
            throw new Exception(message)
        }
        if (printRequest.messageCode != 0) {
            log.info("Response message: " + message)
        }
        // Code 1 replaces the response with the reply to the printer-list post, so the caller
        // receives that reply instead of the original one.
        if (printRequest.messageCode == 1) {
            printRequest = synchronizePrinters()
        }

        return printRequest
    }

    public PrintRequest synchronizePrinters() {
        log.info("Synchronizing printers...")
        PrintRequest printerList = getPrinterList()
        PrintRequest printRequest = printSpoolClient.getPrintRequest("/printingQueue/get", printerList)
        if (printRequest.messageCode != 0) {
            log.info("Response message: " + printRequest.messageCode.toString() + " - " + printRequest.message)
        }

        return printRequest
    }

    public void printQueue(Printer printer) {
        log.info("Printer: " + printer.name + (printer.defaultPrinter ? " (DEFAULT)" : "") + ((printer.width) ? " - W" + printer.width : "") + ((printer.height) ? " - H" + printer.height : "") + ((printer.orientation) ? " - " + pageFormat[printer.orientation] : ""))

        // Each job is tried on its own, so a failure is logged and the loop moves on to the next
        // job.
        for (Print print : printer.queue) {
            try {
                attemptPrint(print, printer)
            } catch (Exception e) {
                log.error(e.message)
            }
        }
    }

    public void attemptPrint(Print print, Printer printer) {
        // The file must be on disk before printing, and confirmation runs only if neither the
        // download nor the print threw. With printing disabled, the job is still downloaded and
        // confirmed.
        try {
            downloadPrint(print)
            if (agentConfig.enablePrint) {
                executePrint(print, printer)
            }
            else {
                log.warn("Printing has been disabled, if you want to print please set 'enable-print: true' in your config file.")
            }
            confirmPrint(print)
        } catch (Exception e) {
            log.error(LogUtils.logStackTrace(e))
        }
    }

    private void downloadPrint(Print print) {
        String downloadUrl = getDownloadUrl(print.filename)
        log.info("Retrieving file #${print.id} - '${print.filename}' to '${agentConfig.spoolDirectory}'")
        byte[] bytes = printSpoolClient.getBytes(downloadUrl)
        // The path is plain string concatenation, so spoolDirectory must end with a separator; a
        // file with the same name is overwritten.
        new File(agentConfig.spoolDirectory + print.filename).withOutputStream {
            it.write bytes
        }
    }

    private void executePrint(Print print, Printer printer) {
        log.info("Printing #${print.id} '${print.filename}' to '${printer.name}' printer")

        // Dispatch is by the type string. Any other value throws, and attemptPrint catches it
        // before confirmPrint runs, so that job is never confirmed.
        switch (print.type) {
            case "PDF":
                pdfService.print(print, printer)
                break
            case "NICE_LABEL":
                niceLabelService.print(print, printer)
                break
            default:
                throw new Exception("Cannot print requests of type '${print.type}': Not implemented.")
        }
    }

    private void confirmPrint(Print print) {
        log.info("Done printing #${print.id}")
        PrintResult printResult = new PrintResult()
        printResult.id = print.id
        PrintRequest req = new PrintRequest()
        req.result = printResult
        // The result carries only the job id. The reply is logged at trace level and is not
        // otherwise checked.
        PrintRequest printRequest = printSpoolClient.getPrintRequest("/printingQueue/get", req)
        log.trace(printRequest.messageCode.toString() + " - " + printRequest.message)
        try {
            if (agentConfig.enableDelete) {
                log.info("Deleting file #${print.id} - '${print.filename}'")
                FileUtils.deleteFile(agentConfig.spoolDirectory + print.filename)
            }
        } catch (FileSystemException ex) {
            log.error(ex.message)
        }
    }

    public static PrintRequest getPrinterList() {
        PrintRequest printRequest = new PrintRequest()
        // Code 2 and this message travel with the printer list that synchronizePrinters posts to
        // the server.
        printRequest.messageCode = 2
        printRequest.message = "Synchronizing printers"
        printRequest.printers = new ArrayList<Printer>()
        javax.print.PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null)
        javax.print.PrintService defaultPrinter = PrintServiceLookup.lookupDefaultPrintService()

        log.info("Number of print services: " + printServices.length)

        if (printServices != null) {
            for (javax.print.PrintService printer : printServices) {
                Printer printerInfo = new Printer()
                printerInfo.name = printer.name
                // The default flag comes from equality with the system default service, so if no
                // default exists, every entry is marked non-default.
                if (printer.equals(defaultPrinter)) {
                    printerInfo.defaultPrinter = true
                } else {
                    printerInfo.defaultPrinter = false
                }
                printRequest.printers.add(printerInfo)
            }
        }

        // Online status lookup through WMI is switched off
        if (false) {
            try {
                WMIClass wmiClass = WMIClass.WIN32_PRINTER
                WMI4Java printerProperties = WMI4Java.get().properties(["Name", "WorkOffline"])
                List<Map<String, String>> printerList = printerProperties.getWMIObjectList(wmiClass)
                for (Map<String, String> map : printerList) {
                    printRequest.printers.find { it.name = map["Name"] }.online = (map["WorkOffline"] == "False")
                }

            } catch (Exception e) {
                log.warn("WMI4Java is not installed, online printer status will not be available.")
            }
        }

        // Logs the final list, showing each entry's default flag and whatever online value it
        // holds.
        for (Printer printer : printRequest.printers) {
            log.info("Printer: " + printer.name + (printer.defaultPrinter ? " (DEFAULT)" : "") + (printer.online ? " - ONLINE" : " - OFFLINE"))
        }

        return printRequest
    }
}
