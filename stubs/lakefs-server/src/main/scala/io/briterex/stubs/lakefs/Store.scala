// Stand-in for the lakeFS server's state (not lakeFS itself): repositories, branches with staged
// entries over their head commit, tags and commits, kept in memory. A commit writes its entries to
// storage as range SST files of Entry values and a metarange SST of RangeData keyed by range id;
// garbage collection writes the commits CSV and the uncommitted-address parquet listing.
package io.briterex.stubs.lakefs

import com.google.protobuf.ByteString
import com.google.protobuf.timestamp.Timestamp
import io.briterex.lakefs.catalog.Entry
import io.briterex.lakefs.graveler.committed.RangeData
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.example.data.simple.SimpleGroupFactory
import org.apache.parquet.hadoop.example.ExampleParquetWriter
import org.apache.parquet.schema.MessageTypeParser
import org.rocksdb.{EnvOptions, Options, RocksDB, SstFileWriter}

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import scala.collection.immutable.SortedMap
import scala.collection.mutable

case class ObjectEntry(address: String, checksum: String, size: Long, mtime: Long)

case class CommitRecord(
    id: String,
    metaRangeID: String,
    parents: Seq[String],
    creationDate: Long,
    entries: SortedMap[String, ObjectEntry]
)

class Branch(var head: String, val hidden: Boolean) {
  val staged: mutable.TreeMap[String, ObjectEntry] = mutable.TreeMap.empty
}

class Repo(val id: String, val storageNamespace: String, val defaultBranch: String) {
  val branches: mutable.TreeMap[String, Branch] = mutable.TreeMap.empty
  val tags: mutable.TreeMap[String, String] = mutable.TreeMap.empty
  val commits: mutable.Map[String, CommitRecord] = mutable.Map.empty
  val metaRanges: mutable.Map[String, String] = mutable.Map.empty
  val ranges: mutable.Map[String, String] = mutable.Map.empty
  def ns: String = if (storageNamespace.endsWith("/")) storageNamespace else s"$storageNamespace/"
}

/** An API error with its HTTP status. */
class ApiError(val code: Int, message: String) extends Exception(message)

class Store(val hadoopConf: Configuration, val blockstoreType: String, retentionDays: Int) {
  val StorageID = "default"
  private val RangeSize = 100
  private val DayMillis = 24L * 60 * 60 * 1000
  private val repos = mutable.Map.empty[String, Repo]

  def repo(id: String): Repo = synchronized(repos.getOrElse(id, throw new ApiError(404, s"repository $id not found")))

  private def branch(repo: Repo, name: String): Branch =
    repo.branches.getOrElse(name, throw new ApiError(404, s"branch $name not found"))

  /** A new repository whose default branch heads an empty first commit. */
  def createRepository(id: String, storageNamespace: String, defaultBranch: String): Repo = synchronized {
    if (repos.contains(id)) throw new ApiError(409, s"repository $id exists")
    val repo = new Repo(id, storageNamespace, defaultBranch)
    val first = CommitRecord(sha256(UUID.randomUUID().toString), "", Nil, System.currentTimeMillis(), SortedMap.empty)
    repo.commits(first.id) = first
    repo.branches(defaultBranch) = new Branch(first.id, hidden = false)
    repos(id) = repo
    repo
  }

  def createBranch(repoID: String, name: String, source: String, hidden: Boolean): Branch = synchronized {
    val r = repo(repoID)
    if (r.branches.contains(name)) throw new ApiError(409, s"branch $name exists")
    val b = new Branch(commitOf(r, source).id, hidden)
    r.branches(name) = b
    b
  }

  def createTag(repoID: String, id: String, ref: String): String = synchronized {
    val r = repo(repoID)
    r.tags(id) = commitOf(r, ref).id
    r.tags(id)
  }

  /** The commit a branch heads, a tag names or an id is. */
  def commitOf(r: Repo, ref: String): CommitRecord =
    r.branches
      .get(ref)
      .map(_.head)
      .orElse(r.tags.get(ref))
      .flatMap(r.commits.get)
      .orElse(r.commits.get(ref))
      .getOrElse(throw new ApiError(404, s"ref $ref not found"))

  /** What a ref shows: a branch its staged entries over its head, a tag or commit its entries. */
  def entries(repoID: String, ref: String): SortedMap[String, ObjectEntry] = synchronized {
    val r = repo(repoID)
    val committed = commitOf(r, ref).entries
    r.branches.get(ref).fold(committed)(b => committed ++ b.staged)
  }

  /** Points `path` at an entry, only while the pointer's checksum is `ifMatch` when given, or
   *  while there is no pointer when `mustBeAbsent`; 412 otherwise.
   */
  def link(repoID: String, branchName: String, path: String, entry: ObjectEntry, ifMatch: Option[String], mustBeAbsent: Boolean): ObjectEntry =
    synchronized {
      val current = entries(repoID, branchName).get(path)
      if (ifMatch.exists(etag => !current.map(_.checksum).contains(etag)) || (mustBeAbsent && current.isDefined))
        throw new ApiError(412, s"$path changed")
      branch(repo(repoID), branchName).staged(path) = entry
      entry
    }

