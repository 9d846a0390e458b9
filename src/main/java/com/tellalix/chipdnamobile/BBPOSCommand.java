/*
 * Builds the byte frames sent to the BBPOS controller: callers grow commandBytes with the add
 * methods, then getPacketData wraps it in a two-byte type marker, a two-byte length and a trailing
 * CRC8 checksum, unless the packet type is None. getPacketData rewrites commandBytes in place, so
 * getCommandData afterwards returns the framed packet. getMultiPacketData expects that framed
 * form: it strips the four leading bytes and the trailing checksum again and re-frames the payload
 * as sub-packets of at most MAX_PACKET_SIZE bytes, each with its own header, length and checksum.
 * packetBytes is a scratch buffer shared by both framing methods.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class contains methods for manipulating commands to be sent to the BBPOS Controller.
 */
class BBPOSCommand {
    /**
     * Largest payload, in bytes, placed in one sub-packet by getMultiPacketData; the header,
     * length and checksum come on top of it.
     */
    private static final int MAX_PACKET_SIZE = 200;

    /**
     * Defaults to true in both constructors and is only stored and returned here.
     */
    private boolean expectsResponse;
    /**
     * Payload under construction; it stays null until the first add call, and after getPacketData
     * it holds the whole framed packet.
     */
    private byte[] commandBytes;
    /**
     * Framing buffer; getMultiPacketData resets it to an empty array before each sub-packet, and
     * each finished sub-packet array is handed to the result list.
     */
    private byte[] packetBytes;

    private BBPOSConsts.BBPOSCommandType commandType;
    private BBPOSConsts.BBPOSPacketType packetType;

    BBPOSCommand(BBPOSConsts.BBPOSCommandType commandType, BBPOSConsts.BBPOSPacketType packetType) {
        this.commandType = commandType;
        this.packetType = packetType;
        this.expectsResponse = true;
    }

    BBPOSCommand(BBPOSConsts.BBPOSCommandType theCommandType) {
        commandType = theCommandType;
        // The single-argument form frames with the Normal packet type.
        packetType = BBPOSConsts.BBPOSPacketType.Normal;
        expectsResponse = true;
    }

    void setExpectResponse(boolean expectsResponse) {
        this.expectsResponse = expectsResponse;
    }

    boolean getExpectResponse() {
        return this.expectsResponse;
    }

    void setBBPOSCommandType(BBPOSConsts.BBPOSCommandType commandType) {
        this.commandType = commandType;
    }

    /**
     * Adds a byte to the end of the command.
     *
     * @param aByte The byte to add to the end of the command <tt>byteArray</tt>.
     */
    private void addByte(byte aByte) {
        // Grows the array by copying it into a new one that is one byte longer, so every call
        // costs a full copy; a null array becomes a one-byte array.
        if (commandBytes != null) {
            /*Create a new byteArray with enough room for the byte to add*/
            byte[] bytes = new byte[commandBytes.length + 1];

            /* Loop through the new array*/
            for (int i = 0; i < bytes.length; i++) {
                /* If we are still within the bounds of the original array then add the values from the original array,
                 otherwise add the new byte to the array*/
                bytes[i] = i < commandBytes.length ? commandBytes[i] : aByte;

            }

            commandBytes = bytes;
        } else {
            commandBytes = new byte[1];
            commandBytes[0] = aByte;
        }
    }


    /**
     * Adds a byte to the end of the packet.
     *
     * @param aByte The byte to add to the end of the packet <tt>byteArray</tt>.
     */
    private void addByteToPacket(byte aByte) {
        // Same copy-and-grow as addByte but on packetBytes; it is used only to append each
        // sub-packet's checksum.
        if (packetBytes != null) {
            /*Create a new byteArray with enough room for the byte to add*/
            byte[] bytes = new byte[packetBytes.length + 1];

            /* Loop through the new array*/
            for (int i = 0; i < bytes.length; i++) {
                /* If we are still within the bounds of the original array then add the values from the original array,
                 otherwise add the new byte to the array*/
                bytes[i] = i < packetBytes.length ? packetBytes[i] : aByte;

            }

            packetBytes = bytes;
        } else {
            packetBytes = new byte[1];
            packetBytes[0] = aByte;
        }
    }

