/*
 * Two callbacks, each taking a TapHistory: retrieve with a point amount, and finalizeOnError on
 * failure.
 */
package net.cyvenor.sdk;

public interface Receiver {
	/**
	 * Must be implemented by client. amount can be negative too.
	 */
	public boolean retrieve(int amount, TapHistory tapHistory);

	/**
	 * Must be implemented by client.
	 */
	public boolean finalizeOnError(TapHistory tapHistory);

}
