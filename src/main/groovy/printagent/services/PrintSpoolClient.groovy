/*
 * The agent's HTTP client to the print server. Every call goes to server.url plus a path and
 * carries agent.api-key in the apiKey header; answers are read from JSON into a PrintRequest, or
 * taken as the bytes of a spooled file. An unreachable server or an HTTP error throws. When
 * server.force-valid-ssl-certificate is false, the server's certificate and host name are not
 * checked.
 */
package printagent.services

import groovy.util.logging.Slf4j

import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.annotation.PostConstruct
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.stereotype.Service
import org.springframework.web.client.RestTemplate

import printagent.config.AgentConfig
import printagent.config.ServerConfig
import printagent.domain.PrintRequest

@Service
@Slf4j
class PrintSpoolClient {

    @Autowired
    AgentConfig agentConfig

    @Autowired
    ServerConfig serverConfig

    @Autowired
    RestTemplateBuilder restTemplateBuilder

    private RestTemplate restTemplate

    @PostConstruct
    void init() {
        RestTemplateBuilder builder = restTemplateBuilder.defaultHeader('apiKey', agentConfig.apiKey ?: '')
        if (!serverConfig.forceValidSslCertificate) {
            log.warn('SSL certificate checks are disabled')
            builder = builder.requestFactory { new UncheckedSslRequestFactory() }
        }
        restTemplate = builder.build()
    }

    PrintRequest getPrintRequest(String path) {
        restTemplate.getForObject(serverConfig.url + path, PrintRequest)
    }

    PrintRequest getPrintRequest(String path, PrintRequest request) {
        restTemplate.postForObject(serverConfig.url + path, request, PrintRequest)
    }

    byte[] getBytes(String url) {
        restTemplate.getForObject(serverConfig.url + url, byte[])
    }

    /**
     * Accepts any server certificate and host name on https connections.
     */
    static class UncheckedSslRequestFactory extends SimpleClientHttpRequestFactory {

        @Override
        protected void prepareConnection(HttpURLConnection connection, String httpMethod) {
            if (connection instanceof HttpsURLConnection) {
                X509TrustManager trustAll = [
                        checkClientTrusted: { chain, authType -> },
                        checkServerTrusted: { chain, authType -> },
                        getAcceptedIssuers: { new X509Certificate[0] }
                ] as X509TrustManager
                SSLContext context = SSLContext.getInstance('TLS')
                context.init(null, [trustAll] as TrustManager[], new SecureRandom())
                connection.SSLSocketFactory = context.socketFactory
                connection.hostnameVerifier = { hostname, session -> true } as HostnameVerifier
            }
            super.prepareConnection(connection, httpMethod)
        }
    }

}
