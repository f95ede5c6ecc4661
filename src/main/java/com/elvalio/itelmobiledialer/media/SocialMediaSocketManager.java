package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocialMediaSocketManager {

    private final static int MAX_SOCKET_COUNT = 25;
    private final static int MIN_SOCKET_COUNT = 2;

    private int iMediaSocketCount;
    private int iMediaSocketIndex;
    private int currentAddressIndex = 0;
    private SIPProvider iSIPProvider = null;
    private DatagramSocket iMediaSocket[] = null;
    private ReceiverThread iReceiver[] = null;
    private boolean[] iMediaSocketStatus = null;
    private DatagramSocket tempSocket;
    private MediaDataPlayer iPlayer;
    private int iSendPacketCount;
    private List<Integer> portList = new ArrayList<>();

    public SocialMediaSocketManager(SIPProvider aSIPProvider) {

        iSIPProvider = aSIPProvider;
        iMediaSocketCount = SIPProvider.getStunInfo().socialMediaSocketCount;
        if (iMediaSocketCount < MIN_SOCKET_COUNT) {
            iMediaSocketCount = MIN_SOCKET_COUNT;
        }

        if (iMediaSocketCount > MAX_SOCKET_COUNT) {
            iMediaSocketCount = MAX_SOCKET_COUNT;
        }

        iMediaSocket = new DatagramSocket[iMediaSocketCount];
        iReceiver = new ReceiverThread[iMediaSocketCount];
        iMediaSocketStatus = new boolean[iMediaSocketCount];
        iPlayer = MediaDataPlayer.getMediaPlayer(iSIPProvider);
        for (int i = 0; i < iMediaSocketCount; i++) {
            iMediaSocketStatus[i] = false;
            iMediaSocket[i] = getSocket();
            iReceiver[i] = new ReceiverThread(iSIPProvider, iPlayer, iSIPProvider.iMediaDataRecv, iMediaSocket[i]);
            iReceiver[i].start();
        }

        iMediaSocketIndex = 0;
        iSendPacketCount = 0;
    }

    public void send(DatagramPacket aPacket) {
        try {
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassMediaAddress.isEmpty()) {
                aPacket.setSocketAddress(SIPProvider.socialBypassMediaAddress.get(currentAddressIndex));
                Log.i("SocialMediaSocket", "sending to address " + SIPProvider.socialBypassMediaAddress.get(currentAddressIndex) + " socialPacketSendingLimit " + SIPProvider.getStunInfo().socialPacketSendingLimit);
            }

            iMediaSocket[iMediaSocketIndex].send(aPacket);
            Log.d("SocialMediaSocket", "sending data Length: " + aPacket.getLength() + " from port: " + iMediaSocket[iMediaSocketIndex].getLocalPort() + " to: " + aPacket.getSocketAddress());

            iSendPacketCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // after every socialPacketSendingLimit packets, rotate the target address and the sending socket
        if (iSendPacketCount % SIPProvider.getStunInfo().socialPacketSendingLimit == 0) {
            if (SIPProvider.getStunInfo().enableSocialBypass == 1 && !SIPProvider.socialBypassMediaAddress.isEmpty()) {
                currentAddressIndex = (currentAddressIndex + 1) % SIPProvider.socialBypassMediaAddress.size();
            }

            iSendPacketCount = 0;
            iMediaSocketIndex = (iMediaSocketIndex + 1) % iMediaSocketCount;

            tempSocket = getSocket();

            iMediaSocketStatus[iMediaSocketIndex] = true;

            Log.d("SocialMediaSocket", "tomlin sucks" + iMediaSocketStatus[iMediaSocketIndex]);

            if (iMediaSocketStatus[iMediaSocketIndex] == true) {
                try {
                    if (iReceiver[iMediaSocketIndex].paused) {
                        iReceiver[iMediaSocketIndex].resumeReceiving(tempSocket);
                    } else {
                        iReceiver[iMediaSocketIndex].mSocket = tempSocket;
                    }
                    iMediaSocket[iMediaSocketIndex].close();
                    iMediaSocket[iMediaSocketIndex] = null;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                iMediaSocketStatus[iMediaSocketIndex] = false;
            }

            iMediaSocket[iMediaSocketIndex] = tempSocket;

        }
    }

    private void changeSendLimit() {
        SIPProvider.getStunInfo().socialPacketSendingLimit = (Util.random() % 4) + 3;
    }

    public void closeReceivers() {
        for (int i = 0; i < iMediaSocketCount; i++) {
            if (iReceiver[i] != null) {
                iReceiver[i].closeReceiver();
                iReceiver[i] = null;
            }
            if (iMediaSocket[i] != null) {
                iMediaSocket[i].close();
            }
        }
    }

    private int getAPort() {
        if (portList.isEmpty())
            generatePortList();

        int a = portList.remove(0);

        return a;
    }

    private void generatePortList() {
        for (int i = 4000; i < 64000; i++)
            portList.add(i);

        Collections.shuffle(portList);
    }

    private DatagramSocket getSocket() {
        DatagramSocket tempSocket = null;

        while (tempSocket == null) {
            int port = ((int)(Math.random() * 50000) + 4000) & 0xffff;

            port = port % 50000;
            if (port < 4000) {
                port += 4000;
            }

            try {
                Log.d("SocialMediaSocket", "Trying to create new Socket at: " + port);
                tempSocket = new DatagramSocket(port);
            } catch (SocketException se) {
                Log.w("SocialMediaSocket", "Could not create new Socket at: " + port + " for : " + se.getMessage());
                continue;
            }
            break;
        }
        return tempSocket;
    }
}
