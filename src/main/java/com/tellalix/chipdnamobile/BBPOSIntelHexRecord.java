/*
 * Decodes one Intel Hex line: after the start code and even-length checks, the hex digits become
 * bytes holding the byte count, the 16-bit address, the record type, the data and the checksum.
 * The constructor fills all fields and throws a ConfigurationException with
 * FirmwareFileParsingFailed on any format or checksum error.
 */
package com.tellalix.chipdnamobile;

import timber.log.Timber;

class BBPOSIntelHexRecord {
    /**
     * Type codes 0 to 5 follow Intel Hex, and 6 and 7 are the extra hash and TLV types the parser
     * understands.
     */
    static final int RecordTypeData = 0;
    static final int RecordTypeEndOfFile = 1;
    static final int RecordTypeExtendedSegmentAddress = 2;
    static final int RecordTypeStartSegmentAddress = 3;
    static final int RecordTypeExtendedLinearAddress = 4;
    static final int RecordTypeStartLinearAddress = 5;
    static final int RecordTypeHash = 6;
    static final int RecordTypeTlv = 7;

    private int byteCount;
    private int address;
    private int recordType;
    private byte[] data;
    private int checksum;

    BBPOSIntelHexRecord(String record) throws ConfigurationException {
        byte[] hexRecord;
        int bytesTotal = 0;

        // Together with the even-length check, this guarantees at least five bytes: 10 characters
        // leave 9 after the colon and are rejected as odd, so the shortest line accepted is 11
        // characters, a record with no data.
        if (record.length() < 10) {
            Timber.w("Intel Hex Record Format Invalid - Record Length is less than minimum (6 bytes).");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }

        if (!record.startsWith(":")) {
            Timber.w("Intel Hex Record Format Invalid - Start Code absent from record.");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }

        record = record.substring(1);
        if (record.length() % 2 != 0) {
            Timber.w("Intel Hex Record Format Invalid - Record length not even.");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }

        hexRecord = Tlv.hexToBytes(record);

        // Elements 0 to 3 are summed by the shared line below the switch, while case 4 consumes
        // the data and the checksum itself.
        for (int element = 0; element < hexRecord.length; element++) {
            switch (element) {
                case 0: //byteCount
                    byteCount = (hexRecord[element] & 0xFF);
                    data = new byte[byteCount];
                    break;
                case 1: //address high byte
                    address += ((hexRecord[element] & 0xFF) << 8);
                    break;
                case 2: //address low byte
                    address += (hexRecord[element] & 0xFF);
                    break;
                case 3: //record type
                    recordType = (hexRecord[element] & 0xFF);
                    break;
                case 4: //data bytes
                    // The record must hold exactly four header bytes, the data and one checksum
                    // byte, so hexRecord.length minus 5 is the data length.
                    if (byteCount != hexRecord.length - 5) {
                        Timber.w("Intel Hex Record Format Invalid - Byte Count is not equal to Data Length");
                        throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
                    }

                    for (int i = 0; i < byteCount; i++) {
                        bytesTotal += (hexRecord[element] & 0xFF);
                        data[i] = hexRecord[element];
                        element++;
                    }

                    // the checksum byte is not part of the total
                    checksum = (hexRecord[element] & 0xFF);
                    // The inner loop leaves element on the last byte, the checksum, which is kept
                    // out of the sum; continue skips the shared summing line, and the for
                    // increment then ends the loop.
                    continue;
            }

            bytesTotal += (hexRecord[element] & 0xFF);
        }

        if (byteCount != data.length) {
            Timber.w("Intel Hex Record Format Invalid - Byte Count is not equal to Data Length");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }

        if (!validateRecordChecksum(bytesTotal, checksum)) {
            Timber.w("Intel Hex Record Format Invalid - Cannot validate Checksum.");
            throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
        }
    }

    private boolean validateRecordChecksum(int totalledBytes, int checksum) {
        // Takes the two's complement of the low byte of the sum: for 02 00 00 04 08 00 the sum is
        // 0x0E and the expected checksum is 0xF2.
        int tempChecksum = ~(totalledBytes) + 1;
        tempChecksum &= 0xFF;

        if (tempChecksum != checksum) {
            return false;
        }

        // When run on the raw data on a record (excluding the start code) the result should always be 0x00.
        totalledBytes += checksum;
        // Adding the checksum back gives 0x0E + 0xF2 = 0x100, whose low byte is 0x00.
        totalledBytes &= 0xFF;

        return totalledBytes == 0x00;
    }

    public int getAddress() {
        return address;
    }

    public int getRecordType() {
        return recordType;
    }

    public byte[] getData() {
        return data;
    }
}
