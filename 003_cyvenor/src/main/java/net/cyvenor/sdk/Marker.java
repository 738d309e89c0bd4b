package net.cyvenor.sdk;

/**
 * Empty marker interface.
 *
 */
interface Marker {

}
