package io.briterex.gc

import org.slf4j.{Logger, LoggerFactory}

/**
 * Logger for the Iceberg Cleanup jobs.
 *
 * Wraps SLF4J, prepends [[IcebergCleanupCommons.LogPrefix]] to every message
 * and passes each message through the sanitizer before logging it.
 */
class IcebergCleanupLogger(
    logger: Logger = LoggerFactory.getLogger(classOf[IcebergCleanupLogger])
) {
  private def format(message: String): String =
    // Only the message text is sanitized; a throwable passed to warn or error is logged unchanged,
    // stack trace included.
    s"${IcebergCleanupCommons.LogPrefix}: ${Sanitizer.sanitizeMessage(message)}"

  def info(message: String): Unit = logger.info(format(message))

  def warn(message: String, e: Throwable = null): Unit = logger.warn(format(message), e)

  def error(message: String, e: Throwable = null): Unit = logger.error(format(message), e)
}
