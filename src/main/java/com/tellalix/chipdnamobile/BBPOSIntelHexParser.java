/*
 * Reads firmware text line by line, turns each line into a BBPOSIntelHexRecord and dispatches it
 * by record type to a BBPOSIntelHexFirmwarePackageBuilder, returning the built package when the
 * end-of-file record arrives. Any malformed line, unknown record type or missing end-of-file
 * record ends parsing with a ConfigurationException carrying FirmwareFileParsingFailed. Records
 * are applied strictly in file order, so an address record affects only the data records that
 * follow it.
 */
package com.tellalix.chipdnamobile;

import java.util.Scanner;

import timber.log.Timber;

/**
 * Parses a hex template file and converts it to a BBPOSFirmwarePackage object using BBPOSIntelHexFirmwarePackageBuilder.
 * Based on the Intel Hex File format.
 */
class BBPOSIntelHexParser {
    private String fileString;

    BBPOSIntelHexParser(String fileString) {
        this.fileString = fileString;
    }

    BBPOSIntelHexParser(byte[] fileData) {
        // The bytes are decoded with the platform default charset.
        this.fileString = new String(fileData);
    }

    /**
     * Parses the filestring for Intel Hex Records:
     * Parts:
     *   ':' - Start Code
     *   byteCount - This is the number of data bytes. 1 byte
     *   address - 16-bit start address of the consecutive data bytes. 2 bytes
     *   recordType - The records type. 1 byte
     *   data - Byte count number of bytes (up to 255). byteCount bytes
     *   checksum - Checksum is the two's complement of the 8-bit sum of all of the bytes after the ':' including byteCount, address, record type and the data bytes. 1 byte
     *
     * Data, address and tlv records are passed to the BBPOSIntelHexFirmwarePackageBuilder.
     *
     * @return A BBPOSFirmwarePackage containing data and tlv data read from the file.
     * @throws ConfigurationException Throws if file cannot be read correctly. Will give FirmwareFileParsingFailed code.
     */

    BBPOSFirmwarePackage parse() throws ConfigurationException {
        BBPOSIntelHexRecord record;
        BBPOSIntelHexFirmwarePackageBuilder builder = new BBPOSIntelHexFirmwarePackageBuilder();

        Timber.i("Intel Hex File Parsing Starting");

        // try-with-resources closes the Scanner on every exit, including the early return and any
        // thrown exception.
        try (Scanner fileScanner = new Scanner(fileString)) {
            while (fileScanner.hasNextLine()) {
                // The record constructor validates the line and throws on a bad format or
                // checksum, so a blank line also aborts parsing.
                record = new BBPOSIntelHexRecord(fileScanner.nextLine());

                switch (record.getRecordType()) {
                    case BBPOSIntelHexRecord.RecordTypeData:
                        //Data - Address is a 16-bit value which is combined with the upper extended address to get the linear address
                        builder.addData(record.getData(), record.getAddress());
                        break;
                    case BBPOSIntelHexRecord.RecordTypeEndOfFile:
                        // EndOfFile - builds the package from the records read so far.
                        Timber.i("Intel Hex File Parsing Complete Successfully");

                        // Lines after the end-of-file record are never read.
                        return builder.build();
                    case BBPOSIntelHexRecord.RecordTypeExtendedSegmentAddress:
                        // Extended_Segment_Address - This is used to point to addresses above the 64kB (0x0000 - 0xFFFF) boundary.
                        builder.setExtendedSegmentAddress(record.getData());
                        break;
                    case BBPOSIntelHexRecord.RecordTypeStartSegmentAddress:
                        //Start_Segment_Address - Used when you have to jump to an address in rom where execution is to start:
                        builder.setStartSegmentAddress(record.getData());
                        break;
                    case BBPOSIntelHexRecord.RecordTypeExtendedLinearAddress:
                        //Extended_Linear_Address is used to point to addresses above the 0xFFFF boundary - works like Extended_Segment_Address but sets the upper 16 bits.
                        builder.setExtendedLinearAddress(record.getData());
                        break;
                    case BBPOSIntelHexRecord.RecordTypeStartLinearAddress:
                        //Start_Linear_Address - Used when you have to jump to an address in rom where execution is to start.
                        builder.setStartLinearAddress(record.getData());
                        break;
                    case BBPOSIntelHexRecord.RecordTypeHash:
                        //Hash records are ignored
                        break;
                    case BBPOSIntelHexRecord.RecordTypeTlv:
                        // The builder splits these tag-length-value bytes and stores each value by
                        // its tag.
                        builder.addTlvData(record.getData());
                        break;
                    default:
                        Timber.i("Intel Hex File contains unknown record type %d", record.getRecordType());
                        // Any type above 7 aborts parsing rather than being skipped.
                        throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
                }
            }
        }

        // Reached only when the input runs out without an end-of-file record, which includes empty
        // input.
        Timber.i("Intel Hex File Parsing Complete Unsuccessfully");
        throw new ConfigurationException(ConfigurationErrorCode.FirmwareFileParsingFailed);
    }
}
