package io.briterex.gc

/** A table pointer joined with its metadata file's computed snapshot expirations: the
 *  unit a re-link group is built from. All rows of a group share `metadataLocation`;
 *  the group's leader is chosen among them.
 */
case class RelinkRow(
    metadataLocation: String,
    branch: String,
    objectPath: String,
    etag: String,
    snapshotIDsToRemove: Seq[Long]
)
