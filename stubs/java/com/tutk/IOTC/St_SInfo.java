// Stand-in for the P2P SDK's session info (IOTCAPIs.IOTC_Session_Check); passed to listeners, never read.
package com.tutk.IOTC;

public class St_SInfo {
}
