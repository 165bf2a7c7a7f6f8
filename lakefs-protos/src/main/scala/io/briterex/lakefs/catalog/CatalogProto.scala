/*
 * Holds the protobuf file descriptor that defines the catalog message Entry, kept as an embedded
 * base64 string, and exposes it as both a ScalaPB descriptor and a Java protobuf descriptor. Both
 * are built lazily from the same decoded bytes, and each resolves the Timestamp proto file as its
 * only dependency.
 */
package io.briterex.lakefs.catalog
object CatalogProto extends scalapb.GeneratedFileObject {
  lazy val dependencies: Seq[scalapb.GeneratedFileObject] = Seq(
    com.google.protobuf.timestamp.TimestampProto
  )
  lazy val messagesCompanions: Seq[scalapb.GeneratedMessageCompanion[_ <: scalapb.GeneratedMessage]] = Seq(
    io.briterex.lakefs.catalog.Entry
  )
  /**
   * The bytes are decoded once, on first use by either descriptor. The string pieces are joined
   * before decoding, so where the lines break has no meaning.
   */
  private lazy val ProtoBytes: Array[Byte] = scalapb.Encoding.fromBase64(scala.collection.immutable.Seq(
  """Cg1jYXRhbG9nLnByb3RvEgdjYXRhbG9nGh9nb29nbGUvcHJvdG9idWYvdGltZXN0YW1wLnByb3RvIt4CCgVFbnRyeRImCgdhZ
  GRyZXNzGAEgASgJQgziPwkSB2FkZHJlc3NSB2FkZHJlc3MSUgoNbGFzdF9tb2RpZmllZBgCIAEoCzIaLmdvb2dsZS5wcm90b2J1Z
  i5UaW1lc3RhbXBCEeI/DhIMbGFzdE1vZGlmaWVkUgxsYXN0TW9kaWZpZWQSHQoEc2l6ZRgDIAEoA0IJ4j8GEgRzaXplUgRzaXplE
  h4KBWVfdGFnGAQgASgJQgniPwYSBGVUYWdSBGVUYWcSRwoIbWV0YWRhdGEYBSADKAsyHC5jYXRhbG9nLkVudHJ5Lk1ldGFkYXRhR
  W50cnlCDeI/ChIIbWV0YWRhdGFSCG1ldGFkYXRhGlEKDU1ldGFkYXRhRW50cnkSGgoDa2V5GAEgASgJQgjiPwUSA2tleVIDa2V5E
  iAKBXZhbHVlGAIgASgJQgriPwcSBXZhbHVlUgV2YWx1ZToCOAFCOQoTaW8udHJlZXZlcnNlLmxha2Vmc1oiZ2l0aHViLmNvbS90c
  mVldmVzZS9sYWtlZnMvY2F0YWxvZ2IGcHJvdG8z"""
).mkString)
  lazy val scalaDescriptor: scalapb.descriptors.FileDescriptor = {
    val scalaProto = com.google.protobuf.descriptor.FileDescriptorProto.parseFrom(ProtoBytes)
    // Entry's Timestamp field resolves only through the dependency descriptors passed here.
    scalapb.descriptors.FileDescriptor.buildFrom(scalaProto, dependencies.map(_.scalaDescriptor))
  }
  lazy val javaDescriptor: com.google.protobuf.Descriptors.FileDescriptor = {
    val javaProto = com.google.protobuf.DescriptorProtos.FileDescriptorProto.parseFrom(ProtoBytes)
    // The Timestamp dependency is listed here directly instead of through dependencies, so both
    // lists must change together.
    com.google.protobuf.Descriptors.FileDescriptor.buildFrom(javaProto, Array(
      com.google.protobuf.timestamp.TimestampProto.javaDescriptor
    ))
  }
  /**
   * Returns the Java form.
   */
  def descriptor: com.google.protobuf.Descriptors.FileDescriptor = javaDescriptor
}
