/*
 * Holds one print job as kept in a printer's queue.
 */
package printagent.domain

class Print {
  Integer id
  Integer quantity
  String type
  String filename
  String template
}
