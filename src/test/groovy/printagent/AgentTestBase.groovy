/*
 * Test wiring shared by the tests: the agent's beans as Spring joins them, less Application (its
 * run polls forever); a print server on localhost that records each request and answers through
 * the closure a test sets; and printers from a PrintServiceLookup that a test fills.
 */
package printagent

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer

import javax.print.DocFlavor
import javax.print.MultiDocPrintService
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.StreamPrintServiceFactory
import javax.print.attribute.AttributeSet

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.FilterType
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource

import printagent.config.AgentConfig
import printagent.config.NiceLabelConfig
import printagent.config.ServerConfig

@SpringBootTest(classes = Agent, properties = ['agent.api-key=secret', 'server.on-error-wait-sec=0',
    'nice-label.wait-printing-sec=0'])
abstract class AgentTestBase {
	@Configuration
	@EnableAutoConfiguration
	@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = Application))
	static class Agent {
	}

	static HttpServer server = HttpServer.create(new InetSocketAddress('localhost', 0), 0)
	static List<Map> requests = [].asSynchronized()
	// Takes a recorded request and gives a Map to answer as JSON, or the bytes of a file.
	static Closure answer
	static List<PrintService> printers = []
	static PrintService defaultPrinter

	// Records the request, then sends the answer; the https server of a test shares it.
	static HttpHandler handler = { HttpExchange exchange ->
		String body = exchange.requestBody.text
		Map request = [method: exchange.requestMethod, uri: exchange.requestURI.toString(),
				apiKey: exchange.requestHeaders.getFirst('apiKey'), body: body ? new ObjectMapper().readValue(body, Map) : null]
		requests << request
		def reply = answer.call(request)
		byte[] bytes = reply instanceof byte[] ? reply : new ObjectMapper().writeValueAsBytes(reply)
		exchange.responseHeaders.add('Content-Type', reply instanceof byte[] ? 'application/octet-stream' : 'application/json')
		exchange.sendResponseHeaders(200, bytes.length)
		exchange.responseBody.withStream { it.write bytes }
	}

	static {
		server.createContext('/', handler)
		server.start()
		PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
			PrintService getDefaultPrintService() { defaultPrinter }
			PrintService[] getPrintServices() { printers as PrintService[] }
			PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { printers as PrintService[] }
			MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) { [] }
		})
	}

	@DynamicPropertySource
	static void serverUrl(DynamicPropertyRegistry registry) {
		registry.add('server.url') { "http://localhost:${server.address.port}".toString() }
	}

	@Autowired AgentConfig agentConfig
	@Autowired ServerConfig serverConfig
	@Autowired NiceLabelConfig niceLabelConfig
	@TempDir File spool

	@BeforeEach
	void reset() {
		requests.clear()
		printers.clear()
		defaultPrinter = null
		agentConfig.spoolDirectory = spool.path + File.separator
		agentConfig.enablePrint = true
		agentConfig.enableDelete = true
		serverConfig.useThreads = false
		niceLabelConfig.waitPrintingSec = 0
	}

	/**
	 * A printer of the JDK's PostScript stream service, named 'Postscript output', writing to out.
	 */
	static PrintService postscriptPrinter(OutputStream out) {
		StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
				'application/postscript')[0].getPrintService(out)
	}

	static byte[] pdf(int pages) {
		PDDocument document = new PDDocument()
		pages.times { document.addPage(new PDPage()) }
		ByteArrayOutputStream out = new ByteArrayOutputStream()
		document.save(out)
		document.close()
		out.toByteArray()
	}
}
