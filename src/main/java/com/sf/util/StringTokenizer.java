/*
 * Wraps java.util.StringTokenizer: each character of delim is a separator, empty tokens are
 * skipped, and nextToken throws NoSuchElementException once tokens run out.
 */
package com.sf.util;

/** Splits a text by the given delimiters; hands on to java.util.StringTokenizer. */
public class StringTokenizer {

    private final java.util.StringTokenizer tokenizer;

    public StringTokenizer(String str, String delim) {
        tokenizer = new java.util.StringTokenizer(str, delim);
    }

    public boolean hasMoreElements() {
        return tokenizer.hasMoreElements();
    }

    public String nextToken() {
        return tokenizer.nextToken();
    }
}
