package io.briterex.clients

import org.apache.hadoop.conf.Configuration
import org.apache.spark.broadcast.Broadcast

import scala.jdk.CollectionConverters._

object HadoopUtils {

  /** The (key, value) pairs of `conf` whose key starts with one of `prefixes`. */
  def getHadoopConfigurationValues(conf: Configuration, prefixes: String*): Array[(String, String)] =
    conf.iterator.asScala
      .map(e => (e.getKey, e.getValue))
      .filter { case (key, _) => prefixes.exists(key.startsWith) }
      .toArray
}

/** Carries Hadoop settings to executors as a broadcast, and rebuilds a Hadoop Configuration from
 *  them where it is used.
 */
class ConfigMapper(hadoopConfiguration: Broadcast[Array[(String, String)]]) extends Serializable {
  @transient lazy val configuration: Configuration = {
    val conf = new Configuration()
    hadoopConfiguration.value.foreach { case (key, value) => conf.set(key, value) }
    conf
  }
}
