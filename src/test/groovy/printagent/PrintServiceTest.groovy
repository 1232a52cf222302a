/*
 * J3, J4 and J7 against the print server: printers synchronized on message code 1; each queued
 * print downloaded, printed by type, confirmed and deleted, under the enable-print and
 * enable-delete switches; and with use-threads, every printer's queue in its own thread.
 */
package printagent

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension

import printagent.application.Main
import printagent.domain.Print
import printagent.domain.Printer
import printagent.services.PrintService

@ExtendWith(OutputCaptureExtension)
class PrintServiceTest extends AgentTestBase {
	@Autowired PrintService printService
	@Autowired Main main

	@Test
	void synchronizeSendsTheMachinesPrinters() {
		// Groovy map coercion builds a print service that answers only getName, which is all this
		// test reads.
		javax.print.PrintService front = [getName: { 'Front desk' }] as javax.print.PrintService
		javax.print.PrintService labels = [getName: { 'Labels' }] as javax.print.PrintService
		printers.addAll([front, labels])
		defaultPrinter = labels
		// The poll's GET gets message code 1, which should make the agent POST its printers; that
		// POST is answered with code 0.
		answer = { it.method == 'GET' ? [messageCode: 1, message: 'Synchronize printers'] : [messageCode: 0] }

		printService.printRequest

		// The recorded requests are in arrival order: the GET at index 0, then the POST with the
		// printers.
		Map sent = requests[1].body
		assert requests*.method == ['GET', 'POST'] && sent.messageCode == 2
		// Filtering by name checks just these two printers, in the order sent. Only Labels is
		// marked default, because defaultPrinter is set to it.
		assert sent.printers.findAll { it.name in ['Front desk', 'Labels'] }.collect { [it.name, it.defaultPrinter] } ==
				[['Front desk', false], ['Labels', true]]
	}

	@Test
	void queueDownloadsPrintsConfirmsAndDeletes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		printers << postscriptPrinter(out)
		// The download GET gets a one-page PDF, and the confirming POST gets code 0.
		answer = { it.method == 'GET' ? pdf(1) : [messageCode: 0] }

		// The printer name matches the JDK PostScript stream service's name, so the PDF lands in
		// out.
		printService.printQueue(new Printer(name: 'Postscript output', queue: [new Print(id: 7, type: 'PDF', filename: 'a.pdf')]))

		// The download path is 'print/' plus the filename, and the confirmation goes to the same
		// /printingQueue/get path as the poll.
		assert requests*.uri == ['/printingQueue/downloadResource?pathname=print/a.pdf', '/printingQueue/get']
		assert requests[1].body.result.id == 7
		assert out.toString().count('%%Page: ') == 1
		// With enableDelete left true by the reset, the downloaded file is gone after
		// confirmation.
		assert !new File(spool, 'a.pdf').exists()
	}

	@Test
	void switchesSkipPrintingAndKeepTheFile(CapturedOutput output) {
		agentConfig.enablePrint = false
		agentConfig.enableDelete = false
		// The bytes are no PDF and 'Nowhere' is no printer, yet a confirmation is still expected.
		answer = { it.method == 'GET' ? 'not a pdf'.bytes : [messageCode: 0] }

		printService.printQueue(new Printer(name: 'Nowhere', queue: [new Print(id: 8, type: 'PDF', filename: 'b.pdf')]))

		assert output.out.contains('Printing has been disabled')
		assert requests[1].body.result.id == 8
		// With enableDelete false, the downloaded file stays, holding exactly the served bytes.
		assert new File(spool, 'b.pdf').text == 'not a pdf'
	}

	@Test
	void unknownTypeIsLoggedAndNotConfirmed(CapturedOutput output) {
		answer = { 'data'.bytes }

		printService.printQueue(new Printer(name: 'Nowhere', queue: [new Print(id: 9, type: 'ZPL', filename: 'c.zpl')]))

		assert output.out.contains("Cannot print requests of type 'ZPL': Not implemented.")
		// Only the download GET was made, with no confirming POST for the unknown type.
		assert requests*.method == ['GET']
	}

	@Test
	void threadsRunEveryPrintersQueue(CapturedOutput output) {
		serverConfig.useThreads = true
		agentConfig.enablePrint = false
		// POSTs get code 0 and downloads get bytes. The poll gets two printers with one PDF each:
		// ids 1 and 2, files '1.pdf' and '2.pdf'.
		answer = { request ->
			if (request.method == 'POST') return [messageCode: 0]
			if (request.uri.contains('download')) return 'x'.bytes
			[messageCode: 0, printers: [1, 2].collect { [name: 'Printer ' + it, queue: [[id: it, type: 'PDF', filename: it + '.pdf']]] }]
		}

		main.checkForPrinting()

		// Sorted because the threads may confirm in either order.
		assert requests.findAll { it.method == 'POST' }.collect { it.body.result.id }.sort() == [1, 2]
		List done = output.out.readLines().findAll { it.contains('Done printing #') }
		// The log pattern shows the thread name in brackets, so a line with ' main] ' would mean a
		// print ran on the calling thread.
		assert done.size() == 2 && done.every { !it.contains(' main] ') }
	}
}
