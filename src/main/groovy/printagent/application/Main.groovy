/*
 * Polls a print server without end and runs the print queue of each printer named in a returned
 * request. run alternates checkForPrinting with a sleep of pollingFrequencySec seconds.
 * checkForPrinting fetches one PrintRequest through PrintService and waits onErrorWaitSec seconds
 * when that fetch fails. It then calls printQueue for every listed printer, either one after
 * another or in one thread per printer, depending on useThreads.
 */
package printagent.application

import groovy.util.logging.Slf4j

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

import printagent.config.AgentConfig
import printagent.config.ServerConfig
import printagent.domain.PrintRequest
import printagent.domain.Printer
import printagent.services.PrintService

/**
 * Main class
 */
@Component
@Slf4j
class Main {
	// -----------------------------------------------------------------------------------
	// Attributes
	// -----------------------------------------------------------------------------------
	@Autowired AgentConfig agentConfig     // Print agent configuration
	@Autowired ServerConfig serverConfig   // Print server configuration
	@Autowired PrintService printService   // Print service

	// -----------------------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------------------
	/**
	 * Main print loop. This code will poll the server for print requests. Once a print
	 * request has been found, the print queues will be processed.
	 */
	void run() {
		// Show the server we are listening on.
		log.info "Polling on server '$serverConfig.url'"

		// Poll forever.
		while (true) {
			// See if there's anything to print from the server
			checkForPrinting()

			// Wait a few seconds before checking for print jobs again.
			sleep serverConfig.pollingFrequencySec * 1000
		}
	}

	/**
	 * Ask the print server if there are any print jobs enqueued.
	 */
	void checkForPrinting() {
		PrintRequest printRequest = null

		// Attempt to get a print request from the server
		try {
			// Groovy property syntax, so this calls printService.getPrintRequest().
			printRequest = printService.printRequest
		}

		// Something failed on the server. Wait before trying again.
		catch (Exception e) {
			def message = e.message
			// A wrapping exception may carry no message of its own, so the cause's message is
			// logged instead.
			if (!message)
				message = e.cause?.message
			log.warn "$message (waiting ${serverConfig.onErrorWaitSec}s before retrying...)"
			// printRequest stays null, so the method returns below and run adds its normal sleep:
			// onErrorWaitSec 30 plus pollingFrequencySec 2 gives about 32s.
			sleep serverConfig.onErrorWaitSec * 1000
		}

		// See if there's something to print.
		if (!printRequest || (!printRequest.printers && !printRequest.result))
			// Groovy truth treats an empty printers list as false; a request with only a result
			// passes, and the loops then iterate over nothing.
			return  // Nothing to do. Go back to sleep.

		// Run the print queues
		if (!serverConfig.useThreads)
			for (printer in printRequest.printers)
				printService.printQueue printer

		// Run print queue in parallel processes.
		else {
			ArrayList threadList = []
			for (Printer printer in printRequest.printers) {
				// Each thread gets its own copy of the printer
				Printer current = printer
				Thread thread = Thread.start { printService.printQueue current }
				threadList << thread
			}
			// Join every thread so the next poll never overlaps queues still printing.
			threadList.each { it.join() }  // Wait for all threads to finish
		}
	}
}
