/*
 * Binds the Spring Boot properties under the agent prefix: the API key, the print and delete
 * switches, and a spool directory that defaults to the temp directory.
 */
package printagent.config

import goowee.commons.utils.FileUtils

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties('agent')
class AgentConfig {
  String apiKey
  Boolean enablePrint = true
  Boolean enableDelete = true
  private String spoolDirectory = FileUtils.getTempDirectory()

  /**
   * The path is normalized on each read, so the field keeps the raw configured string.
   */
  String getSpoolDirectory() {
    FileUtils.normalizePathname(spoolDirectory)
  }

  void setSpoolDirectory(String value) {
    spoolDirectory = value
  }
}
