/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.valretro.download.core;

public final class DownloadDefaults {}
