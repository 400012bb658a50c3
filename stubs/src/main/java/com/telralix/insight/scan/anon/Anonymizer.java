// Stand-in for the scanner library's anonymizer: this stand-in writes entry names as they are.
package com.telralix.insight.scan.anon;

/**
 * Anonymizer of proprietary names, handed to the file scanner.
 */
public class Anonymizer
{
}
