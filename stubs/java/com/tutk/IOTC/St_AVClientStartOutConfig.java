// Stand-in for the P2P SDK's AV client start results (AVAPIs.avClientStartEx); nothing reads them.
package com.tutk.IOTC;

public class St_AVClientStartOutConfig {
}
