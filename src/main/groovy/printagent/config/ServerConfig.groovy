/*
 * Binds the server properties: the URL, the polling and error-wait intervals in seconds, a
 * threading switch, and a certificate check.
 */
package printagent.config

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties('server')
class ServerConfig {
  String url
  Integer pollingFrequencySec = 2
  Integer onErrorWaitSec = 30
  Boolean useThreads = false
  Boolean forceValidSslCertificate = true
}
