/*
 * Runs a background pass that sends the numbers from DialerService.contactMultiMap to a web
 * service in batches, and hands back to the SIP provider the numbers the service marks. run waits
 * for the contact map, then putIntoMapTigo splits its keys into comma-separated chunks of 20
 * numbers and queues them in contactMap under increasing sequence keys. sendSubscritionTigo then
 * posts the queued chunks, up to 17 per HTTPS request. Each chunk's slot in a request ties it to a
 * pendingKey field and to a PARnn tag in the response. Parsing that tag calls addTigoContacts and
 * removes the chunk from contactMap, so a chunk whose tag is absent stays queued.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.HTTPUtil;
import com.elvalio.itelmobiledialer.util.MySSLSocketFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A single pass starts when start() enters run. addSubscriber and stopSubscription are the entry
 * points for other threads; they communicate with the pass through contactMap, running and
 * interrupt.
 */
public class SubscribeThread extends Thread {
    /**
     * The number of fields in each chunk built by putIntoMapTigo. Full chunks hold 20 numbers
     * separated by 19 commas, and the final short chunk is padded with empty fields up to the same
     * count.
     */
    private static final int MAXIMUM_NUMBER_IN_PARAM = 20;
    public static final String TAG = "SubscriberThread";
    /**
     * Both limits are applied to each connection in sendWebServiceRequestForContacts_NEW. A
     * connect or read that takes longer than 20 seconds throws, the exception is only printed, and
     * that batch's chunks stay in contactMap.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 20000;
    private static final int READ_TIMEOUT_IN_MILLS = 20000;
    /**
     * These hold the contactMap keys of the chunks in the 17 slots of the request in flight, with
     * -1 marking an empty slot. pendingKeyN goes with request parameter par(N+3) and response tag
     * PAR(N+3), so pendingKey1 pairs with par04, and the response parser reads these fields to
     * know which keys to remove.
     */
    int pendingKey1,pendingKey2,pendingKey3,pendingKey4,pendingKey5,pendingKey6,pendingKey7,pendingKey8,pendingKey9,pendingKey10,pendingKey11,pendingKey12,pendingKey13,pendingKey14,pendingKey15,pendingKey16,pendingKey17;
    /**
     * This is the queue of chunks, keyed by sequence. TreeMap ordering makes the send loop take
     * the oldest keys first. The only removal in this class goes through remove, after a response
     * carries the chunk's tag.
     */
    private SortedMap<Integer, SubscriptionData> contactMap = Collections.synchronizedSortedMap(new TreeMap<Integer, SubscriptionData>());
    /**
     * This is the last key handed out. Every increment here happens inside
     * synchronized(contactMap), so two writers never receive the same key.
     */
    private int sequence;
    /**
     * The flag is volatile because addSubscriber and stopSubscription read or write it from other
     * threads while the send loop checks it between entries.
     */
    private volatile boolean running = false;
    private SIPProvider iSipProvider;
    /**
     * Guards stopSubscription only, so two concurrent stop calls do not both interrupt and join.
     */
    private final Object stopLock = new Object();

    /**
     * iSipProvider supplies the user name for every request and receives each matched number
     * through addTigoContacts.
     */
    public SubscribeThread(SIPProvider sip) {
        iSipProvider = sip;
    }

    /**
     * Called by the response parser once a chunk's tag has been read. Removing a key that is not
     * present leaves the map unchanged, although the log line is still written.
     */
    public void remove(int iSequence) {
        contactMap.remove(iSequence);
        Log.i(TAG,"[k]: removing sub "+iSequence);
    }
    /**
     * These fields are overwritten by sendWebServiceRequestForContacts_NEW just before each
     * request is built. contactListN holds the chunk in slot N, or "" if that slot is empty.
     */
    String requestType;
    String authKey;
    String userName;
    String requestName;
    String contactList1;
    String contactList2;
    String contactList3;
    String contactList4;
    String contactList5;
    String contactList6;
    String contactList7;
    String contactList8;
    String contactList9;
    String contactList10;
    String contactList11;
    String contactList12;
    String contactList13;
    String contactList14;
    String contactList15;
    String contactList16;
    String contactList17;

