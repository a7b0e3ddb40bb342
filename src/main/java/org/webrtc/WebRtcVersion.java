/*
 * Constants identifying the bundled WebRTC build by version string and commit hash.
 */
package org.webrtc;

public interface WebRtcVersion {
    String VERSION = "130.6723.2.0";
    String COMMIT = "28b793b4dd275bf2b901b87e01c0ee8d4f5732fc";
}
