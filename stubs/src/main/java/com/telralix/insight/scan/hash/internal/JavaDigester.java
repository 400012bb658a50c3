// Stand-in for the scanner library's hasher of Java types: this stand-in hashes class files as plain files.
package com.telralix.insight.scan.hash.internal;

/**
 * Hasher of Java types, handed to the {@link DefaultDigester}.
 */
public class JavaDigester
{
}
