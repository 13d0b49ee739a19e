/*
 * Internal plain records pairing a user id with a username, one adding a role.
 */
package id.tellalio.app.lookup

internal data class ApiActor(val userId: Long, val username: String, val role: String)

internal data class ApiManager(val userId: Long, val username: String)
