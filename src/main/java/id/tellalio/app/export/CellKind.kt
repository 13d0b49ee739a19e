/*
 * Marks whether an exported cell holds text or a number.
 */
package id.tellalio.app.export

enum class CellKind { TEXT, NUMBER }
