/*
 * Holds the protobuf file descriptor that defines the committed RangeData message, in embedded
 * base64 form, and builds ScalaPB and Java descriptors from it on demand. The file imports no
 * other proto file, so both builds receive empty dependency lists. Each lazy descriptor parses the
 * same decoded bytes independently.
 */
package io.briterex.lakefs.graveler.committed
object CommittedProto extends scalapb.GeneratedFileObject {
  lazy val dependencies: Seq[scalapb.GeneratedFileObject] = Seq.empty
  lazy val messagesCompanions: Seq[scalapb.GeneratedMessageCompanion[_ <: scalapb.GeneratedMessage]] = Seq(
    io.briterex.lakefs.graveler.committed.RangeData
  )
  /**
   * The bytes are decoded only when a descriptor is first requested, and the joined pieces must
   * form one valid base64 string.
   */
  private lazy val ProtoBytes: Array[Byte] = scalapb.Encoding.fromBase64(scala.collection.immutable.Seq(
  """Cg9jb21taXR0ZWQucHJvdG8SCWNvbW1pdHRlZCK0AQoJUmFuZ2VEYXRhEiQKB21pbl9rZXkYASABKAxCC+I/CBIGbWluS2V5U
  gZtaW5LZXkSJAoHbWF4X2tleRgCIAEoDEIL4j8IEgZtYXhLZXlSBm1heEtleRI5Cg5lc3RpbWF0ZWRfc2l6ZRgDIAEoBEIS4j8PE
  g1lc3RpbWF0ZWRTaXplUg1lc3RpbWF0ZWRTaXplEiAKBWNvdW50GAQgASgDQgriPwcSBWNvdW50UgVjb3VudEJOChxpby50cmVld
  mVyc2UubGFrZWZzLmdyYXZlbGVyWi5naXRodWIuY29tL3RyZWV2ZXJzZS9sYWtlZnMvZ3JhdmVsZXIvY29tbWl0dGVkYgZwcm90b
  zM="""
).mkString)
  lazy val scalaDescriptor: scalapb.descriptors.FileDescriptor = {
    val scalaProto = com.google.protobuf.descriptor.FileDescriptorProto.parseFrom(ProtoBytes)
    scalapb.descriptors.FileDescriptor.buildFrom(scalaProto, dependencies.map(_.scalaDescriptor))
  }
  lazy val javaDescriptor: com.google.protobuf.Descriptors.FileDescriptor = {
    val javaProto = com.google.protobuf.DescriptorProtos.FileDescriptorProto.parseFrom(ProtoBytes)
    // This empty array matches the empty dependencies, so adding an import means updating both.
    com.google.protobuf.Descriptors.FileDescriptor.buildFrom(javaProto, Array(
    ))
  }
  /**
   * Returns the Java form.
   */
  def descriptor: com.google.protobuf.Descriptors.FileDescriptor = javaDescriptor
}
