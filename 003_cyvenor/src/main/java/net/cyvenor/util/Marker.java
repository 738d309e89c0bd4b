/*
 * Declares an empty package-private interface with no methods.
 */
package net.cyvenor.util;

interface Marker {
}
