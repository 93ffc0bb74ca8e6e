package com.garsadex.ssl.service.line;

/**
 * Result of one line selection.
 */
public class LineResult {
    /** The URL the selection picked. */
    public String selectUrl;
    /** Result type; 2 means the line cache is updated. */
    public int type;
    /** The picked line as scheme://ip:port (an IP literal, optionally with scheme and port). */
    public String vpnAddress;
    /** Candidate hosts; never null. */
    public String[] candidate;

    public LineResult(String selectUrl, int type, String vpnAddress, String[] candidate) {
        this.selectUrl = selectUrl;
        this.type = type;
        this.vpnAddress = vpnAddress;
        // The array is stored as given, not copied. Callers must pass a non-null one to keep
        // candidate non-null.
        this.candidate = candidate;
    }
}
