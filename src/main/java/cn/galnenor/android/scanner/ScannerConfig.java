/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package cn.galnenor.android.scanner;

public final class ScannerConfig {
}
