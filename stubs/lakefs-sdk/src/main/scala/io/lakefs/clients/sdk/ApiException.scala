// Stand-in for lakeFS's API client (not its published build): the error raised on a non-2xx answer.
package io.lakefs.clients.sdk

class ApiException(code: Int, message: String) extends Exception(s"HTTP $code: $message") {
  def getCode: Int = code
}