    /**
     * Adds a byte to the end of the command.
     *
     * @param intValue Number to be added to the array which is expected to hold a byte.
     */
    void addByteFromInt(int intValue) {
        // The cast keeps only the low eight bits, so 0x1FF is stored as 0xFF and 256 as 0x00.
        if (commandBytes != null) {
            /*Create a new byteArray with enough room for the byte to add*/
            byte[] bytes = new byte[commandBytes.length + 1];
            /* Loop through the new array*/
            for (int i = 0; i < bytes.length; i++) {
                /* If we are still within the bounds of the original array then add the values from the original array,
                 otherwise add the new byte to the array*/
                bytes[i] = i < commandBytes.length ? commandBytes[i] : (byte)(intValue);
            }

            commandBytes = bytes;
        } else {
            commandBytes = new byte[1];
            commandBytes[0] = (byte)(intValue);
        }
    }

    /**
     * Adds a byteArray to the end of the command.
     *
     * @param bytes The byteArray to add to the end of the command <tt>byteArray</tt>.
     */
    void addBytes(byte[] bytes) {
        if (commandBytes != null) {
            byte[] combinedArray = new byte[commandBytes.length + bytes.length];

            System.arraycopy(commandBytes, 0, combinedArray, 0, commandBytes.length);
            System.arraycopy(bytes, 0, combinedArray, commandBytes.length, bytes.length);

            commandBytes = combinedArray;
        } else {
            // With no existing command the passed array is stored as it is, not copied, and
            // becomes the start of the command.
            commandBytes = bytes;
        }
    }

    /**
     * Adds a hexString, converted to a byteArray, to the end of the command.
     *
     * @param hexString The String to be converted to a byteArray and added to the end of the command.
     */
    void addBytesAsHex(String hexString) {
        // The hex text is converted by Tlv.hexToBytes and then appended exactly as addBytes does.
        byte[] bytes = Tlv.hexToBytes(hexString);
        if (commandBytes != null) {
            byte[] combinedArray = new byte[commandBytes.length + bytes.length];

            System.arraycopy(commandBytes, 0, combinedArray, 0, commandBytes.length);
            System.arraycopy(bytes, 0, combinedArray, commandBytes.length, bytes.length);

            commandBytes = combinedArray;
        } else {
            commandBytes = bytes;
        }
    }

    /**
     * Method for prepending a byte array to the beginning of the command.
     *
     * @param bytes				The byte array to prepend to the command array.
     */
    private void prependBytes(byte[] bytes){
        // Places bytes in front of the existing command; getPacketData uses it to put the header
        // and length ahead of the payload.
        if (commandBytes != null) {
            byte[] combinedArray = new byte[bytes.length + commandBytes.length];

            System.arraycopy(bytes, 0, combinedArray, 0, bytes.length);
            System.arraycopy(commandBytes, 0, combinedArray, bytes.length, commandBytes.length);

            commandBytes = combinedArray;
        } else {
            commandBytes = bytes;
        }
    }

    /**
     * Method for appending a byte array to the end of the command packet.
     *
     * @param bytes				The byte array to append to the command packet array.
     */
    private void appendBytes(byte[] bytes){
        // Appends to packetBytes, the framing buffer, rather than to commandBytes; a null buffer
        // simply takes the passed array.
        if (packetBytes != null) {
            byte[] combinedArray = new byte[packetBytes.length + bytes.length];

            System.arraycopy(packetBytes, 0, combinedArray, 0, packetBytes.length);
            System.arraycopy(bytes, 0, combinedArray, packetBytes.length, bytes.length);

            packetBytes = combinedArray;
        } else {
            packetBytes = bytes;
        }
    }

    /**
     * Gets the command data.
     *
     * @return the byte array containing the command.
     */
    public byte[] getCommandData(){
        return commandBytes;
    }

    /**
     * Gets the Command's Type.
     *
     * @return the BBPOSCommandType of the command.
     */
    BBPOSConsts.BBPOSCommandType getCommandType() {
        return commandType;
    }