    /**
     * Queues numbers as one more chunk under the next sequence key. The numbers are stored as
     * given, without the cleaning or padding that putIntoMapTigo applies.
     */
    public void addSubscriber(int requested_id, String numbers) {
        SubscriptionData requested_subs = new SubscriptionData(requested_id, numbers);
        // The lock makes the ++sequence and the put one step with respect to putIntoMapTigo, which
        // increments under the same monitor.
        synchronized (contactMap) {
            contactMap.put(++sequence, requested_subs);
        }
        // If the pass is still running, the interrupt breaks a Thread.sleep in the send loop. The
        // catch there leaves running true, so the loop takes a fresh snapshot that includes this
        // chunk.
        if(running)interrupt();
    }

    /**
     * Sets running before anything else so that addSubscriber and stopSubscription see the thread
     * as active during the wait as well.
     */
    @Override
    public void run() {
        running = true;
        // This polls every 100 ms until the contact map exists. An InterruptedException here is
        // printed and the polling continues, so a stop request cannot end this wait.
        while(DialerService.contactMultiMap==null){
            try {
                synchronized (DialerService.contactLock) {
                    DialerService.contactLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // This runs one subscription pass. When it returns, the thread ends.
        sendTigoSubscription();
    }

    /**
     * The order matters: the chunks must be in contactMap before the send loop snapshots it.
     */
    private void sendTigoSubscription() {
        prepareSubscriptionMapForTigo();
        sendSubscritionTigo();
    }

    private void prepareSubscriptionMapForTigo() {
        primarySubscription();
    }

    private void primarySubscription() {
        // Only the keys of the multimap are used. Each key becomes one field of a chunk.
        putIntoMapTigo(DialerService.contactMultiMap.keySet());
    }

    /**
     * For example, 45 numbers give a chunk of 20 when the 21st arrives and another chunk of 20
     * when the 41st arrives. The last 5 go into a chunk padded to 20 fields, stored under sequence
     * keys n+1, n+2 and n+3. An empty set stores nothing.
     */
    private void putIntoMapTigo(Set<String> numbers) {
        StringBuilder numberlist = new StringBuilder();
        StringBuilder names = new StringBuilder();
        int counter = 0;
        for (String number : numbers) {
            SubscriptionData subscriber;
            // Only the cleaned number comes back; the List from the multimap is not read by
            // concateOneNumberWithNamesTigo.
            names = concateOneNumberWithNamesTigo(number, DialerService.contactMultiMap.get(number));
            // A 21st number triggers the else branch, which stores the 20 numbers gathered so far.
            if (counter < MAXIMUM_NUMBER_IN_PARAM) {
                numberlist.append(names).append(",");
                counter++;
            } else {
                // Id 0 marks a chunk built from the contact map. The substring drops the trailing
                // comma, leaving 20 fields separated by 19 commas.
                subscriber = new SubscriptionData(0 ,
                        numberlist.toString().substring(0, numberlist.toString().length() - 1));
                synchronized (contactMap) {
                    contactMap.put(++sequence, subscriber);
                }
                counter = 0;
                numberlist.setLength(0);
                // start the next chunk with the current number
                numberlist.append(names).append(",");
                counter++;
            }

        }
        // pad the last chunk so it always carries MAXIMUM_NUMBER_IN_PARAM fields
        if(counter!=0){
            // With 5 numbers, counter is 5, so 15 more commas are added, making 20 commas in all.
            // Dropping the final comma below leaves 20 fields: 5 numbers and 15 empty ones.
            while(counter<MAXIMUM_NUMBER_IN_PARAM){
                numberlist.append(",");
                counter++;
            }
        }
        // The buffer is empty only when the set was empty. In that case no chunk is added.
        if (numberlist.length()!=0) {

            SubscriptionData subscriber = new SubscriptionData(0,numberlist.toString().substring(0, numberlist.toString().length() - 1));
            synchronized (contactMap) {
                contactMap.put(++sequence, subscriber);
            }
        }
    }

    /**
     * The regex keeps digits, commas and plus signs, so "+1 (555) 010-22" becomes "+155501022". If
     * number is null, the exception is printed and an empty builder is returned, which adds an
     * empty field to the chunk.
     */
    private static StringBuilder concateOneNumberWithNamesTigo(String number,
            List<String> name) {
        StringBuilder builder = new StringBuilder();
    
        try{
            builder.append(number.replaceAll("[^0-9,+]",""));
        }catch(Exception e){
            e.printStackTrace();
        }
       
        return builder;
    }

    /**
     * One iteration snapshots the queue, posts it in batches of up to 17 chunks and then sets
     * running to false. The loop repeats only when an exception, usually an interrupt during a
     * sleep, skips that assignment.
     */
    private void sendSubscritionTigo() {
        // Holds this object's monitor for the whole loop, including its sleeps and HTTP calls.
        // stopSubscription uses a separate lock, so it can stop this loop while it is running.
        synchronized(this) {
            while (running) {
                try {
                    // This waits one second once if the provider is not registered. It does not
                    // wait for registration, so the batches are sent either way.
                    if (!SIPProvider.registrationFlag) {
                        Thread.sleep(1 * 1000);
                    }
                    // The loop iterates this copy because the response parser removes entries from
                    // contactMap during the iteration. Iterating the live TreeMap would then throw
                    // ConcurrentModificationException.
                    SortedMap<Integer, SubscriptionData> outGoingNumbers =
                            new TreeMap<Integer, SubscriptionData>(contactMap);

                    // The keys are reset so that slots left over from an earlier iteration are not
                    // taken for this one.
                    pendingKey1 = -1;
                    pendingKey2 = -1;
                    pendingKey3 = -1;
                    pendingKey4 = -1;
                    pendingKey5 = -1;
                    pendingKey6 = -1;
                    pendingKey7 = -1;
                    pendingKey8 = -1;
                    pendingKey9 = -1;
                    pendingKey10 = -1;
                    pendingKey11 = -1;
                    pendingKey12 = -1;
                    pendingKey13 = -1;
                    pendingKey14 = -1;
                    pendingKey15 = -1;
                    pendingKey16 = -1;
                    pendingKey17 = -1;

                    // numberSetN holds slot N+1 of the next request: numberSet0 goes to par04 and
                    // pendingKey1, and numberSet16 goes to par20 and pendingKey17.
                    SubscriptionData numberSet0 = null, numberSet1 = null, numberSet2 = null,
                            numberSet3 = null, numberSet4 = null, numberSet5 = null,
                            numberSet6 = null, numberSet7 = null, numberSet8 = null, numberSet9 = null,
                            numberSet10 = null, numberSet11 = null, numberSet12 = null, numberSet13 = null,
                            numberSet14 = null, numberSet15 = null, numberSet16 = null;
                    int counter = 0;
                    // 17 is the number of contact-list parameters, par04 through par20, that one
                    // request carries.
                    int requestSizeLimit=17;
                    int remainingFromLast, loop;
                    {
                        int fl, rfl;
                        // With fewer than 17 queued chunks, a single batch holds all of them. For
                        // 5 chunks the limit becomes 5 and loop is 1. For 0 chunks the limit is 0,
                        // nothing is sent, and the iteration goes straight to running = false.
                        if(outGoingNumbers.size()/requestSizeLimit==0){
                            requestSizeLimit=outGoingNumbers.size();
                            rfl=0;
                            loop=1;
                        }
                        else if(outGoingNumbers.size()/requestSizeLimit>0){
                            // For 40 chunks, fl is 2 and rfl is 6, so loop is 3. The batches are
                            // 17, 17 and 6. For 34 chunks, rfl is 0, so loop is 2 and both batches
                            // are full.
                            fl=outGoingNumbers.size()/requestSizeLimit;
                            rfl=outGoingNumbers.size()%requestSizeLimit;
                            if(rfl>0) loop=fl+1;
                            else loop=fl;
                        }
                        else {
                            rfl=loop=0;
                        }
                        remainingFromLast=rfl;
                    }
                    int l = 0;
                    int requestSizeLimit2;
                    // l counts the batches already sent. It selects the smaller limit only for the
                    // batch whose index is loop-1.
                    for (Map.Entry<Integer, SubscriptionData> entry : outGoingNumbers.entrySet()) {
                        // stopSubscription clears running, so a stop takes effect between entries,
                        // although a request already in flight still runs to completion.
                        if(!running)break;
                        requestSizeLimit2=requestSizeLimit;
                        // the last request only carries the remainder
                        if(loop-1==l&&remainingFromLast>0){
                            requestSizeLimit2=remainingFromLast;
                        }
                            
                        Integer key = entry.getKey();
                        SubscriptionData value = entry.getValue();
                        // A skipped entry does not advance counter. The batches after it shift,
                        // and if the final batch then falls short of its limit, it is not sent in
                        // this iteration and its chunks stay queued.
                        if(value.numbers.length()==0)continue;
                        // The pre-increment makes the first entry of a batch case 1. Each case
                        // records both the key, for removal after the response, and the chunk, for
                        // the request.
                        switch (++counter) {
                            case 1:
                                pendingKey1=key;
                                numberSet0 = value;
                                break;
                            case 2:
                                pendingKey2=key;
                                numberSet1 = value;
                                break;
                            case 3:
                                pendingKey3=key;
                                numberSet2 = value;
                                break;
                            case 4:
                                pendingKey4=key;
                                numberSet3 = value;
                                break;
                            case 5:
                                pendingKey5=key;
                                numberSet4 = value;
                                break;
                            case 6:
                                pendingKey6=key;
                                numberSet5 = value;
                                break;
                            case 7:
                                pendingKey7=key;
                                numberSet6 = value;
                                break;
                            case 8:
                                pendingKey8=key;
                                numberSet7 = value;
                                break;
                            case 9:
                                pendingKey9=key;
                                numberSet8 = value;
                                break;
                            case 10:
                                pendingKey10=key;
                                numberSet9 = value;
                                break;
                            case 11:
                                pendingKey11=key;
                                numberSet10 = value;
                                break;
                            case 12:
                                pendingKey12=key;
                                numberSet11 = value;
                                break;
                            case 13:
                                pendingKey13=key;
                                numberSet12 = value;
                                break;
                            case 14:
                                pendingKey14=key;
                                numberSet13 = value;
                                break;
                            case 15:
                                pendingKey15=key;
                                numberSet14 = value;
                                break;
                            case 16:
                                pendingKey16=key;
                                numberSet15 = value;
                                break;
                            case 17:
                                pendingKey17=key;
                                numberSet16 = value;
                                break;
                        }
                        // Once the batch is full, the request goes out. The pendingKey fields must
                        // still hold this batch's keys, because the response is parsed inside this
                        // call.
                        if (counter == requestSizeLimit2) {
                            counter = 0;
                            l++;
                            sendWebServiceRequestForContacts_NEW(
                                    numberSet0,numberSet1,numberSet2,numberSet3,numberSet4,numberSet5,
                                    numberSet6,numberSet7,numberSet8,numberSet9,numberSet10,numberSet11,
                                    numberSet12,numberSet13,numberSet14,numberSet15,numberSet16);
                            
                            // The keys are cleared after the response has been handled. An
                            // unanswered or failed slot keeps its chunk in contactMap for a later
                            // iteration.
                            pendingKey1 = pendingKey2 = pendingKey3 = pendingKey4 = pendingKey5
                            = pendingKey6 = pendingKey7 = pendingKey8 = pendingKey9 = pendingKey10
                            = pendingKey11 = pendingKey12 = pendingKey13 = pendingKey14 = pendingKey15
                            = pendingKey16 = pendingKey17 = -1;
                            // This short pause between requests is also a point where an interrupt
                            // from addSubscriber or stopSubscription lands.
                            Thread.sleep(30);
                            numberSet0 = numberSet1 = numberSet2 = numberSet3 = numberSet4 = 
                            numberSet5 = numberSet6 = numberSet7 = numberSet8 = numberSet9 = 
                            numberSet10 = numberSet11 = numberSet12 = numberSet13 = numberSet14 = 
                            numberSet15 = numberSet16 = null;
                        }
                    } 
      
                    // Reaching this line ends the while loop after the current sleep, so a normal
                    // pass sends each queued batch once.
                    running = false;
                    // An interrupt during this sleep is caught below, but running is already
                    // false, so the loop exits.
                    Thread.sleep(3 * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * If the pass is still running, this clears the flag and interrupts the thread so a sleep or
     * the contact wait ends early, then waits for the thread to finish. After the pass has set
     * running to false by itself, the call does nothing.
     */
    public void stopSubscription() {
        synchronized (stopLock) {
            if(running) {
                running = false;
                interrupt();
                try {
                    join();
                    Log.d("MobileDialer", this.getName() + " exited successully.");
                } catch (InterruptedException e) {
                    Log.e("devuser", e.getMessage());
                }
            }
        }
    }

    /**
     * Pairs a requester id, which is 0 for chunks built from the contact map, with the
     * comma-separated numbers sent as one request parameter.
     */
    private class SubscriptionData {
        int subscriberId;
        String numbers;

        public SubscriptionData(int subscriberId, String numbers) {
            this.subscriberId = subscriberId;
            this.numbers = numbers;
        }
    }
    
    /**
     * Posts one batch and parses the reply. Argument N fills contactListN and parameter par(N+3),
     * and a null argument sends an empty string in its place. Any failure is printed and leaves
     * the batch's chunks queued.
     */
    public void sendWebServiceRequestForContacts_NEW(
            SubscriptionData requestOne,SubscriptionData requestTwo,SubscriptionData requestThree,SubscriptionData requestFour,
            SubscriptionData requestFive, SubscriptionData requestSix,SubscriptionData requestSeven,SubscriptionData requestEight,
            SubscriptionData requestNine, SubscriptionData requestTen, SubscriptionData requestEleven,SubscriptionData requestTvelve,
            SubscriptionData requestThirteen, SubscriptionData requestFourteen, SubscriptionData requestFifteen,SubscriptionData requestSixteen,SubscriptionData requestSeventeen) {

        requestType = "#CONTACTS";
        authKey = "YOUR_AUTH_KEY";

        // The user name is read from the provider for each request.
        userName = iSipProvider.getUserName();
        // Null slots become "" so that every one of the 20 parameters is present in the body.
        if(requestOne != null) contactList1 = requestOne.numbers;
        else contactList1 = "";
        if(requestTwo != null) contactList2 = requestTwo.numbers;
        else contactList2 = "";
        if(requestThree != null) contactList3 = requestThree.numbers;
        else contactList3 = "";
        if(requestFour != null) contactList4 = requestFour.numbers;
        else contactList4 = "";
        if(requestFive != null) contactList5 = requestFive.numbers;
        else contactList5 = "";
        if(requestSix != null) contactList6 = requestSix.numbers;
        else contactList6 = "";
        if(requestSeven != null) contactList7 = requestSeven.numbers;
        else contactList7 = "";
        if(requestEight != null) contactList8 = requestEight.numbers;
        else contactList8 = "";
        if(requestNine != null) contactList9 = requestNine.numbers;
        else contactList9 = "";
        if(requestTen != null) contactList10 = requestTen.numbers;
        else contactList10 = "";
        if(requestEleven != null) contactList11 = requestEleven.numbers;
        else contactList11 = "";
        if(requestTvelve != null) contactList12 = requestTvelve.numbers;
        else contactList12 = "";
        if(requestThirteen != null) contactList13 = requestThirteen.numbers;
        else contactList13 = "";
        if(requestFourteen != null) contactList14 = requestFourteen.numbers;
        else contactList14 = "";
        if(requestFifteen != null) contactList15 = requestFifteen.numbers;
        else contactList15 = "";
        if(requestSixteen != null) contactList16 = requestSixteen.numbers;
        else contactList16 = "";
        if(requestSeventeen != null) contactList17 = requestSeventeen.numbers;
        else contactList17 = "";
        requestName = "CONTACTS";
        HTTPUtil.disableConnectionReuseIfNecessary();

        HttpsURLConnection httpsURLConnection = null;
        try {
            URL url = new URL("https://www.dialer-service.example/secure/mws2/mws2.asmx/mpmainfull");
            httpsURLConnection = (HttpsURLConnection) url.openConnection();

            httpsURLConnection.setSSLSocketFactory(new MySSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()));

            httpsURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
            httpsURLConnection.setReadTimeout(READ_TIMEOUT_IN_MILLS);

            // par01 to par03 carry the request type, the key and the user, and par04 to par20
            // carry the 17 slots in order. The response parser looks for the tags that match these
            // names.
            HashMap<String, String> requestParameterMap = new HashMap<String, String>();

            requestParameterMap.put("par01", requestType);
            requestParameterMap.put("par02", authKey);
            requestParameterMap.put("par03", userName);
            requestParameterMap.put("par04", contactList1);
            requestParameterMap.put("par05", contactList2);
            requestParameterMap.put("par06", contactList3);
            requestParameterMap.put("par07", contactList4);
            requestParameterMap.put("par08", contactList5);
            requestParameterMap.put("par09", contactList6);
            requestParameterMap.put("par10", contactList7);
            requestParameterMap.put("par11", contactList8);
            requestParameterMap.put("par12", contactList9);
            requestParameterMap.put("par13", contactList10);
            requestParameterMap.put("par14", contactList11);
            requestParameterMap.put("par15", contactList12);
            requestParameterMap.put("par16", contactList13);
            requestParameterMap.put("par17", contactList14);
            requestParameterMap.put("par18", contactList15);
            requestParameterMap.put("par19", contactList16);
            requestParameterMap.put("par20", contactList17);

            String data = HTTPUtil.createQueryStringForParameters(requestParameterMap, TAG);

            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setRequestMethod("POST");
            // Both the length and the PrintWriter below use the platform default charset. The
            // declared length therefore matches the bytes written, and a mismatch would make the
            // stream reject the body.
            httpsURLConnection.setFixedLengthStreamingMode(data.getBytes().length);
            httpsURLConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            PrintWriter outputStreamWriter = new PrintWriter(httpsURLConnection.getOutputStream());
            outputStreamWriter.print(data);
            outputStreamWriter.close();

            // This reads the status line. The body is read below only when the status is 200.
            int statusCode = httpsURLConnection.getResponseCode();
            Log.d("ConnectionManager", "HTTP status code " + statusCode);

            String response = null;

            // A non-200 status is only logged. The pendingKey fields are then cleared by the
            // caller without any removal, so the chunks stay queued.
            if (statusCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String output;
                StringBuilder serverResponse = new StringBuilder();

                // readLine strips line breaks, so a tag and its contents that span several lines
                // are joined into one string before the tag search.
                while ((output = bufferedReader.readLine()) != null) {
                    serverResponse.append(output);
                }

                bufferedReader.close();

                response = serverResponse.toString();
                // The parser relies on the pendingKey fields that the caller set for this batch.
                processMultiphoneWebServiceResponse_NEW(response.trim());
            } else {
                Log.e(TAG, "HTTP status code is not http ok!!!. status code : "
                        + statusCode);
            }

        } catch(SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is closed on every path, including after a parse exception.
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }
    
    // Each <PARnn> block answers one request parameter; entries containing "y"
    // lose their last character and are added as contacts.
    private void processMultiphoneWebServiceResponse_NEW(String response) {
        
        // Each block below searches the first occurrence of its tag pair. If the end tag comes
        // before the start tag, substring throws, the exception goes to the caller's catch, and
        // the later blocks are skipped.
        String validation = response.trim();
        
        // Slot 1 maps to <PAR04>. For "<PAR04>123y,456n,789Y</PAR04>", the entries are 123y, 456n
        // and 789Y, so "123" and "789" are passed to addTigoContacts.
        if(pendingKey1 != -1) {
            String startTag = "<PAR04>";
            String endTag = "</PAR04>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                // 7 is the length of "<PAR04>", so entries start just after the tag. Every tag
                // here has the same length.
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                // String.split drops trailing empty strings, and an empty entry never contains y,
                // so padding fields add nothing.
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    System.out.println(subs);
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    // The test looks for a y in any position, upper or lower case. Only the last
                    // character is cut off, so "y" alone yields an empty number.
                    if (subs.toLowerCase (
                    ).contains("y")) {
                        String number = subs.substring (0,
                                subs.length ()-1);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                // The key is removed only when both tags were found. Without them, the chunk stays
                // for a later iteration.
                remove (pendingKey1);
            }
        }
        
        // Slot 2, sent as par05, is read from <PAR05> with the same rules as slot 1.
        if(pendingKey2 != -1) {
            String startTag = "<PAR05>";
            String endTag = "</PAR05>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    System.out.println(subs);
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);

                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey2);
            }
        }
        
        // Slot 3, sent as par06, is read from <PAR06>.
        if(pendingKey3 != -1) {
            String startTag = "<PAR06>";
            String endTag = "</PAR06>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    
                    System.out.println(subs);
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                            " iSequence6 = "+pendingKey3);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey3);
            }
        }
        // Slot 4, sent as par07, is read from <PAR07>. The numbers in the log labels differ from
        // the slot numbers.
        if(pendingKey4 != -1) {
            Log.i(TAG, "iSequence7 = "+pendingKey4);
            String startTag = "<PAR07>";
            String endTag = "</PAR07>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence7 = "+pendingKey4);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey4);
            }
        }
        // Slot 5, sent as par08, is read from <PAR08>.
        if(pendingKey5 != -1) {
            Log.i(TAG, "iSequence8 = "+pendingKey5);
            String startTag = "<PAR08>";
            String endTag = "</PAR08>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence8 = "+pendingKey5);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey5);
            }
        }
        
        // Slot 6, sent as par09, is read from <PAR09>.
        if(pendingKey6 != -1) {
            String startTag = "<PAR09>";
            String endTag = "</PAR09>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence9 = "+pendingKey6);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey6);
            }
        }
        
        // Slot 7, sent as par10, is read from <PAR10>.
        if(pendingKey7 != -1) {
            Log.i(TAG, "iSequence10 = "+pendingKey7);
            String startTag = "<PAR10>";
            String endTag = "</PAR10>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence10 = "+pendingKey7);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey7);
            }
        }

        // Slot 8, sent as par11, is read from <PAR11>.
        if(pendingKey8 != -1) {
            Log.i(TAG, "iSequence11 = "+pendingKey8);
            String startTag = "<PAR11>";
            String endTag = "</PAR11>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence11 = "+pendingKey8);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey8);
            }
        }
        
        // Slot 9, sent as par12, is read from <PAR12>.
        if(pendingKey9 != -1) {
            Log.i(TAG, "iSequence12 = "+pendingKey9);
            String startTag = "<PAR12>";
            String endTag = "</PAR12>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence12 = "+pendingKey9);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey9);
            }
        }
        
        // Slot 10, sent as par13, is read from <PAR13>.
        if(pendingKey10 != -1) {
            Log.i(TAG, "iSequence13 = "+pendingKey10);
            String startTag = "<PAR13>";
            String endTag = "</PAR13>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey10);
            }
        }

        // Slot 11, sent as par14, is read from <PAR14>.
        if(pendingKey11 != -1) {
            Log.i(TAG, "iSequence14 = "+pendingKey11);
            String startTag = "<PAR14>";
            String endTag = "</PAR14>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence14 = "+pendingKey11);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey11);
            }
        }
        
        // Slot 12, sent as par15, is read from <PAR15>.
        if(pendingKey12 != -1) {
            Log.i(TAG, "iSequence15 = "+pendingKey12);
            String startTag = "<PAR15>";
            String endTag = "</PAR15>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence15 = "+pendingKey12);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey12);
            }
        }
        
        // Slot 13, sent as par16, is read from <PAR16>.
        if(pendingKey13 != -1) {
            Log.i(TAG, "iSequence16 = "+pendingKey13);
            String startTag = "<PAR16>";
            String endTag = "</PAR16>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence16 = "+pendingKey13);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey13);
            }
        }

        // Slot 14, sent as par17, is read from <PAR17>.
        if(pendingKey14 != -1) {
            Log.i(TAG, "iSequence17 = "+pendingKey14);
            String startTag = "<PAR17>";
            String endTag = "</PAR17>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence17 = "+pendingKey14);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey14);
            }
        }
        
        // Slot 15, sent as par18, is read from <PAR18>.
        if(pendingKey15 != -1) {
            Log.i(TAG, "iSequence18 = "+pendingKey15);
            String startTag = "<PAR18>";
            String endTag = "</PAR18>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence18 = "+pendingKey15);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey15);
            }
        }
        
        // Slot 16, sent as par19, is read from <PAR19>.
        if(pendingKey16 != -1) {
            Log.i(TAG, "iSequence19 = "+pendingKey16);
            String startTag = "<PAR19>";
            String endTag = "</PAR19>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence19 = "+pendingKey16);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey16);
            }
        }

        // Slot 17, the last, is sent as par20 and read from <PAR20>. It is used only when a batch
        // is full.
        if(pendingKey17 != -1) {
            Log.i(TAG, "iSequence20 = "+pendingKey17);
            String startTag = "<PAR20>";
            String endTag = "</PAR20>";
            int startIndex = validation.indexOf(startTag);
            int endIndex = validation.indexOf(endTag);

            if (startIndex != -1 && endIndex != -1) {
                startIndex += 7;
                String entries = validation.substring(startIndex, endIndex);
                String[] outputList = entries.split(",");
                for(int i=0;i<outputList.length;i++){
                    String subs = outputList[i];
                    Log.d(TAG, "processMultiphoneWebServiceResponse_NEW: "
                            + subs);
                    System.out.println(subs);
                    if (subs.toLowerCase().contains("y")) {
                        String number = subs.substring(0,
                                subs.length ()-1);
                        Log.i(TAG,"Adding number in subscriber list = "+number+
                                " iSequence20 = "+pendingKey17);
                        iSipProvider.addTigoContacts(number);
                    }
                }
                remove (pendingKey17);
            }
        }
        // This line is reached whenever no substring exception stopped the parse, even if no tag
        // matched.
        Log.i(TAG, "processMultiphoneWebServiceResponse_NEW --");
    }
}
