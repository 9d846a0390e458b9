/*
 * Drives a card reader over a byte stream by pairing a reader thread with a writer thread. The
 * reader reassembles checksummed frames into whole messages, checks them for truncation and hands
 * each one to a single-slot mailbox. The writer takes commands and actions from a shared queue,
 * sends each command, then blocks on the mailbox until a response arrives, passing unsolicited
 * messages on for processing. Public entry points such as displayText, setIdle and
 * terminateMerchant check the current state, enqueue work and wake the writer. Alarm-driven
 * broadcasts later restore the idle display or close the connection.
 */
package com.tellalix.chipdnamobile;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad
{
        /**
         * Static, so one map is shared by every instance of this class.
         */
        private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions = new HashMap<String, CurrencySymbolPosition>();

        private static final String checkingConfigMessage = "Checking\nConfiguration\n";
        private static final String updatingMessage = "Updating...\n";
        private static final String UPDATING_SECURITY_MESSAGE = "Updating Security\nConfiguration...\n";

        /**
         * The writer of displayText treats first times second as the character limit and second as
         * the line limit, so a (16, 4) layout allows 64 characters over at most 4 lines.
         */
        @VisibleForTesting
        protected IntPair bounds = createLayout(null);
        protected static final Set<String> supportedTags;

        enum MessageType
        {
                MessageTypeEmpty, MessageTypeResponse, MessageTypeUnsolicited
        }
        ;

        /**
         * Stream that both I/O threads use, readData on the reader and writeData on the writer.
         */
        private DeviceConnection connection;

        /**
         * Replaced by startIoThreads on each start; enqueue calls stopWaiting on it, so it must
         * exist before anything is queued.
         */
        private volatile MessageQueue messageBox;
        /**
         * While false, the writer keeps calling processNextMessage and take keeps blocking even
         * when commands are queued.
         */
        private volatile boolean deviceCommsReady;
        /**
         * Holds MiuraCommand and MiuraAction items, and a raw byte[] placed directly after a
         * StreamBinary command; the writer removes items from index 0, so order is send order.
         */
        @VisibleForTesting
        protected volatile Vector<Object> commandQueue;
        @VisibleForTesting
        protected volatile State state;
        @VisibleForTesting
        protected Boolean booleanFlag;

        /**
         * Only BIT_2 is tested in this class, by handleCreditDebitSelection and isBit2Set.
         */
        private class Flags
        {
                private static final int NONE = 0x00, BIT_1 = 0x01, BIT_2 = 0x02, BIT_4 = 0x04;
                int bits;

                Flags(int bits)
                {
                        this.bits = bits;
                }

                Flags()
                {
                }
        }

        ;

        /**
         * Starts with bits 0, so every bit test fails until the bits are set elsewhere.
         */
        private Flags flags = new Flags();

        private BroadcastReceiver idleReceiver = createIdleMessageReceiver();
        private static HashMap<String, String> labelMap;
        private static HashMap<String, Boolean> booleanFlags;
        private class IntPair
        {
                private final int first;
                private final int second;

                public IntPair(int first, int second)
                {
                        this.first = first;
                        this.second = second;
                }

                public int getFirst()
                {
                        return first;
                }

                public int getSecond()
                {
                        return second;
                }
        };

        /**
         * Text is only accepted while idle; newline characters count toward the length limit, and
         * a line count above the layout height is rejected even when the total length fits.
         */
        @Override
        void displayText(String messageText, int displaySeconds) throws PaymentDeviceException
        {
                if(state != State.StateIdle) throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
                if(messageText == null)
                        throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextMissing);
                // Splits on both LF and CRLF, so "A\r\nB" counts as two lines.
                String[] lines = messageText.split("\\r?\\n");
                if(messageText.length() > (bounds.getFirst() * bounds.getSecond()) || lines.length > bounds.getSecond())
                        throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTextTooLong);
                // 2147483 seconds is the largest whole count whose millisecond value
                // (2,147,483,000) still fits in an int.
                if(displaySeconds > 2147483) throw new PaymentDeviceException(PaymentDeviceErrorCode.DisplayTimeInvalid);
                // Pending idle and close alarms are cleared first, so an earlier timer cannot wipe
                // or disconnect this new text.
                cancelIdleMessage();
                cancelCloseConnection();

                enqueue(MiuraCommandFactory.createDisplayText(messageText, pinPadConfig.getDisplayFormat(), false));

                // With zero or negative seconds no alarm is set and the text stays until something
                // else replaces it.
                if(displaySeconds > 0)
                {
                        scheduleIdleMessage(PinPadUtils.secondsToMillis(displaySeconds));
                        if(pinPadConfig.getCloseConnectionDelay() > 0)
                                scheduleCloseConnection(toTimeout(displaySeconds));
                }
        }

        /**
         * Gives the close-connection delay in milliseconds, counted from now; for example 10
         * display seconds plus a 30 second delay gives secondsToMillis(40).
         */
        int toTimeout(int localSeconds)
        {
                if(localSeconds > 0)
                {
                        // The sum is checked against both bounds because a very large configured
                        // delay can wrap the int addition to a negative value.
                        if((localSeconds + pinPadConfig.getCloseConnectionDelay()) <= 2147483 && (localSeconds + pinPadConfig.getCloseConnectionDelay()) >= 0)
                                return PinPadUtils.secondsToMillis(localSeconds + pinPadConfig.getCloseConnectionDelay());

                        // An oversized or wrapped sum falls back to the largest int rather than
                        // failing.
                        return Integer.MAX_VALUE;
                }
                // With no display time, only the configured delay is used.
                return PinPadUtils.secondsToMillis(pinPadConfig.getCloseConnectionDelay());
        }

        /**
         * Rejected outside the idle state; the work happens later, when the writer reaches the
         * queued action.
         */
        @Override
        void setIdle() throws PaymentDeviceException
        {
                if(state != State.StateIdle) throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);
                enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeSetIdle));
        }

        /**
         * Runs under statusHolder so the state and flag checks and the setting of
         * terminationRequested happen as one step.
         */
        @Override
        void terminateMerchant() throws PaymentDeviceException
        {
                synchronized (statusHolder)
                {
                        // Throws when idle, and when no transaction is running, it has finished or
                        // termination was already requested, unless the state is one of the listed
                        // states that wait on the merchant, where termination is still allowed.
                        if(state == State.StateIdle || ((!transactionFlags.transactionStarted || transactionFlags.transactionFinished || transactionFlags.terminationRequested) && state != State.StateSignatureVerification && state != State.StateVoiceReferral && state != State.StateForcedAcceptance && state != State.StateDeferredAuthorization && state != State.StateIdVerification && state != State.StatePartialApprovalConfirmation && state != State.StateSignatureCapture))
                                throw new PaymentDeviceException(PaymentDeviceErrorCode.InvalidState);

                        // Set before cancelling, so a writer waiting in waitForResponse that gets
                        // an empty take stops waiting.
                        transactionFlags.terminationRequested = true;
                        cancelPendingActions();
                        enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeMerchantTerminate));
                }
        }

        /**
         * Each start gets a fresh mailbox and an empty command queue, so nothing left from a
         * previous connection is sent.
         */
        private void startIoThreads()
        {
                messageBox = new MessageQueue();
                commandQueue.removeAllElements();
                new Thread(new ReaderTask()).start();
                new Thread(new WriterTask()).start();
        }

        /**
         * Arms a one-shot alarm that broadcasts the idle-message intent after the given
         * milliseconds and registers idleReceiver to catch it.
         */
        @VisibleForTesting
        protected void scheduleIdleMessage(int milliseconds)
        {
            Intent localIntent = new Intent("com.tellalix.chipdnamobile.gui.idleMessage");
            // Restricting the intent to this app's package keeps the broadcast from reaching other
            // apps.
            localIntent.setPackage(context.getPackageName());
            idlePendingIntent = PendingIntent.getBroadcast(context, 0, localIntent, PendingIntent.FLAG_IMMUTABLE);

            // An exact alarm is used where allowed, otherwise an inexact one that Android may
            // deliver later; both count elapsed time since boot and can wake the device.
            if(canScheduleExactAlarms())
            {
                alarmManager.setExactAndAllowWhileIdle( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, idlePendingIntent );
            }
            else
            {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds, idlePendingIntent);
            }
            // From Android S on, the receiver is registered as not exported so only this app's
            // broadcasts reach it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.registerReceiver(idleReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"), Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(idleReceiver, new IntentFilter("com.tellalix.chipdnamobile.gui.idleMessage"));
        }

        /**
         * Does nothing unless the idle receiver is currently registered.
         */
        private void cancelIdleMessage()
        {
                if(isIdleReceiverRegistered())
                {
                        alarmManager.cancel(idlePendingIntent);
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered; that case is ignored here.
                        try
                        {
                            context.unregisterReceiver(idleReceiver);
                        }
                        catch(IllegalArgumentException IAE)
                        {
                            // already unregistered
                        }

                }
        }

        /**
         * Also guards against alarmManager being null, which cancelIdleMessage does not check.
         */
        private void cancelCloseConnection()
        {
                if(alarmManager != null && isCloseAlarmSet())
                {
                        alarmManager.cancel(closeConnectionIntent);
                        try
                        {
                            context.unregisterReceiver(closeConnectionReceiver);
                        }
                        catch(IllegalArgumentException IAE)
                        {
                            // already unregistered
                        }
                }
        }

        /**
         * Adding alone would not be enough: a writer blocked in take only rechecks the queue after
         * being notified, which stopWaiting does.
         */
        private void enqueue(Object item)
        {
                commandQueue.add(item);
                messageBox.stopWaiting();
        }

        /**
         * Collects bytes from the connection and splits them into frames of a 0x01 start byte, a
         * control byte, a length byte, that many payload bytes and a checksum byte.
         */
        private class ReaderTask implements Runnable
        {
                @Override
                public void run()
                {
                        try
                        {

                                ArrayList<Integer> buffer = new ArrayList<Integer>();
                                ArrayList<Integer> payload = null;
                                MessageType messageType = MessageType.MessageTypeEmpty;
                                int bytesRead = 0;

                                // Runs until the connection drops; leftover buffer content and any
                                // partial message are then discarded with the thread.
                                while(isConnected())
                                {
                                        boolean retry = false;

                                        ArrayList<Integer> newData = null;

                                        // A read IOException or a null result skips this pass and
                                        // reads again rather than ending the thread.
                                        try
                                        {
                                                newData = connection.readData();
                                        }
                                        catch(PortCommsIOException ioEx)
                                        {
                                                retry = true;
                                        }

                                        if(retry || newData == null)
                                                continue;
                                        else if(!buffer.addAll(newData))
                                                retry = true;

                                        // Consumes as many complete frames as the buffer holds
                                        // before reading again.
                                        while(!buffer.isEmpty() && !retry)
                                        {
                                                if(buffer.get(0) == 1)
                                                {
                                                        // A -1 here means the frame is incomplete or
                                                        // invalid; the buffer is left unchanged until more
                                                        // data arrives.
                                                        int length = readFrameLength(buffer);
                                                        if(length == -1)
                                                                break;
                                                        else
                                                                bytesRead += length;

                                                        int controlbyte = buffer.get(1);

                                                        // The message type comes from the first frame's
                                                        // control byte alone; later frames only add payload.
                                                        if(payload == null)
                                                        {
                                                                payload = new ArrayList<Integer>(buffer.subList(3, (3 + length)));
                                                                if((controlbyte & 0x40) == 0x40)
                                                                        messageType = MessageType.MessageTypeUnsolicited;
                                                                else
                                                                        messageType = MessageType.MessageTypeResponse;
                                                        }
                                                        else
                                                                payload.addAll(buffer.subList(3, (3 + length)));
                                                        // Removes the whole frame: three header bytes, the
                                                        // payload and the checksum, so length 2 removes 6
                                                        // bytes.
                                                        buffer.subList(0, length + 4).clear();

                                                        // A clear chaining bit marks the last frame of the message
                                                        if((controlbyte & 0x01) == 0x00)
                                                        {
                                                                // bytesRead holds the sum of the declared frame
                                                                // lengths, which is compared with what the payload
                                                                // actually holds.
                                                                if(isTruncated(bytesRead, payload))
                                                                {
                                                                        // Pending commands are dropped because the exchange
                                                                        // they belong to can no longer be trusted.
                                                                        commandQueue.clear();
                                                                        // During reader info, configuration or reboot there
                                                                        // is no transaction to end, so the error is reported
                                                                        // and the connection closed; otherwise the
                                                                        // transaction is terminated once, guarded by
                                                                        // terminationRequested.
                                                                        if(getProcessState() == ProcessState.PinPadInfo || getProcessState() == ProcessState.Configuration || getProcessState() == ProcessState.Rebooting)
                                                                        {
                                                                                transactionFlags.terminationRequested = true;
                                                                                errorReporter.reportError(PaymentDeviceErrorCode.InvalidMessage.getErrorString());
                                                                                enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                                                                        }
                                                                        else if(!transactionFlags.terminationRequested)
                                                                        {
                                                                                transactionFlags.terminationRequested = true;
                                                                                transactionErrors.add(PaymentDeviceErrorCode.InvalidMessage);
                                                                                enqueue(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeTerminate));
                                                                        }
                                                                }
                                                                else
                                                                        messageBox.put(new QueuedMessage(payload, messageType));
                                                                // Reset in both branches so the next frame starts a
                                                                // new message.
                                                                payload = null;
                                                                bytesRead = 0;
                                                        }
                                                }
                                                else
                                                {
                                                        // Drops leading bytes up to the next 0x01 start
                                                        // byte, which resyncs after noise.
                                                        while(!buffer.isEmpty() && buffer.get(0) != 1)
                                                                buffer.remove(0);
                                                }
                                        }
                                }

                                Timber.i("EXITING READER");
                        }
                        catch(Exception ex)
                        {
                                // Logged, then rethrown so the thread still ends with the
                                // exception.
                                Timber.wtf(ex);
                                throw ex;
                        }
                }

                /**
                 * Returns true when the payload size differs from the summed frame lengths, or
                 * when byte 1 has its high bit set and fewer bytes follow index 2 than its low
                 * seven bits ask for.
                 */
                boolean isTruncated(int bytesRead, ArrayList<Integer> payload)
                {
                        if(payload.size() != bytesRead) return true;
                        // In the online PIN state a three-byte payload skips the byte-1 check and
                        // is always accepted.
                        if(state == State.StateOnlinePin && payload.size() == 3) return false;
                        if(payload.size() > 2 && (payload.get(1) & 0x80) == 0x80)
                        {
                                // For example, byte 1 = 0x82 gives count 2, which needs indexes 2
                                // and 3, so a 4-byte payload passes and 0x83 on the same payload
                                // fails.
                                int count = payload.get(1) & 0x7F;
                                int n = 2;

                                while(count-- > 0)
                                        if(n++ >= payload.size()) return true;
                        }
                        return false;
                }

                // Returns the payload length of a valid frame at the start of the buffer, or -1
                int readFrameLength(ArrayList<Integer> buffer)
                {
                        // Fewer than four bytes cannot hold even a one-byte payload frame.
                        int ptr = buffer.size();
                        if(ptr < 4) return -1;
                        if(buffer.get(0) != 1) return -1;
                        // Only these control values are accepted: bit 0x40 set or clear, and bit
                        // 0x01 set or clear.
                        if(buffer.get(1) != 0x00 && buffer.get(1) != 0x40 && buffer.get(1) != 0x01 && buffer.get(1) != 0x41)
                                return -1;
                        int length = buffer.get(2);
                        // Lengths 0 and 0xFF are both rejected, so one frame carries 1 to 254
                        // payload bytes.
                        if(length < 1 || length >= 0xFF) return -1;
                        if(ptr < (length + 4)) return -1;
                        // Example frame 01 00 02 90 00 93: XOR of the first five bytes is 0x93,
                        // which matches the last byte.
                        if(computeChecksum(buffer, length + 3) != buffer.get(length + 3)) return -1;
                        return length;
                }

                /**
                 * XOR of the first count bytes; a count of 0 gives 0.
                 */
                int computeChecksum(ArrayList<Integer> buffer, int count)
                {
                        int checksum = 0;
                        for(int i = 0; i < count; i++)
                                checksum ^= buffer.get(i);
                        return checksum;
                }
        }

        /**
         * One reassembled message as handed from the reader to the writer.
         */
        private class QueuedMessage
        {
                private ArrayList<Integer> payload;
                private MessageType type;

                QueuedMessage(ArrayList<Integer> payload, MessageType type)
                {
                        this.payload = payload;
                        this.type = type;
                }
        }

        /**
         * A single-slot mailbox; a second put blocks until the first message has been taken, which
         * throttles the reader to the writer's pace.
         */
        private class MessageQueue
        {
                private QueuedMessage message;
                private boolean empty = true;

                /**
                 * Returns the waiting message, or null when woken with none, which happens after a
                 * disconnect or when commands are queued while comms are ready.
                 */
                synchronized QueuedMessage take()
                {
                        // A queued command ends the wait only once deviceCommsReady is true, so
                        // the writer can go and send it.
                        while(empty && isConnected() && (commandQueue.isEmpty() || !deviceCommsReady))
                        {
                                try
                                {
                                        wait();
                                }
                                catch(InterruptedException e)
                                {
                                        // Do nothing - go round again.
                                }
                        }
                        // Emptying the slot and notifying releases a reader blocked in put.
                        if(!empty)
                        {
                                empty = true;
                                notifyAll();
                                return message;
                        }
                        else
                                return null;
                }

                /**
                 * Blocks without any timeout until the slot is free; interrupts are ignored.
                 */
                synchronized void put(QueuedMessage el)
                {
                        while(!empty)
                        {
                                try
                                {
                                        wait();
                                }
                                catch(InterruptedException e)
                                {
                                        // Do nothing - go round again.
                                }

                        }
                        empty = false;
                        this.message = el;
                        Timber.d("Message:setMessage");

                        notifyAll();
                }

                /**
                 * Wakes waiters so take rechecks its conditions, typically after enqueue adds a
                 * command.
                 */
                synchronized void stopWaiting()
                {
                        Timber.d("Message:stopWait");
                        notifyAll();
                }
        }

        /**
         * Sends queued items in order and waits for each command's response before sending the
         * next one.
         */
        private class WriterTask implements Runnable
        {
                @Override
                public void run()
                {
                        try
                        {

                                boolean commandPending = false;

                                // Continues while processNextMessage reports a pending command or
                                // items remain queued; once both are false the thread ends.
                                while((commandPending = processNextMessage()) || !commandQueue.isEmpty())
                                {
                                        // Keeps calling processNextMessage while it reports a
                                        // pending command, or while the device is connected but
                                        // not ready.
                                        while(commandPending || (!deviceCommsReady && isConnected()))
                                        {
                                                commandPending = processNextMessage();
                                        }

                                        if(!commandQueue.isEmpty())
                                        {
                                                // Items that are neither MiuraCommand nor
                                                // MiuraAction are removed and dropped.
                                                Object command = commandQueue.remove(0);
                                                if(command instanceof MiuraCommand)
                                                {
                                                        try
                                                        {
                                                                MiuraCommand cmd = (MiuraCommand) command;
                                                                sendCommand(cmd);
                                                                // A byte[] right after a StreamBinary command is
                                                                // written raw, straight after the command and before
                                                                // any response is awaited.
                                                                if(cmd.getType().equals(MiuraCommand.MiuraCommandType.StreamBinary) && commandQueue.get(0) instanceof byte[])
                                                                {
                                                                        byte[] opModel = (byte[]) commandQueue.remove(0);
                                                                        connection.writeData(opModel);
                                                                }
                                                        }
                                                        catch(PortCommsIOException io)
                                                        {
                                                                // A write failure stops the writer, which leads to
                                                                // the state handling below.
                                                                break;
                                                        }
                                                        // A false result means the connection dropped before
                                                        // a response, so the writer stops.
                                                        if(!waitForResponse(((MiuraCommand) command).getType()))
                                                                break;
                                                }
                                                else if(command instanceof MiuraAction)
                                                        processAction((MiuraAction) command);
                                        }
                                }
                                // Only when the writer stops in a state outside this list is
                                // cleanup run: a null state closes the connection, others end or
                                // void the transaction.
                                if(state == null || !(state == State.StateIdle || state == State.StateConfigUpdateComplete || state == State.StateCloseConnection || state == State.StateDeviceInfoCheckCompleted || state == State.StateUsbDiconnectComplete || state == State.StateUpdatingConfigFiles || state == State.StateSystemClockCheck || state == State.StateSystemClockUpdate || state == State.StateSystemClockUpdateComplete || state == State.StateSetKeyboardBacklight || state == State.StateGetSoftwareVersion || state == State.StateIncompatibleOS || state == State.StateGetConfiguration || state == State.StateConfigUpdateCheck || state == State.StateConfigUpdateRequired || state == State.StateP2PEStatusCheck || state == State.StateP2PEInitialise || state == State.StateP2PEGetRKIFiles || state == State.StateP2PEGetFile || state == State.StateP2PETmsRequest || state == State.StateP2PEImport || state == State.StateDeviceInfoCheck || state == State.StateP2PECheckComplete))
                                {
                                        if(state == null)
                                        {
                                                Timber.i("State found to be Null");
                                                processAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeCloseConnection));
                                        }
                                        else
                                        {

                                                // Keeps returnState for later in this
                                                // contactless-requested case before the transaction
                                                // is wound down.
                                                if(state == State.StateICCOrSwipeRequestedByContactless)
                                                {
                                                        pendingReturnState = returnState;
                                                }

                                                // Records a closed connection only if the link is
                                                // actually down.
                                                if(!isConnected())
                                                        transactionErrors.add(TransactionErrorCode.PinpadConnectionClosed);

                                                // An approved or partially approved online result is
                                                // voided instead of simply terminating, and
                                                // approvalPending is cleared first.
                                                if(onlineOutcome != null && (onlineOutcome.getResult() == OnlineResult.Approved || onlineOutcome.getResult() == OnlineResult.PartialApproval))
                                                {
                                                        transactionFlags.approvalPending = false;
                                                        processAction(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeOnlineVoid));
                                                }
                                                else
                                                        setState(State.StateTerminate);

                                        }
                                }
                                Timber.i("EXITING WRITER");
                        }
                        catch(Exception ex)
                        {
                                Timber.wtf(ex);
                                throw ex;
                        }
                }
        }

        /**
         * Sends the command's bytes on the connection; the write happens on the caller's thread,
         * which is the writer.
         */
        void sendCommand(MiuraCommand command) throws PortCommsIOException
        {
                Timber.d("sendCommand");
                byte[] bytes = command.getBytes();
                StringBuffer buf = new StringBuffer();
                for(byte b : bytes)
                {
                        buf.append(String.format("%02x", b));
                }

                // Called with false here and with true for received payloads in waitForResponse.
                setBytesFlag(bytes, false);
                connection.writeData(command.getBytes());
        }

        /**
         * Takes messages until a response to this command arrives, passing unsolicited messages on
         * as they come.
         */
        private boolean waitForResponse(MiuraCommand.MiuraCommandType command)
        {
                Timber.d("waitForResponse");
                boolean waitingForResponse = true;

                while(waitingForResponse && isConnected())
                {
                        // Blocks in the mailbox; a null result loops again unless termination has
                        // been requested.
                        QueuedMessage queuedMessage = messageBox.take();

                        if(queuedMessage != null)
                        {
                                Timber.d("received response");
                                setListFlag(queuedMessage.payload, true);

                                StringBuffer buf = new StringBuffer();
                                for(Integer i : queuedMessage.payload)
                                {
                                        buf.append(String.format("%02x", i));
                                }

                                switch(queuedMessage.type)
                                {
                                case MessageTypeResponse:
                                        Timber.d("MessageTypeResponse");
                                        // Any response ends the wait, whatever command it answers.
                                        waitingForResponse = false;
                                        processResponse(command, queuedMessage.payload);
                                        break;
                                case MessageTypeUnsolicited:
                                        Timber.d("MessageTypeUnsolicited:" + command.toString());
                                        // While waiting on CardStatus, an unsolicited message that
                                        // starts with 0xE1 and has 0x48 after its length field
                                        // also ends the wait, and it is still processed below.
                                        if(command == MiuraCommand.MiuraCommandType.CardStatus)
                                        {
                                                if(queuedMessage.payload.get(0) == 0xE1)
                                                {
                                                        TlvParser.TlvHeader header = TlvParser.readHeader(queuedMessage.payload, 1);
                                                        if(queuedMessage.payload.get(1 + header.getLengthFieldSize()) == 0x48)
                                                                waitingForResponse = false;
                                                }
                                        }
                                        else if(command == MiuraCommand.MiuraCommandType.Abort)
                                        {
                                               // During an Abort, unsolicited messages are logged
                                               // and dropped without processing.
                                               Timber.i("Unexpected unsolicited message received during abort.");
                                               break;
                                        }
                                        processUnsolicitedMessage(queuedMessage.payload);
                                        break;
                                }
                        }
                        else if(transactionFlags.terminationRequested)
                                waitingForResponse = false;

                }

                // True when a response or the CardStatus case ended the wait, and also when an
                // empty take came while termination was requested; false only when the connection
                // dropped while waiting.
                return !waitingForResponse;
        }

        /**
         * Picks the next state from the credit and debit settings and BIT_2; when neither is
         * enabled, no state is set.
         */
        private void handleCreditDebitSelection()
        {
                // With both enabled, BIT_2 decides whether the cardholder is asked to choose or
                // selection is marked complete at once.
                if(pinPadConfig.isCreditEnabled() && pinPadConfig.isDebitEnabled())
                {
                        if((flags.bits & Flags.BIT_2) == Flags.BIT_2)
                                setState(State.StateRequestCreditOrDebitSelection);
                        else
                                setState(State.StateCreditOrDebitSelectionCompleted);
                }
                else if(pinPadConfig.isCreditEnabled())
                        setState(State.StateCreditOrDebitSelectionCompleted);
                else if(pinPadConfig.isDebitEnabled())
                {
                        // Debit-only with BIT_2 set marks debit as chosen; without it the
                        // transaction ends with OnlinePINKeyMissing.
                        if((flags.bits & Flags.BIT_2) == Flags.BIT_2)
                        {
                                transactionFlags.debitSelected = true;
                                setState(State.StateCreditOrDebitSelectionCompleted);
                        }
                        else
                        {
                                transactionErrors.add(TransactionErrorCode.OnlinePINKeyMissing);
                                setState(State.StateTerminate);
                        }
                }
        }

        /**
         * Built once on first call and then shared by every instance through the static field.
         */
        @Override
        protected HashMap<String, String> getLabelMap()
        {
                if(labelMap == null)
                {
                        labelMap = new HashMap<String, String>();

                        labelMap.put("0xdfae02", "ENCRYPTEDCARDDETAILS");
                        labelMap.put("0xdfae03", "dukptksn");
                        labelMap.put("0xdfae04", "onlinepin-block");
                        labelMap.put("0xdfae05", "onlinepin-dukptksn");
                        labelMap.put("0xdfae5a", "masked-pan");
                        labelMap.put("0xdfae57", "icc-masked-track2");
                        labelMap.put("0xdfae6b", "msd-masked-track2");
                }

                return labelMap;
        }

        /**
         * Built once, like the label map, with a single entry.
         */
        @Override
        protected HashMap<String, Boolean> getBooleanFlags()
        {
                if(booleanFlags == null)
                {
                        booleanFlags = new HashMap<String, Boolean>();

                        booleanFlags.put("0xdfae5a", true);
                }

                return booleanFlags;
        }

        @Override
        protected String getPinPadModel() {
                return "MI01";
        }

        @Override
        protected String getPinPadVersion() {
                return "MI01";
        }

        @Override
        protected String getKeyManagementType() {
                return "DUKPT";
        }

        /**
         * Same bit test that handleCreditDebitSelection uses.
         */
        @Override
        protected boolean isBit2Set() {
                return (flags.bits & Flags.BIT_2) == Flags.BIT_2;
        }
}
