/*
 * Outcomes of one queue insert: kept, already present, or refused as full.
 */
package vn.sylerix.safedistance

enum class InsertResult { STORED, DUPLICATE, QUEUE_FULL }
