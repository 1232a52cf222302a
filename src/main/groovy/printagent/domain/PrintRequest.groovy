/*
 * Groups a message code and text, the printers, and a result.
 */
package printagent.domain

class PrintRequest {
  Integer messageCode
  String message
  List<Printer> printers
  PrintResult result
}
