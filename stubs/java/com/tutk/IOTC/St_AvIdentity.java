// Stand-in for the P2P SDK's AV identity entry (AVAPIs.avIdentityArrayRequestFn); only named as a type.
package com.tutk.IOTC;

public class St_AvIdentity {
}