  /** Commits a branch's staged entries; `date` (ms) dates the commit, now by default. */
  def commit(repoID: String, branchName: String, message: String, date: Option[Long]): CommitRecord = synchronized {
    val r = repo(repoID)
    val b = branch(r, branchName)
    val entries = r.commits(b.head).entries ++ b.staged
    val ranges = entries.toSeq.grouped(RangeSize).map(writeRange(r, _)).toSeq
    val metaRangeID = if (ranges.isEmpty) "" else writeMetaRange(r, ranges)
    val commit = CommitRecord(
      sha256(s"${b.head}|$metaRangeID|$message|${UUID.randomUUID()}"),
      metaRangeID,
      Seq(b.head),
      date.getOrElse(System.currentTimeMillis()),
      entries
    )
    r.commits(commit.id) = commit
    b.head = commit.id
    b.staged.clear()
    commit
  }

  private def writeRange(r: Repo, chunk: Seq[(String, ObjectEntry)]): (String, RangeData) = {
    val records = chunk.map { case (path, e) =>
      val entry = Entry(e.address, Some(Timestamp(e.mtime / 1000)), e.size, e.checksum)
      (path.getBytes(UTF_8), entry.toByteArray)
    }
    val id = sha256Bytes(records.flatMap { case (k, v) => k ++ v }.toArray)
    if (!r.ranges.contains(id)) r.ranges(id) = writeSST(s"${r.ns}_lakefs/$id", records)
    val data = RangeData(
      ByteString.copyFrom(records.head._1),
      ByteString.copyFrom(records.last._1),
      records.map { case (k, v) => k.length + v.length }.sum.toLong,
      records.size.toLong
    )
    (id, data)
  }

  private def writeMetaRange(r: Repo, ranges: Seq[(String, RangeData)]): String = {
    val records = ranges.sortBy(_._1).map { case (id, data) => (id.getBytes(UTF_8), data.toByteArray) }
    val id = sha256Bytes(records.flatMap { case (k, v) => k ++ v }.toArray)
    if (!r.metaRanges.contains(id)) r.metaRanges(id) = writeSST(s"${r.ns}_lakefs/$id", records)
    id
  }

  /** Writes sorted records to an SST file at `location`; returns the location. */
  private def writeSST(location: String, records: Seq[(Array[Byte], Array[Byte])]): String = {
    RocksDB.loadLibrary()
    val local = Files.createTempFile("lakefs-", ".sst")
    val options = new Options()
    val writer = new SstFileWriter(new EnvOptions(), options)
    try {
      writer.open(local.toString)
      records.foreach { case (k, v) => writer.put(k, v) }
      writer.finish()
    } finally {
      writer.close()
      options.close()
    }
    val path = new Path(location)
    path.getFileSystem(hadoopConf).copyFromLocalFile(true, true, new Path(local.toUri), path)
    location
  }

  /** Writes the commits CSV: a commit is retained when it heads a branch or is not older than the
   *  retention days along a branch's history; the rest are expired. Returns its location.
   */
  def prepareGCCommits(repoID: String): String = synchronized {
    val r = repo(repoID)
    val cutoff = System.currentTimeMillis() - retentionDays * DayMillis
    val retained = r.branches.values.flatMap { b =>
      val history = Iterator.iterate(Seq(b.head))(_.flatMap(r.commits(_).parents)).takeWhile(_.nonEmpty).flatten.toSeq
      b.head +: history.filter(r.commits(_).creationDate >= cutoff)
    }.toSet
    val csv = ("commit_id,expired" +: r.commits.keys.toSeq.sorted.map(id => s"$id,${!retained(id)}")).mkString("\n")
    val location = s"${r.ns}_lakefs/retention/gc/commits/run_id=${UUID.randomUUID()}/commits.csv"
    val path = new Path(location)
    val out = path.getFileSystem(hadoopConf).create(path)
    try out.write(csv.getBytes(UTF_8))
    finally out.close()
    location
  }

  /** Writes the physical addresses of every branch's staged entries (relative to the namespace
   *  when under it) as parquet; returns the listing's location, or "" when nothing is staged.
   */
  def prepareGCUncommitted(repoID: String): String = synchronized {
    val r = repo(repoID)
    val addresses = r.branches.values.flatMap(_.staged.values.map(_.address.stripPrefix(r.ns))).toSeq.distinct
    if (addresses.isEmpty) return ""
    val location = s"${r.ns}_lakefs/retention/gc/uncommitted/${UUID.randomUUID()}/uncommitted"
    val schema = MessageTypeParser.parseMessageType("message uncommitted { required binary physical_address (UTF8); }")
    val groups = new SimpleGroupFactory(schema)
    val writer = ExampleParquetWriter.builder(new Path(s"$location/part-0.parquet")).withConf(hadoopConf).withType(schema).build()
    try addresses.foreach(a => writer.write(groups.newGroup().append("physical_address", a)))
    finally writer.close()
    location
  }

  private def sha256(s: String): String = sha256Bytes(s.getBytes(UTF_8))

  private def sha256Bytes(bytes: Array[Byte]): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).map("%02x".format(_)).mkString
}
