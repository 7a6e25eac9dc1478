/*
 * Stand-in for the JDK's removed com.sun.tracing API, written from Ernie's callers: ErnieProvider
 * extends Provider to declare its probe methods; nothing calls a member of Provider itself.
 */
package com.sun.tracing;

public interface Provider {
}
