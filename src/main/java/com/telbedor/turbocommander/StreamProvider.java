/*
 * Adds or removes StreamListener instances that receive stream callbacks.
 */
package com.telbedor.turbocommander;

public interface StreamProvider {
    void addStreamListener(StreamListener listener);
    void removeStreamListener(StreamListener listener);
}
