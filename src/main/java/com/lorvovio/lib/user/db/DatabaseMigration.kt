/*
 * Empty holder object, since UserDatabase is still at version 1 with no migrations.
 */
package com.lorvovio.lib.user.db

object DatabaseMigration {
}
