/*
 * Pairs an id with a result string for a print request.
 */
package printagent.domain

class PrintResult {
  Integer id
  String result
}
