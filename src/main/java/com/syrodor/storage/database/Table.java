/*
 * Empty abstract base extended by the table constant classes in this package; it declares no
 * members.
 */
package com.syrodor.storage.database;

public abstract class Table {
}
