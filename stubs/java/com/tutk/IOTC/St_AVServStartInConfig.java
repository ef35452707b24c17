// Stand-in for the P2P SDK's AV server start settings and auth callbacks (AVAPIs.avServStartEx).
package com.tutk.IOTC;

public class St_AVServStartInConfig {
    public int iotc_session_id, iotc_channel_id, timeout_sec, server_type, resend, security_mode;
    public AVAPIs.avPasswordAuthFn password_auth;
    public AVAPIs.avTokenAuthFn token_auth;
    public AVAPIs.avTokenRequestFn token_request;
    public AVAPIs.avTokenDeleteFn token_delete;
    public AVAPIs.avIdentityArrayRequestFn identity_array_request;
    public AVAPIs.avAbilityRequestFn ability_request;
    public AVAPIs.avChangePasswordRequestFn change_password_request;
}
