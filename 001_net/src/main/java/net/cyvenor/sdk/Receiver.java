/*
 * Callback interface through which the SDK hands rewards and failed offers to the host.
 */
package net.cyvenor.sdk;

/**
 * Handed in by the host app through Factory.initialize. Both methods are called on the UI thread;
 * true marks success.
 */
public interface Receiver {
	boolean retrieve(int rewardUser, Offer offer);
	boolean finalizeOnError(Offer offer);
}
