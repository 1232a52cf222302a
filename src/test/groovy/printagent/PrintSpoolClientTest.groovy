/*
 * J1/J2: the print request is read from the print server through PrintSpoolClient, with the API
 * key; message code 401 throws; an unreachable server is logged and the poll returns; the
 * server's certificate is checked unless server.force-valid-ssl-certificate is false.
 */
package printagent

import static org.junit.jupiter.api.Assertions.assertThrows

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import java.security.KeyStore

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.jupiter.api.io.TempDir
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.system.CapturedOutput
import org.springframework.boot.test.system.OutputCaptureExtension
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.web.client.ResourceAccessException

import printagent.application.Main
import printagent.config.ServerConfig
import printagent.domain.PrintRequest
import printagent.services.PrintService
import printagent.services.PrintSpoolClient

@ExtendWith(OutputCaptureExtension)
class PrintSpoolClientTest extends AgentTestBase {
	@Autowired PrintService printService
	@Autowired Main main

	@Test
	void readsTheRequestWithItsPrintersAndQueue() {
		// One printer, width 100, with one queued PDF of quantity 2.
		answer = { [messageCode: 0, printers: [[name: 'Front desk', width: 100,
				queue: [[id: 7, type: 'PDF', filename: 'a.pdf', quantity: 2]]]]] }

		PrintRequest request = printService.printRequest

		assert request.printers*.name == ['Front desk'] && request.printers[0].width == 100
		assert request.printers[0].queue.collect { [it.id, it.type, it.filename, it.quantity] } == [[7, 'PDF', 'a.pdf', 2]]
		// Exactly one request: a GET carrying the api-key 'secret' from the test properties and no
		// body. Message code 0 asks for no synchronizing POST.
		assert requests == [[method: 'GET', uri: '/printingQueue/get', apiKey: 'secret', body: null]]
	}

	@Test
	void wrongApiKeyThrows() {
		answer = { [messageCode: 401, message: 'Unauthorized'] }
		// The exception message joins code and message, as in '401 - Unauthorized'.
		assert assertThrows(Exception) { printService.printRequest }.message == '401 - Unauthorized'
	}

	@Test
	void unreachableServerIsLoggedAndThePollReturns(CapturedOutput output) {
		String url = serverConfig.url
		// Nothing listens on localhost port 1, so the connection is refused. The URL is restored
		// in finally because serverConfig is a bean shared by all tests.
		serverConfig.url = 'http://localhost:1'
		try {
			main.checkForPrinting()
		} finally {
			serverConfig.url = url
		}
		// server.on-error-wait-sec=0 in the base properties makes the logged wait 0s, so the test
		// does not sleep.
		assert output.out.contains('Connection refused') && output.out.contains('(waiting 0s before retrying...)')
	}

	@Test
	void certificateIsCheckedUnlessTurnedOff(@TempDir File keys) {
		String keystore = new File(keys, 'server.p12').path
		// keytool from the running JDK writes a self-signed RSA key pair; waitFor ensures the
		// keystore exists before it is loaded.
		[System.getProperty('java.home') + '/bin/keytool', '-genkeypair', '-keystore', keystore, '-storepass', 'secret',
				'-keyalg', 'RSA', '-dname', 'CN=print-server'].execute().waitFor()
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance('SunX509')
		keyManagers.init(KeyStore.getInstance(new File(keystore), 'secret'.chars), 'secret'.chars)
		SSLContext context = SSLContext.getInstance('TLS')
		// Null trust managers are enough, since the server only presents its own key.
		context.init(keyManagers.keyManagers, null, null)
		HttpsServer https = HttpsServer.create(new InetSocketAddress('localhost', 0), 0)
		https.httpsConfigurator = new HttpsConfigurator(context)
		// Reusing the shared handler records and answers requests just as the plain server does.
		https.createContext('/', handler)
		https.start()
		answer = { [messageCode: 0] }
		// Clients are built by hand, each with its own ServerConfig; tap { init() } runs the
		// @PostConstruct step that Spring would otherwise run.
		def client = { Boolean check ->
			ServerConfig config = new ServerConfig(url: "https://localhost:${https.address.port}", forceValidSslCertificate: check)
			new PrintSpoolClient(agentConfig: agentConfig, serverConfig: config, restTemplateBuilder: new RestTemplateBuilder()).tap { init() }
		}
		try {
			// With checks off, the self-signed certificate for 'print-server' is accepted on
			// localhost.
			assert client(false).getPrintRequest('/printingQueue/get').messageCode == 0
			// With checks on, the default trust store lacks this certificate, so the handshake
			// fails and RestTemplate throws ResourceAccessException.
			assertThrows(ResourceAccessException) { client(true).getPrintRequest('/printingQueue/get') }
		} finally {
			// stop(0) in finally shuts the server without delay even when an assertion fails.
			https.stop(0)
		}
	}
}
