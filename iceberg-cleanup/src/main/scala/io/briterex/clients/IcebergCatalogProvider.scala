/*
 * Caches REST catalog clients keyed by connection config, building each on first request with a
 * Basic auth header from the access and secret keys. At most four are kept, and every removal,
 * whether eviction, replacement or invalidation, closes the dropped catalog.
 */
package io.briterex.clients

import org.apache.iceberg.rest.RESTCatalog
import org.slf4j.Logger
import com.google.common.cache.{Cache, CacheBuilder, RemovalListener, RemovalNotification}

case class CatalogConfig(uri: String, accessKey: String, secretKey: String) {
  /**
   * Hides only the secret in logs; equality, which the cache keys on, still uses all three fields.
   */
  override def toString(): String = s"CatalogConfig($uri, $accessKey, <redacted>)"
}

object IcebergCatalogProvider {
  private val logger: Logger = org.slf4j.LoggerFactory.getLogger(getClass.toString)

  private val MAX_CACHED_CATALOGS = 4

  private val catalogs: Cache[CatalogConfig, RESTCatalog] =
    CacheBuilder
      .newBuilder()
      .maximumSize(MAX_CACHED_CATALOGS)
      .removalListener(new RemovalListener[CatalogConfig, RESTCatalog] {
        // A failing close is only logged, so the removal still completes.
        override def onRemoval(notification: RemovalNotification[CatalogConfig, RESTCatalog]): Unit =
          try {
            notification.getValue.close()
          } catch {
            case e: Exception => logger.warn("failed to close evicted catalog", e)
          }
      })
      .build[CatalogConfig, RESTCatalog]()

  /**
   * Guava runs the loader once per absent key even under concurrent calls; a build failure
   * surfaces wrapped and is not cached.
   */
  def get(config: CatalogConfig): RESTCatalog = catalogs.get(config, () => build(config))

  private[briterex] def setCatalogForTesting(config: CatalogConfig, catalog: RESTCatalog): Unit =
    // Replacing an existing entry closes the previous catalog through the removal listener.
    catalogs.put(config, catalog)

  private[briterex] def clearForTesting(): Unit = catalogs.invalidateAll()

  private def build(config: CatalogConfig): RESTCatalog = {
    val catalog = new RESTCatalog()
    val props = new java.util.HashMap[String, String]()
    // For access key "a" and secret "b" the header becomes "Basic YTpi".
    val token = java.util.Base64.getEncoder.encodeToString(
      s"${config.accessKey}:${config.secretKey}".getBytes("UTF-8")
    )
    props.put("uri", config.uri)
    props.put("header.Authorization", s"Basic $token")
    catalog.initialize("lakefs", props)
    catalog
  }
}