    /**
     * Get a byte array containing the packet data to be sent to the BBPOS Controller.
     *
     * <p>Generates a byte array containing a header, the length, the command and a checksum.
     * If the packet type is <tt>None</tt>, the command is returned unchanged.</p>
     *
     * @return 			Packet data to be sent to the BBPOS Controller.
     */
     byte[] getPacketData(){

        // None means the controller takes the raw command, so no header, length or checksum is
        // added and commandBytes is left unchanged.
        if (packetType == BBPOSConsts.BBPOSPacketType.None) {
            return commandBytes;
        }

        /*Prepend the 2 byte type marker, followed by the length of the command, before the command and checksum*/
        byte[] packetHeader = Tlv.hexToBytes(String.format("%04x", packetType.ordinal()));
        // Both values are formatted as four hex digits, giving two bytes each; an ordinal of 1 and
        // a 3-byte command give 00 01 and 00 03. A null commandBytes makes this line throw, so at
        // least one add call must come first.
        byte[] packetLoadLength = Tlv.hexToBytes(String.format("%04x", commandBytes.length));

        /*Append any existing other data*/
        appendBytes(packetHeader);
        appendBytes(packetLoadLength);
        // The header and length gathered in packetBytes go in front of the payload, so in that
        // example commandBytes becomes 00 01 00 03 followed by the three command bytes.
        prependBytes(packetBytes);


        /*Appending the checksum to the current command and returning the full command packet*/
        /* Get check sum calculated from the original command*/
        int checksum = BBPOSUtils.getCRC8FromBytes(commandBytes);
        // The CRC8 covers the header, length and payload as they stand after the prepend, and its
        // single byte goes last, giving a 7-byte packet in the example.
        addByte((byte)checksum);

        // Because commandBytes itself now holds the frame, a later getMultiPacketData call can
        // strip the framing off again.
        return commandBytes;
    }

    /**
     * Create an arraylist of byte arrays containing separated packets of data, required for sending to the BBPOS Controller.
     *
     * <p>Each packet contains a header, the length of its data, up to MAX_PACKET_SIZE bytes of the command data
     * and a checksum.</p>
     *
     * @return Packet data to be sent to the BBPOS Controller.
     */
    ArrayList<byte[]> getMultiPacketData(){
        /*Get the actual data minus the packet headers and checksum*/
        byte[] commandData = Arrays.copyOfRange(commandBytes,4, commandBytes.length - 1);
        // The slice above drops the four framing bytes and the trailing checksum written by
        // getPacketData, so commandBytes must already be framed and at least five bytes long,
        // otherwise copyOfRange throws.
        ArrayList<byte[]> packets = new ArrayList<>();

        /*Calculating how many packets are needed to encompass large command data as secondary TLVs*/
        int numPackets = 0;
        int size = commandData.length;
        // Counts size divided by MAX_PACKET_SIZE, rounded up, with at least one packet: 0, 199 or
        // 200 bytes give one packet and 450 bytes give three.
        do {
            numPackets++;
        }while(size > (MAX_PACKET_SIZE * numPackets));

        int currentSize = 0;
        int bytesLeft = size;

        for (int i = 0;i < numPackets; i++)
        {
            /*Calculating what the sub-command length will need to be*/
            int packetSize;
            // Every packet but the last carries a full MAX_PACKET_SIZE payload, and the last takes
            // what remains, 50 bytes for a 450-byte payload.
            if (bytesLeft > MAX_PACKET_SIZE) {
                packetSize = MAX_PACKET_SIZE;
            }else{
                packetSize = bytesLeft;
            }

            bytesLeft -= packetSize;

            /*Create 2 byte header encompassing the number of packets required and the sub command number*/
            byte[] packetHeader = Tlv.hexToBytes(String.format("00%d%d", (numPackets-1), i));

            // The header above puts the last packet index and this packet's index side by side as
            // decimal digits, so with three packets the second one gets "0021", read as bytes 00
            // 21; the length is again two bytes.
            byte[] packetLength = Tlv.hexToBytes(String.format("%04x", packetSize));

            /*Get the sub-command data*/
            byte[] packetData = Arrays.copyOfRange(commandData,currentSize,currentSize+packetSize);
            // currentSize is the offset of the next payload byte still to be sent, and it advances
            // by each packet's size.
            currentSize += packetSize;

            // Starting from an empty array makes appendBytes allocate a fresh buffer, so each list
            // entry is a separate array rather than one shared buffer.
            packetBytes = new byte[0];

            /*Append any existing other data*/
            appendBytes(packetHeader);
            appendBytes(packetLength);
            appendBytes(packetData);

            /*Appending the checksum to the current command and returning the full command packet*/
            int checksum = BBPOSUtils.getCRC8FromBytes(packetBytes);
            // Unlike getPacketData, the CRC8 here is taken over this sub-packet's own header,
            // length and data, and it is appended with addByteToPacket, which leaves commandBytes
            // untouched.
            addByteToPacket((byte)checksum);

            // After the loop packetBytes still refers to the last sub-packet's array.
            packets.add(packetBytes);
        }

        return packets;
    }
}
