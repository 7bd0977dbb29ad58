/*
 * Receives decoded stream samples, the metric display setting and StreamInfo.
 */
package com.telbedor.turbocommander;

public interface StreamListener {
    public void onStreamData(StreamData streamData);
    public void setDisplayMetric(boolean metric);
    public void setStreamInfo(StreamInfo streamInfo);
}
