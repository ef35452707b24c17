// Stand-in for the P2P SDK's AV client start settings (AVAPIs.avClientStartEx).
package com.tutk.IOTC;

public class St_AVClientStartInConfig {
    public int iotc_session_id, iotc_channel_id, timeout_sec, resend, security_mode, auth_type;
    public String account_or_identity, password_or_token;
}
