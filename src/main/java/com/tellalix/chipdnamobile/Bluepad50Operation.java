/*
 * One step queued for the Bluepad50 pin pad. Its only kind is Bluepad50Command: the bytes of one
 * command (class, instruction, parameters, length and data field) built by Bluepad50Commands, with
 * the type of command they are, which tells the driver how to read the reply.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class Bluepad50Operation {

    static class Bluepad50Command extends Bluepad50Operation {

        enum Bluepad50CommandType {
            Abort,
            CardStatus,
            ContinueEMVTransaction,
            DisplayText,
            EndFileLoad,
            GetDateAndTime,
            GetInformation,
            KeyStatus,
            KeyboardStatus,
            OnlinePin,
            RestartDevice,
            RetrieveNumber,
            SetDateAndTime,
            SetLanguage,
            StartContactlessTransaction,
            StartEMVTransaction,
            StartFileLoad,
            WriteFile
        }

        private final Bluepad50CommandType commandType;
        private final ByteList bytes = new ByteList();

        Bluepad50Command(Bluepad50CommandType commandType) {
            this.commandType = commandType;
        }

        /** Adds one byte; only the low 8 bits of the value are kept. */
        void add(int value) {
            bytes.add((byte) value);
        }

        void add(byte[] data) {
            bytes.add(data, 0, data.length);
        }

        void add(ArrayList<Integer> data) {
            for (Integer value : data) {
                add((int) value);
            }
        }

        Bluepad50CommandType getCommandType() {
            return commandType;
        }

        byte[] getBytes() {
            return bytes.toArray();
        }
    }
}
