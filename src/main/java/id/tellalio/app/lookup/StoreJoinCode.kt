/*
 * Groups a code and its role with an expiry in minutes and a store snapshot.
 */
package id.tellalio.app.lookup

import id.tellalio.app.data.StoreSnapshot

data class StoreJoinCode(
  val code: String,
  val role: String,
  val expiresInMinutes: Int,
  val store: StoreSnapshot,
)
