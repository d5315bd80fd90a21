/*
 * Mutable holder for four values: a file count, plus the randomness string, user GUID and time (as
 * a long) of the latest file.
 */
package com.teltania.habitbull.helpers;

public class EventTrackingInfo {

    private int nrOfFiles;
    private String latestFileRandomness;
    private String latestFileUserGUID;
    private long latestFileTime;

    /**
     * Stores every value as given, with no checks; null strings and negative numbers are kept
     * unchanged.
     */
    public EventTrackingInfo(int nrOfFiles, String latestFileRandomness, String latestFileUserGUID, long latestFileTime) {
        this.nrOfFiles = nrOfFiles;
        this.latestFileRandomness = latestFileRandomness;
        this.latestFileUserGUID = latestFileUserGUID;
        this.latestFileTime = latestFileTime;
    }

    public int getNrOfFiles() {
        return nrOfFiles;
    }

    /**
     * Each setter overwrites a single field independently, so callers must keep the count and the
     * latest-file details consistent themselves.
     */
    public void setNrOfFiles(int nrOfFiles) {
        this.nrOfFiles = nrOfFiles;
    }

    public String getLatestFileRandomness() {
        return latestFileRandomness;
    }

    public void setLatestFileRandomness(String latestFileRandomness) {
        this.latestFileRandomness = latestFileRandomness;
    }

    public String getLatestFileUserGUID() {
        return latestFileUserGUID;
    }

    public void setLatestFileUserGUID(String latestFileUserGUID) {
        this.latestFileUserGUID = latestFileUserGUID;
    }

    public long getLatestFileTime() {
        return latestFileTime;
    }

    public void setLatestFileTime(long latestFileTime) {
        this.latestFileTime = latestFileTime;
    }
}
