package io.briterex.gc

private[gc] object Sanitizer {

  /** Replace control characters and line/paragraph separators with a single space.
    *
    * @param message a message
    * @return the sanitized message in which all control characters have been replaced
    *         with a single space
    */
  def sanitizeMessage(message: String): String = {
    // \p{C} also matches format, private-use and unassigned characters; each matched character
    // becomes its own space, so runs are not collapsed.
    message.replaceAll("[\\p{C}\\u2028\\u2029]", " ")
  }
}
