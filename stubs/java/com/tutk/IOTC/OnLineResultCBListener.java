// Stand-in for the P2P SDK's online-check callback (IOTCAPIs.IOTC_Check_Device_On_Line).
package com.tutk.IOTC;

public interface OnLineResultCBListener {
    void onLineResultCB(int result, byte[] userData);
}
