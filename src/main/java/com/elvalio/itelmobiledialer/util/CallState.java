package com.elvalio.itelmobiledialer.util;

/**
 * State of the SIP call, named after the SIP replies that move it (SIPProvider.callState):
 * _200_OK means a call is connected.
 */
public enum CallState {
    IDLE, _100_TRYING, _180_RINGING, _183_SESSION_PROGRESS, _200_OK
}
