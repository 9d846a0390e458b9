/*
 * Decodes pin pad reply messages, given as lists of byte values, into tag tables, a date, an
 * amount, a key status and ICC tag lists. Most methods skip the first four entries, parse
 * top-level TLV objects from there, unpack the first object's value into a table keyed by tag
 * text, and read fixed keys such as "c1" or "9a". The keys returned by
 * processGetInformationResponse are the strings listed in Bluepad50Constants.GetInformationTags.
 * The methods are stateless, and except where noted a missing object or key ends in an exception
 * rather than a default.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import timber.log.Timber;

class Bluepad50Responses {

    static Hashtable<String, ArrayList<Integer>> processGetInformationResponse(ArrayList<Integer> message){
        // Entries before index 4 are skipped and not parsed as TLV. Only the first top-level
        // object is unpacked, and an empty message makes get(0) throw.
        ArrayList<Tlv.TlvDataObject> e1List = Tlv.extractTlvDataObjects(message, 4, message.size());
        ArrayList<Integer> e1 = e1List.get(0).getValue();

        return Tlv.extractTagValues(e1, 0, e1.size());
    }

    static Hashtable<String, ArrayList<Integer>> processUnsolicitedResponse(ArrayList<Integer> message){
        Hashtable<String, ArrayList<Integer>> unsolicitedResponseObjects;
        ArrayList<Tlv.TlvDataObject> e1List = Tlv.extractTlvDataObjects(message, 4, message.size());

        if(e1List.isEmpty()) {
            return new Hashtable<>();
        }
        else if(e1List.size() > 1){
            unsolicitedResponseObjects = new Hashtable<>();
            ArrayList<Tlv.TlvDataObject> tagList = Tlv.extractTlvDataObjects(message, 6, message.size());

            for (Tlv.TlvDataObject data : tagList
            ) {
                unsolicitedResponseObjects.put(data.getTag(), data.getValue());
            }
        }
        else{
            // A single object is unpacked one level into its child tags.
            ArrayList<Integer> e1 = e1List.get(0).getValue();
            unsolicitedResponseObjects = Tlv.extractTagValues(e1, 0, e1.size());
        }

        return unsolicitedResponseObjects;
    }

    static Date processGetDateTimeResponse(ArrayList<Integer> message){
        ArrayList<Tlv.TlvDataObject> e1List = Tlv.extractTlvDataObjects(message, 4, message.size());

        // An empty message returns null instead of throwing, and so does a date and time that
        // fails to parse.
        if(e1List.isEmpty()) {
            return null;
        }

        ArrayList<Integer> e1 = e1List.get(0).getValue();

        Hashtable<String, ArrayList<Integer>> responseObjects = Tlv.extractTagValues(e1, 0, e1.size());

        // The date and time values are BCD, so their hex text reads directly as digits. "9a" gives
        // YYMMDD, which is prefixed with "20" to make yyyyMMdd, and "9f21" gives HHmmss. A missing
        // tag throws NullPointerException.
        ArrayList<Integer> dateArray = responseObjects.get("9a");
        String dateString = Tlv.bytesToHex(dateArray, dateArray.size());
        dateString = "20" + dateString;

        ArrayList<Integer> timeArray = responseObjects.get("9f21");
        String timeString = Tlv.bytesToHex(timeArray, timeArray.size());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = null;
        try {
            date = formatter.parse(dateString + timeString);
        } catch (ParseException e) {
            Timber.w(e ,"Communication error in getDateTime Response.");
        }

        return date;
    }

    static long processGratuityResponse(ArrayList<Integer> message){
        long gratuity = 0;

        ArrayList<Tlv.TlvDataObject> e1List = Tlv.extractTlvDataObjects(message, 4, message.size());
        ArrayList<Integer> e1 = e1List.get(0).getValue();

        Hashtable<String, ArrayList<Integer>> responseObjects = Tlv.extractTagValues(e1, 0, e1.size());

        ArrayList<Integer> gratuityData = responseObjects.get("c1");

        for(int i = 0; i < gratuityData.size(); i++)
        {
            // The bytes are read as a big-endian unsigned number, so {0x01, 0x2C} gives 300. With
            // more than eight bytes, the earliest ones are shifted out of the long.
            gratuity = (gratuity<<8)+(gratuityData.get(i) & 0xff);
        }

        return gratuity;
    }

    static ArrayList<ICCTag> processIccTagsTemplate(ArrayList<Integer> message){
        // Index 5 holds the template's length field, and the content starts right after the
        // getNumberOfBytes entries that field takes.
        Tlv.TlvHelperIntData tlvData = Tlv.getLength(message, 5);  // tag number counter is fixed, static value
        int lengthOfTag = tlvData.getNumberOfBytes();

        return Tlv.extractIccTags(message, 5 + lengthOfTag, tlvData.getData());
    }

    static ArrayList<ICCTag> processIccTagsTemplate(ArrayList<Integer> message, Hashtable<String, ArrayList<Integer>> dataObjects){
        Tlv.TlvHelperIntData tlvData = Tlv.getLength(message, 5);  // tag number counter is fixed, static value
        int lengthOfTag = tlvData.getNumberOfBytes();

        // This overload passes an end index, content length plus start, and also fills dataObjects
        // with the tag values it finds.
        return Tlv.extractIccTagsAndTagValues(message, 5 + lengthOfTag, tlvData.getData() + 5 + lengthOfTag, dataObjects);
    }

    static Integer processKeyStatusResponse(ArrayList<Integer> message) {
        ArrayList<Tlv.TlvDataObject> e1List = Tlv.extractTlvDataObjects(message, 4, message.size());
        ArrayList<Integer> e1 = e1List.get(0).getValue();

        Hashtable<String, ArrayList<Integer>> tags = Tlv.extractTagValues(e1, 0, e1.size());

        // The status is the first byte of tag "c1" in the first object, returned boxed.
        return tags.get("c1").get(0);
    }
}
