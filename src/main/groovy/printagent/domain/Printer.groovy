/*
 * Holds a printer's status, page geometry and queue of Print jobs.
 */
package printagent.domain

class Printer {
  String name
  Boolean defaultPrinter
  Boolean online
  Float width
  Float height
  Float leftMargin
  Float topMargin
  Integer orientation
  List<Print> queue
}
