/*
 * Accumulates the records of an Intel Hex file into a flat firmware image. Address records set an
 * upper address that addData adds to each 16-bit record address, and the data lands in fileData
 * at that absolute index. TLV records are split into a tag-to-value table, and the start linear
 * address is kept as raw bytes. build copies the image into a byte array and hands the three parts
 * to a BBPOSFirmwarePackage, so address records must be fed in before the data records they apply
 * to.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Hashtable;

class BBPOSIntelHexFirmwarePackageBuilder {
    private byte[] linearAddress;
    private int startAddress;
    private int upperAddress;
    private ArrayList<Byte> fileData;
    private Hashtable<String, byte[]> tlvData;

    BBPOSIntelHexFirmwarePackageBuilder() {
        linearAddress = new byte[4];
        fileData = new ArrayList<>();
        tlvData = new Hashtable<>();
    }

    BBPOSFirmwarePackage build() {
        return new BBPOSFirmwarePackage(getLinearAddress(), getFileData(), tlvData);
    }

    void addData(byte[] data, int address) {
        // fileData is indexed by absolute address starting at zero, so any gap before a record,
        // including the space below the first one, is filled with 0xFF; with size 4 and address 8,
        // indices 4 to 7 are padded before the data is appended.
        address += upperAddress;

        if (address > fileData.size()) {
            //this address is higher than the existing filedata size so increase filedata to this size using the padding byte
            while (fileData.size() < address) {
                fileData.add((byte)0xff);
            }
            for (byte aData : data) {
                fileData.add(aData);
            }
        } else if (address == fileData.size()) {
            //this is a non-sparse linked address so add the data to the end of the ArrayList
            for (byte aData : data) {
                fileData.add(aData);
            }
        } else {
            //otherwise overwrite the data at the indicated address
            for (int i = 0; i < data.length; i++) {
                // Data that overlaps earlier bytes replaces them; any part that runs past the
                // current end is appended.
                if (address + i < fileData.size()) {
                    fileData.set(address + i, data[i]);
                } else {
                    fileData.add(data[i]);
                }
            }
        }
    }

    void addTlvData(byte[] tlvData) {
        ArrayList<Tlv.TlvDataObject> tlvList = Tlv.extractTlvDataObjectsWithByteArray(tlvData, 0, tlvData.length);
        for (Tlv.TlvDataObject tlv : tlvList) {
            // A repeated tag replaces the earlier value.
            this.tlvData.put(tlv.getTag(), tlv.getValueAsBytes());
        }
    }

    void setExtendedLinearAddress(byte[] extendedLinearAddressData) {
        int upperAddress = ((extendedLinearAddressData[0] & 0xFF) << 8);
        upperAddress += (extendedLinearAddressData[1] & 0xFF);

        // Two big-endian bytes form the upper 16 address bits, so 08 00 gives 0x08000000.
        this.upperAddress = upperAddress << 16;
    }

    void setExtendedSegmentAddress(byte[] extendedSegmentAddressData) {
        int upperAddress = ((extendedSegmentAddressData[0] & 0xFF) << 8);
        upperAddress += (extendedSegmentAddressData[1] & 0xFF);

        // The segment base is the two-byte value times 16, so 10 00 gives 0x10000.
        this.upperAddress = upperAddress << 4;
    }

    void setStartLinearAddress(byte[] startLinearAddressData) {
        // The bytes are stored as given, not copied, and startAddress also folds them in
        // big-endian order, each byte shifting the earlier bits left by eight.
        linearAddress = startLinearAddressData;

        for (byte c : startLinearAddressData) {
            startAddress <<= 8;
            startAddress |= (c & 0xFF);
        }
    }

    void setStartSegmentAddress(byte[] startSegmentAddressData) {
        for (byte c : startSegmentAddressData) {
            startAddress <<= 8;
            startAddress |= (c & 0xFF);
        }
    }

    byte[] getFileData() {
        byte[] bytes = new byte[fileData.size()];
        for (int i = 0; i < fileData.size(); i++) {
            bytes[i] = fileData.get(i);
        }

        return bytes;
    }

    byte[] getLinearAddress() {
        return linearAddress;
    }
}
