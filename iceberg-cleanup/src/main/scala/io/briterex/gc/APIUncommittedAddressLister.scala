package io.briterex.gc

import io.briterex.clients.ApiClient

/** Lists the physical addresses of a repository's uncommitted data through lakeFS. */
class APIUncommittedAddressLister(apiClient: ApiClient) {

  /** The location of the listing of uncommitted addresses; blank when nothing is uncommitted. */
  def listUncommittedLocation(repo: String): String =
    apiClient.prepareGarbageCollectionUncommitted(repo).getGcUncommittedLocation()
}
