// Stand-in for the P2P SDK's AV channel status (AVAPIs.avStatusCheck); passed to listeners, never read.
package com.tutk.IOTC;

public class St_AvStatus {
}
