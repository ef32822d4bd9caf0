package jp.ne.talsalin.mail.provider;

/**
 * Thrown when the storage runs low during the legacy database migration.
 */
class LowStorageException extends Exception {
}
