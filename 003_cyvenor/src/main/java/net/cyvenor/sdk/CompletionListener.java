package net.cyvenor.sdk;

/**
 * Provides a listener to be called when the completion.
 *
 */
public interface CompletionListener {
    /**
     * Called with no arguments, so the listener receives no result data.
     */
    void onComplete();
}
