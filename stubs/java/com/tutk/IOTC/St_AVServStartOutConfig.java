// Stand-in for the P2P SDK's AV server start results (AVAPIs.avServStartEx); nothing reads them.
package com.tutk.IOTC;

public class St_AVServStartOutConfig {
}
