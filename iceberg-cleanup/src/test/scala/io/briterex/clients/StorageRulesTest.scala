/*
 * Checks the two pure path rules of the storage clients on literal inputs: how translateURI maps
 * s3 and Azure blob locations to their Hadoop forms, and how concatKeysToStorageNamespace joins
 * keys to a namespace.
 */
package io.briterex.clients

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.net.URI

class StorageRulesTest {

  @Test
  def translateURIMapsEachStorageToItsHadoopForm(): Unit = {
    assertEquals(
      "s3a://bucket/repo/ns/",
      ApiClient.translateURI(new URI("s3://bucket/repo/ns/"), StorageUtils.StorageTypeS3).toString
    )
    assertEquals(
      "abfs://container@account.dfs.core.windows.net/repo/ns/",
      ApiClient
        .translateURI(new URI("https://account.blob.core.windows.net/container/repo/ns/"), StorageUtils.StorageTypeAzure)
        .toString
    )
    // A storage type with no rule leaves the URI as it is.
    assertEquals("gs://bucket/repo", ApiClient.translateURI(new URI("gs://bucket/repo"), "gs").toString)
  }

  @Test
  def concatKeysToStorageNamespaceKeepsOrDropsSchemeAndHost(): Unit = {
    val keys = Seq("_iceberg/engine/a", "_iceberg/metadata/b")
    // Without the scheme and host the bucket is dropped as well, and the namespace gets its
    // missing trailing slash.
    assertEquals(
      Seq("repo/ns/_iceberg/engine/a", "repo/ns/_iceberg/metadata/b"),
      StorageUtils.concatKeysToStorageNamespace(keys, "s3://bucket/repo/ns", keepNsSchemeAndHost = false)
    )
    assertEquals(
      Seq("s3://bucket/repo/ns/_iceberg/engine/a", "s3://bucket/repo/ns/_iceberg/metadata/b"),
      StorageUtils.concatKeysToStorageNamespace(keys, "s3://bucket/repo/ns/", keepNsSchemeAndHost = true)
    )
  }
}
