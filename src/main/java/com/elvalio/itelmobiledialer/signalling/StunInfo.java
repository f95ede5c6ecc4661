/*
 * Holds one set of dialer settings: feature on/off flags, server addresses and ports, call-audio
 * tuning values, packet framing bytes and lists such as access numbers and languages. All fields
 * are public and are read and written directly by other code. The constructor runs reset(), which
 * returns the fields it covers to their defaults. The small checks below report whether the switch
 * address and port are usable. The class is Serializable with a fixed serialVersionUID, so an
 * instance can be written out and read back as a whole.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class StunInfo.
 */
public class StunInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean VOIP = true;
    public boolean SMS = false;
    public boolean TOPUP = false;
    public boolean IM = false;
    public boolean CALLTHROUGH = false;
    public boolean AUTO_PROVISION = false;
    public boolean CALLBACK = false;
    public boolean LOCATION = false;
    public boolean ADVERTISEMENT = false;
    public boolean VAS = false;
    public boolean FAX = false;
    public boolean VIDEO = false;
    public boolean FILE_TRANSFER = false;
    public boolean IVR = false;
    public boolean RATE = false;
    public boolean SUPPORT = false;
    public int AUTOSIGNUP_PORT;
    public int SWITCH_PORT;
    public int moneyTransferPort;
    public ByteArray AUTOSIGNUP_IP;
    public ByteArray SWITCH_IP;
    public ByteArray moneyTransferIP;
    public ByteArray IVR_EXTENSION;
    public ByteArray VOICE_MAIL_EXTENSION;
    public ByteArray SUPPORT_EXTENSION;
    public ByteArray operatorName;
    public int OUTGOING_FRAME_PER_PACKET;
    public int rateServerIP;
    public int rateServerPort;
    public boolean useTCPforRTP;
    public boolean useTCPforSignaling;
    public int useOneByteSequence;
    public boolean allowIMEISend;
    public boolean allowIncomingCall;
    public int mandatoryUpdate;
    public ByteArray imeiNumber;
    public ByteArray autoUpdateUrl;
    public ByteArray dialerVersion;
    public ByteArray profilePictureBaseUrl;
    public ByteArray defaultAccessNumber;
    public int byteSaver;
    public int jitterBufferLength;
    public ByteArray defaultLanguage;
    public int balanceServerIP;
    public int balanceServerPort;
    public int socialMediaSocketCount;
    public int socialPacketSendingLimit;
    public ByteArray FOOTER;
    public ByteArray HEADER;
    public ByteArray RTP_HEADER;
    public ByteArray keys;
    /**
     * The lists are created once with the object, and reset() clears them in place rather than
     * replacing them, so a reference taken to one of them stays tied to this instance and sees it
     * emptied.
     */
    public ArrayList<String> operatorWebsite = new ArrayList<>();
    public ArrayList<String> accessNumbers = new ArrayList<>();
    public ArrayList<String> country = new ArrayList<>();
    public ArrayList<String> languageId = new ArrayList<>();
    public ArrayList<String> language = new ArrayList<>();
    public ArrayList<String> advertisementTexts = new ArrayList<>();
    public ArrayList<String> signupNumbers = new ArrayList<>();
    public int ADVERTISEMENT_DELAY;
    public int DID_DTMF_DELAY;
    public int outboundServerPort;
    public int smsServerPort;
    public int outboundServerIP;
    public int smsServerIP;
    public int mobileTopUpServerIP;
    public int mobileTopUpServerPort;
    public int DID_AUTHENTICATION_TYPE;
    public int enableSocialBypass;
    public boolean DID_HAS_HASH_AFTER_PASS;
    public boolean DID_HAS_HASH_AFTER_DIALED;
    public boolean DID_HAS_HASH_AFTER_LANGUAGE;
    public boolean DID_HAS_HASH_AFTER_PIN;
    public int switchIPInt;
    public int audioSetting;
    public int signupInt;
    public int terVoiceGain;
    public int orgVoiceGain;
    public boolean useXorEncoding;
    public int sendDummyBigFrame;

    /**
     * Declared volatile, so a write from one thread is visible to other threads that read it
     * afterwards without extra locking; none of the other fields carries that guarantee.
     */
    public volatile boolean randomOutgoingPacket;
    public int duplicateOutgoingPacket;

    public int useXorRTP;

    /**
     * Starts from the same defaults reset() sets. Fields that reset() does not touch keep Java's
     * defaults, so switchIPInt begins at 0 and isSwitchIpIntInvalid() is true until it is
     * assigned.
     */
    public StunInfo() {
        reset();
    }

    /**
     * Returns 0 while HEADER is null, which is its state after reset(), so callers can compute
     * sizes before any header is set; the RTP header and footer getters below follow the same
     * null-means-zero rule.
     */
    public int getHeaderLength() {
        if (HEADER == null) {
            return 0;
        }
        return this.HEADER.length;
    }

    public int getRtpHeaderLength() {
        if (RTP_HEADER == null) {
            return 0;
        }
        return this.RTP_HEADER.length;
    }

    public int getFooterLength() {
        if (FOOTER == null) {
            return 0;
        }
        return this.FOOTER.length;
    }


    /**
     * Reads SWITCH_IP without a null check, so it relies on reset() having assigned the field, as
     * the constructor does.
     */
    public boolean isSwitchIpInvalid() {
        return (SWITCH_IP.length == 0);
    }

    public boolean isAutoSignupIpInvalid() {
        return (AUTOSIGNUP_IP.length == 0);
    }

    public boolean isSwitchPortInvalid() {
        return (SWITCH_PORT == 0);
    }

    /**
     * True when either part is missing. For example, SWITCH_IP holding an address while
     * SWITCH_PORT is still 0 gives false from the IP check and true from the port check, so the
     * result is true.
     */
    public boolean invalidSwitchIpAndPort() {
        return isSwitchIpInvalid() || isSwitchPortInvalid();
    }

    /**
     * Checks the integer form of the switch address separately from the SWITCH_IP bytes; nothing
     * here keeps the two in step, so one can be valid while the other is not.
     */
    public boolean isSwitchIpIntInvalid() {
        return switchIPInt == 0;
    }

    public boolean isSwitchIpIntAndPortInvalid() {
        return isSwitchIpIntInvalid() || isSwitchPortInvalid();
    }

    /**
     * Assigns only some of the fields. RATE, SUPPORT, AUTOSIGNUP_PORT, switchIPInt, the integer
     * server IPs and several others are left alone, so calling reset() on a used instance keeps
     * their old values. Text and address fields get new ByteArray objects built with a size
     * argument: 50 for the address fields and 200 for autoUpdateUrl.
     */
    public void reset() {
        AUTOSIGNUP_IP = new ByteArray(50);
        SWITCH_IP = new ByteArray(50);
        moneyTransferIP = new ByteArray(50);

        IVR_EXTENSION = new ByteArray(16);
        VOICE_MAIL_EXTENSION = new ByteArray(16);
        SUPPORT_EXTENSION = new ByteArray(16);
        operatorName = new ByteArray(50);

        // These are set to null rather than to empty buffers; the length getters above turn null
        // into 0.
        HEADER = null;
        FOOTER = null;
        RTP_HEADER = null;

        imeiNumber = new ByteArray(20);
        autoUpdateUrl = new ByteArray(200);
        dialerVersion = new ByteArray(20);
        profilePictureBaseUrl = new ByteArray(100);
        defaultAccessNumber = new ByteArray(50);
        defaultLanguage = new ByteArray(20);
        // placeholder key bytes; the real seven key values go here
        keys = new ByteArray(7);
        keys.arr[0] = 0;
        keys.arr[1] = 0;
        keys.arr[2] = 0;
        keys.arr[3] = 0;
        keys.arr[4] = 0;
        keys.arr[5] = 0;
        keys.arr[6] = 0;
        // length is assigned explicitly after arr is filled, so all seven entries count as the
        // key's content.
        keys.length = 7;

        useTCPforRTP = false;
        useTCPforSignaling = false;
        jitterBufferLength = 5;
        randomOutgoingPacket = false;
        duplicateOutgoingPacket = 0;

        OUTGOING_FRAME_PER_PACKET = 4;
        SWITCH_PORT = 0;
        moneyTransferPort = 0;

        SWITCH_IP.reset();
        moneyTransferIP.reset();

        audioSetting = 0;
        allowIncomingCall = true;
        allowIMEISend = false;

        IVR_EXTENSION.reset();
        VOICE_MAIL_EXTENSION.reset();
        rateServerPort = 0;

        mobileTopUpServerPort = 0;
        outboundServerPort = 0;
        balanceServerPort = 0;
        smsServerPort = 0;
        useXorEncoding = false;
        byteSaver = 0;
        // mandatoryUpdate is the only field reset to a negative value, -1, which keeps it apart
        // from the 0 held by int fields that were never assigned.
        mandatoryUpdate = -1;
        useOneByteSequence = 0;
        useXorRTP = 0;
        sendDummyBigFrame = 0;
        moneyTransferPort = 0;

        VOIP = true;
        SMS = false;
        TOPUP = false;
        IM = false;
        CALLTHROUGH = false;
        AUTO_PROVISION = false;
        CALLBACK = false;
        LOCATION = false;
        ADVERTISEMENT = false;
        VAS = false;
        FAX = false;
        VIDEO = false;
        FILE_TRANSFER = false;
        IVR = false;

        operatorWebsite.clear();
        accessNumbers.clear();
        country.clear();
        languageId.clear();
        language.clear();
        advertisementTexts.clear();
        terVoiceGain = 2;
        orgVoiceGain = 2;
        enableSocialBypass = 0;
        socialPacketSendingLimit = 1;
        socialMediaSocketCount = 25;
        signupNumbers.clear();
    }
}
