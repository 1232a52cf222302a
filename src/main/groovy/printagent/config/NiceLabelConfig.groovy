/*
 * Binds the nice-label properties: a trigger filename, work and labels directories, and a wait in
 * seconds that defaults to two.
 */
package printagent.config

import goowee.commons.utils.FileUtils

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.context.annotation.Configuration

@Configuration
@ConfigurationProperties('nice-label')
class NiceLabelConfig {
  String triggerFilename = 'nice-label-print.trigger'
  /**
   * Neither directory has a default, so its value comes only from configuration.
   */
  private String workDirectory
  private String labelsDirectory
  Integer waitPrintingSec = 2

  /**
   * Normalizes the path on each read, not on set.
   */
  String getWorkDirectory() {
    FileUtils.normalizePathname(workDirectory)
  }

  void setWorkDirectory(String value) {
    workDirectory = value
  }

  String getLabelsDirectory() {
    FileUtils.normalizePathname(labelsDirectory)
  }

  void setLabelsDirectory(String value) {
    labelsDirectory = value
  }
}
