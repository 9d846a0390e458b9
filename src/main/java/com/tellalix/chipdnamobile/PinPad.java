package com.tellalix.chipdnamobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;

import com.tellalix.BillingInformation;
import com.tellalix.CardEaseXMLRequestException;
import com.tellalix.CredentialOnFile;
import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;
import com.tellalix.PurchaseLevel2Data;
import com.tellalix.RequestType;
import com.tellalix.TerminalCapabilities;
import com.tellalix.TransactionLink;
import com.tellalix.TransactionLinkType;
import com.tellalix.VoiceReferralResult;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Base class for interacting with a payment device
 */
abstract class PinPad {

    /**
     * The possible types of connection that the payment device can use.
     */
    enum ConnectionType
    {
        Usb,
        Bluetooth,
        BluetoothLowEnergy,
        TcpIp,
        Unknown
    }

    /**
     * Current process running on the payment device.
     */
    enum ProcessState {
        /**
         * Idle is the only state in which getPinPadInfo, updateConfiguration and printReceipt
         * start work; the other values mark a running process so onDisconnected can tell which
         * waiting caller to fail.
         */
        Idle,
        Configuration,
        Firmware,
        PinPadInfo,
        Rebooting,
        Printing
    }

    /**
     * Result of contactless SCA requirement analysis
     */
    protected enum ContactlessSCARequired {
        /**
         * Unknown is the value restored by resetTransactionState; only the OnlinePIN and
         * FallforwardToContact outcomes make linkContactlessTransaction build a transaction link.
         */
        ContactlessSCARequiredUnknown,
        ContactlessSCARequiredNotPossible,
        ContactlessSCARequiredOnlinePIN,
        ContactlessSCARequiredFallforwardToContact,
        ContactlessSCARequiredReTapWithZeroCVMLimit,
        ContactlessSCARequiredDecline
    }

    /**
     * Type of online data to send in an authorization request
     */
    protected enum OnlineDataType
    {
        /**
         * buildOnlineData checks only two of these values: Offline adds the force-accept property
         * when the operator forced acceptance, and VoiceReferral leaves out the magstripe and
         * keyed-entry KSN and PIN properties.
         */
        Unknown,
        Auth,
        Conf,
        Void,
        Offline,
        DeferredAuth,
        VoiceReferral,
        Delayed
    }

    /**
     * Compiled information required for an online authorization request
     */
    protected class OnlineData {
        /**
         * The lists are stored as passed, so later changes made by the caller to the same list
         * objects show through the getters.
         */
        private ArrayList<ICCTag> iccTags;
        private ArrayList<ExtendedProperty> extendedProperties;

        public OnlineData(ArrayList<ICCTag> icctags, ArrayList<ExtendedProperty> extendedProperties){
            iccTags = icctags;
            this.extendedProperties = extendedProperties;
        }

        public ArrayList<ICCTag> getIccTags() {
            return iccTags;
        }

        public ArrayList<ExtendedProperty> getExtendedProperties() {
            return extendedProperties;
        }
    }

    /**
     * Set of known tag Ids corresponding to generic EMV tags.
     */
    protected final static Set<String> knownTagIds = new HashSet<>(Arrays.asList("0x9f40", "0x81", "0x9f02", "0x9f04",
                    "0x9f03", "0x9f3a", "0x9f42", "0x9f44", "0x9f05", "0x94", "0x82", "0x50", "0x9f12", "0x87", "0x9f3b",
                    "0x9f43", "0x61", "0x9f36", "0x9f07", "0x9f08", "0x9f09", "0x9f34", "0x83", "0x84", "0x9d", "0x73",
                    "0x70", "0xbf0c", "0xa5", "0x6f", "0x9f4c", "0x9f1e", "0x9f0d", "0x9f0e",
                    "0x9f0f", "0x9f10", "0x9f11", "0x5f28", "0x5f55", "0x5f56", "0x42", "0x5f50", "0x5f2d", "0x9f13",
                    "0x9f4d", "0x9f4f", "0x9f14", "0x9f15", "0x9f4e", "0x9f17", "0x9f39", "0x9f38", "0x80", "0x77",
                    "0x5f30", "0x88", "0x9f4b", "0x93", "0x9f33", "0x9f1a",
                    "0x9f1b", "0x9f1c", "0x9f1d", "0x9f35", "0x95", "0x98", "0x97", "0x5f2a", "0x5f36",
                    "0x9a", "0x9f3c", "0x9f3d", "0x9f41", "0x9b", "0x9f21", "0x9c", "0x9f23"));

    /**
     * The type of connection in use for this payment device.
     */
    protected final ConnectionType connectionType;

    protected String transactionUserRef;

    protected int operatorPinAttempts;

    /**
     * Formats the known EMV tags, plus the given extra tag Ids, as "id: value" pairs separated by commas.
     */
    protected String describeTags(Set<String> extraTagIds, ArrayList<ICCTag> tags) {
        // Walks the tags in their given order and skips any tag whose lowercased ID is in neither
        // knownTagIds nor extraTagIds; the separator stays empty until the first match, so no
        // leading comma appears. For example, tags 0x9F02 and 0xDF01 with an empty extra set give
        // "0x9F02: <value>", keeping the ID's original case, and a list with no matches gives an
        // empty string.
        StringBuilder builder = new StringBuilder();
        String separator = "";
        for (ICCTag tag : tags) {
            // Both sets hold lowercase IDs with a "0x" prefix, so the ID is lowercased before
            // lookup; an ID written without that prefix never matches knownTagIds.
            if (!knownTagIds.contains(tag.getID().toLowerCase()) && !extraTagIds.contains(tag.getID().toLowerCase())) {
                continue;
            }
            builder.append(separator);
            builder.append(String.format("%s: %s", tag.getID(), tag.getValue()));
            separator = ", ";
        }
        return builder.toString();
    }

    /**
     * Terminal properties that remain constant (e.g. make and model)
     */
    protected PinPadTerminalProperties terminalProperties = new PinPadTerminalProperties();

    /**
     * The list of properties and configuration used for this payment device.
     */
    protected ChipDnaMobileProperties properties;

    /**
     * The Signature of the cardholder at the end of the transaction.
     */
    Signature signature;

    /**
     * Set true when the cardholder signature was verified
     */
    protected volatile boolean pinVerifiedFlag;

    /**
     * Current status of the payment device
     */
    protected DeviceStatus deviceStatus;

    /**
     * The capabilities of the specific Pinpad object
     */
    protected DeviceCapabilities deviceCapabilities;

    /**
     * Transaction Links built over the course of a transaction
     */
    protected ArrayList<TransactionLink> transactionLinks;

    /**
     * Replaces tag 9F34 when building the transaction details
     */
    protected ICCTag cardTagOverride = null;

    /**
     * Class responsible for creating, sending, and parsing online requests
     */
    protected CardEaseXML requestSender;

    protected boolean deviceFlag;

    /**
     * The capabilities of the specific PinPad device
     */
    protected class DeviceCapabilities {
        /**
         * Each flag is filled in by the subclass and returned through getDeviceCapabilities;
         * startTransaction rejects account verification and delayed online processing when the
         * matching flag is false.
         */
        boolean contactEmv;
        boolean contactMag;
        boolean contactless;
        boolean singleTransactionLimits;
        boolean pinEntry;
        boolean signatureCapture;
        boolean printer;
        boolean quickChip;
        boolean display;
        boolean tipping;
        boolean panKeyEntry;
        boolean accountVerification;
        boolean delayOnlineProcessing;
        boolean surcharge;
        boolean qrCodes;
        boolean firmwareUpdate;
        boolean onlinePin;
        boolean keypad;
        boolean fileUpdate;
        boolean cardDetails;
        boolean legacySupport;
        boolean digitalSignature;
        boolean audioDisabled;
    }

    /**
     * A list of the possible states and events that can occur during a transaction
     */
    protected class TransactionCheckList {
        /**
         * resetTransactionState makes a new instance for every transaction and card read, so
         * initialisers such as cardReadPending, processingAllowed and magstripeSupported being
         * true are the per-transaction defaults. The volatile fields are written by listener
         * callback threads (onIdVerified, onForceAcceptance and the like) and read by the device
         * thread after it wakes on authLock.
         */
        boolean onlineRequestSent;
        boolean fallback;
        boolean smartcardRemovePrompt;
        boolean tipAmountProvided;
        boolean amountConfirmed;
        volatile boolean cancelled;
        boolean cardReadPending = true;
        volatile boolean cardRemoved;
        volatile boolean processingAllowed = true;
        volatile boolean voiceReferralApproved;
        volatile boolean idVerified;
        boolean offlineRequested;
        volatile boolean forceAccepted;
        boolean cvmFailed;
        volatile boolean partialApprovalConfirmed;
        boolean signatureRequired;
        boolean signatureVerificationDone;
        boolean pinEntered;
        boolean approvalValid;
        boolean splitPayment;
        boolean storedOffline;
        boolean verificationFailed;
        boolean forcedOffline;
        boolean valueVoucher;
        boolean customerConfirmed;
        boolean onlineAuthAttempted;
        boolean additionalOnlineRequest;
        volatile boolean deferredAuthContinued;
        boolean onlinePinPresent;
        boolean registrationRequired;
        boolean consumerShotSupported;
        boolean easyOrder;
        boolean magstripeSupported = true;
        boolean autoConfirm;
        boolean surchargeAmountSet;
        boolean surchargeConfirmed;
        boolean delayOnlineProcessing;
        boolean tcpIpSupported;
        boolean binSurchargeSupported;
        // Was surcharge applied?
        boolean surchargeApplied = false;
        // Surcharge amount (when surcharge is applied)
        int surchargeAmount = 0;
        // Was a surcharge requested for this sale?
        boolean surchargeRequested = false;
        // Surcharge declined because the operator PIN check failed
        boolean surchargeDeclined = false;
        // Surcharge transaction address line 1
        String surchargeAddressLine1 = null;
        // Surcharge transaction address line 2
        String surchargeAddressLine2 = null;
        // Surcharge transaction city
        String surchargeCity = null;
        // Surcharge transaction state/province
        String surchargeState = null;
        // Surcharge transaction ZIP/postal code
        String surchargeZip = null;
        // Surcharge transaction country code
        String surchargeCountry = null;
        // Surcharge maximum amount
        int surchargeMaximumAmount = 0;
        // Surcharge maximum percentage
        String surchargeMaximumPercentage = null;
        // Per-transaction steps of a device's own flow (MiuraPinPad)
        boolean accountTypeSelected, active, approvalPending, approved, authFlag, cancelQueued;
        boolean cancelledByUser, cardDetailsOnly, cardDetailsSent, cardInserted, contactlessErrorSounded, contactlessPromptPending;
        boolean contactlessSuccessSounded, contactlessTapRejected, cvmNotRequired, debitSelected, declined, deferredAuth;
        boolean firstSecurityEntryDone, forcedAcceptance, gratuityStarted, idVerificationRequired, merchantTerminated, msrFallback;
        boolean offline, offlineAllowed, offlineApproved, offlineDecision, offlineFlag, offlineHandled;
        boolean offlineSignature, offlineVerified, onlineConfirmationFailed, onlinePending, onlinePinRequired, onlineRequired;
        boolean onlineStarted, panEntryOneDone, panEntryTwoDone, partialApprovalAccepted, pinEntryStarted, processTypeSet;
        boolean responseTagFound, riskManagementRequested, secondSecurityEntryDone, signatureVerified;
        boolean skipOnlineRefund, swipeOnly, technicalFallback, terminateRequested, terminated, transactionActive;
        boolean transactionAllowed, transactionFinished, transactionStarted, voidAllowed;
    }

    /**
     * Represents the possible states that a transaction can be in at its conclusion.
     */
    protected enum ProcessType
    {
        Unknown,
        Online,
        OfflineApproval,
        OfflineDecline
    }

    /**
     * Represents the possible interfaces that the payment device can use to interact with the cardholder’s payment card.
     */
    protected enum InterfaceType
    {
        /**
         * resetTransactionState sets Unknown; isAmountConfirmationRequired throws
         * IllegalStateException for it and isDeferredAuthAllowed returns false for it.
         */
        Unknown,
        ContactEMV,
        ContactMag,
        ContactlessEMV,
        ContactlessMag,
        PanKeyEntry;

        /**
         * Only the two contactless values count; PanKeyEntry and both contact types return false,
         * which decides where addMandatoryTags adds a default 0x9F34 and how
         * buildTransactionDetails reads that tag.
         */
        public boolean isContactless(){
            return this == ContactlessEMV || this == ContactlessMag;
        }
    }

    /**
     * Lets a caller decide whether a tag is added to the transaction details.
     */
    interface UniqueTagProcessor {
        /**
         * Return true to let buildTransactionDetails add the tag to the details, or false to keep
         * it out; the processor receives the details object and may set fields on it itself.
         */
        boolean processUniqueTags(TransactionDetails details, ICCTag tag);
    }
    
    /**
     * Synchronisation object used to signal the arrival of the responses awaited during a transaction.
     */
    protected final Object authLock = new Object();
    /**
     * Set true when awaiting deferred auth
     */
    protected volatile boolean deferredWaiting;
    /**
     * Set true when awaiting signature verification
     */
    protected volatile boolean signatureWaiting;
    /**
     * Set true when awaiting force acceptance
     */
    protected volatile boolean forceAcceptanceWaiting;
    /**
     * Set true when awaiting an ID verification
     */
    protected volatile boolean idWaiting;
    /**
     * Set true when awaiting voice referral
     */
    protected volatile boolean voiceWaiting;
    /**
     * Set true when awaiting partial approval
     */
    protected volatile boolean partialWaiting;
    /**
     * Set true when awaiting surcharge amount confirmation
     */
    protected volatile boolean surchargeWaiting;
    /**
     * Cleared by releaseResources together with the other waiting flags.
     */
    protected volatile boolean captureWaiting;
    /**
     * Set true when awaiting a captured signature
     */
    protected volatile boolean signatureCaptureWaiting;
    /**
     * The number of times an incorrect operator PIN has been entered
     */
    protected volatile int wrongPinCount;

    /**
     * The internal context to use for processing
     */
    protected Context context;

    /**
     * The errors that were encountered during the current transaction
     */
    protected Set<AbstractChipDnaMobileErrorCode> errorSet = new HashSet<>();

    /**
     * Broadcast action for the idle close alarm; scheduleIdleAlarm and isIdleCloseScheduled both
     * build the intent with this action and the app's own package, so their PendingIntent lookups
     * match.
     */
    protected static final String IDLE_CLOSE_ACTION = "com.tellalix.chipdnamobile.gui.idleClose";
    /**
     * Action that isIdleMessageScheduled uses to look up the pending message intent.
     */
    protected static final String IDLE_MESSAGE_ACTION = "com.tellalix.chipdnamobile.gui.idleMessage";
    /**
     * Must be set by the subclass before scheduleIdleAlarm is called; canScheduleExactAlarms also
     * reads it on API 31 and above.
     */
    protected AlarmManager alarmManager;
    /**
     * scheduleIdleAlarm throws IllegalStateException while this is null, and registers it for
     * IDLE_CLOSE_ACTION every time it schedules.
     */
    protected BroadcastReceiver idleCloseReceiver;
    /**
     * Non-null once scheduleIdleAlarm has run; isIdleCloseScheduled returns false while it is null
     * without asking the platform.
     */
    protected PendingIntent idleClosePendingIntent;
    protected PendingIntent idleMessagePendingIntent;

    /**
     * The TMS manager
     */
    protected TmsManager tmsManager;

    /**
     * Stores surcharge configuration
     */
    protected SurchargeConfig surchargeConfig;
    /**
     * The response from the Authorisation request
     */
    protected AuthResponse authResponse;
    /**
     * Set by completeTransaction; getReference, getCardReference, getCardHash and
     * getCardSchemeReference fall back to it only when authResponse is null.
     */
    protected RequestResponse requestResponse;
    /**
     * The type of interface in use by the PinPad instance
     */
    protected InterfaceType interfaceType = InterfaceType.Unknown;
    /**
     * The operational checklist
     */
    protected TransactionCheckList checkList = new TransactionCheckList();
    /**
     * The type of transaction in use instance
     */
    protected TransactionTypeEnum transactionType;
    /**
     * The current transaction state.
     */
    protected TransactionStateEnum transactionState;
    /**
     * The current transaction result
     */
    protected TransactionResultEnum transactionResult;

    /**
     * The amount for the transaction
     */
    protected String amount;
    /**
     * The tip amount for the transaction
     */
    protected long tipAmount;
    /**
     * The amount type
     */
    protected ChipDnaMobileAmountTypeEnum amountType;
    /**
     * The date and time of the transaction.
     */
    protected Date transactionDate;
    /**
     * The user reference to be used with the transaction.
     */
    protected String userReference;
    /**
     * The last masked Track2 data that was read.
     */
    protected String accountNumber;
    /**
     * The masked PAN of the card.
     */
    protected String maskedPan;
    protected String lastTrack2;
    protected String expiryDate;
    protected String expiryYear;
    protected String operatorPin;
    /**
     * resetCompletionState moves the current card tags and interface here before a new card read,
     * so the previous read stays available after cardTags is replaced.
     */
    protected ArrayList<ICCTag> previousTags;
    protected InterfaceType previousInterfaceType;
    /**
     * Auth code used when the authorisation response has none.
     */
    protected String authCode;
    protected String cardSchemeId;
    protected String trackData;
    protected String pinKeyEntryValue;
    /**
     * The KSN sent with mag stripe and PAN key entry transactions.
     */
    protected String dukptKsn;
    /**
     * The encrypted PIN.
     */
    protected String pinBlock;
    /**
     * The KSN used to encrypt the PIN.
     */
    protected String pinKsn;
    /**
     * The ICC Tags read from the payment device.
     */
    protected ArrayList<ICCTag> cardTags;
    /**
     * The customer vault id to use (optional)
     */
    protected String customerVaultId;
    /**
     * The customer vault command to use (optional)
     */
    protected String customerVaultCommand;
    /**
     * resetTransactionState replaces this with an empty map; startTransaction fills it with
     * MERCHANT_DEFINED_FIELD_n entries where n is 1 to 20, and it travels in the auth and offline
     * requests and the transaction details.
     */
    protected HashMap<String, String> merchantDefinedFields;
    /**
     * Set only by a DelayOnline completion; notifyCompletion treats its presence as success and
     * notifyResultListeners passes it out as ENCODED_REQUEST.
     */
    protected String encodedRequest;
    protected CredentialOnFile credentialOnFile;
    protected String onDeviceTippingPrompt;
    protected String dynamicTippingHeader;
    /**
     * At most one of the two tipping arrays is set per transaction, because startTransaction
     * rejects a request that gives both amounts and percentages.
     */
    protected int[] dynamicTippingAmounts;
    protected int[] dynamicTippingPercentages;
    protected List<FeatureToken> featureTokens;
    protected TransactionExtras transactionExtras = new TransactionExtras();
    protected String authReference;
    protected String initiatorReference;
    protected String schemeReference;
    /**
     * Stored by completeTransaction after an unsent completion request is queued;
     * notifyTransactionResult marks it Pending and attaches it to the register entry.
     */
    protected OfflineQueueEntry offlineQueueEntry;
    /**
     * Kept by completeTransaction only when the approval is valid and the transaction is still
     * uncommitted; notifyTransactionResult attaches it to approved and partially approved register
     * entries.
     */
    protected CompletionDetails completionDetails;
    protected ProcessType processType = ProcessType.Unknown;
    protected String pinPadName;
    protected DatabaseHelper transactionRegister;
    protected BillingInformation billingInformation;
    /** Business Audit Data - Purchase Level 2 Data */
    protected PurchaseLevel2Data purchaseLevel2Data;

    /**
     * Contactless SCA decision
     */
    protected ContactlessSCARequired contactlessScaRequired;
    /**
     * Written by the thread that starts an operation and by the notify… methods, and read by
     * onDisconnected on the device's thread; volatile makes each write visible to the others
     * without a lock.
     */
    private volatile ProcessState processState = ProcessState.Idle;
    /**
     * Set true for PAN key entry transactions.
     */
    protected boolean panKeyEntry;

    protected boolean transactionRetried;

    /**
     * Synchronisation object used to signal the arrival of config update results.
     */
    private final Object configLock = new Object();
    /**
     * Synchronisation object used to signal the arrival of connection result.
     */
    private final Object connectLock = new Object();
    /**
     * Synchronisation object used to signal the arrival of PinPadInfo result.
     */
    private final Object pinPadInfoLock = new Object();
    /**
     * Synchronisation object used to signal the arrival of printer results that will be received asynchronously.
     */
    private final Object printLock = new Object();
    /**
     * Written by onPinPadInfoReady or onDisconnected and returned by getPinPadInfo after it wakes;
     * when another process is running, getPinPadInfo returns a new busy result instead of this
     * field.
     */
    PinPadInformationResponse pinPadInfoResult = null;

    /**
     * Factory method to create the correct Pinpad subclass.
     * @param properties
     * @param context
     * @return
     * @throws PaymentDeviceException
     * @throws ChipDnaMobileException
     */
    static PinPad createPinPad(ChipDnaMobileProperties properties, Context context, UsbDevice usbDevice) throws PaymentDeviceException, ChipDnaMobileException  {
        // With no properties, the USB device alone decides the subclass; with properties, the
        // first PinPadUtils model check that matches decides, and the connection type string then
        // picks a constructor or throws PinPadConnectionTypeInvalid. The Bluetooth ID read here
        // may be null and is passed on as is.
        String bluetoothDeviceid = properties != null ? properties.getBluetoothDeviceId() : null;

        // Without properties only USB detection is possible; the product ID from the USB
        // descriptor is passed on for the subclass that takes one.
        if (properties == null && usbDevice != null) {
            if (PinPadUtils.isIdTechPinPad(usbDevice)) {
                return new IdTechPinPad(null, null, context, ConnectionType.Usb, usbDevice.getProductId());
            }
            return new MiuraPinPad(usbDevice, null, context);
        }
        else if (properties != null) {

            String pinPadType = properties.getPinPadName();
            String connectionType = properties.getPinPadConnectionType();

            if (PinPadUtils.isMiuraPinPad(pinPadType)) {
                // Connection type strings are compared ignoring case, so "usb_connection_type"
                // selects the same branch as the upper-case form.
                if ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                    return new MiuraPinPad(pinPadType, bluetoothDeviceid, context);
                } else if ("USB_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                    return new MiuraPinPad(usbDevice, pinPadType, context);
                } else if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                    return new MiuraPinPad(pinPadType, properties.getPinPadIpAddress(), properties.getPinPadPort(), context);
                } else {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
                }
            }

            if (PinPadUtils.isIdTechPinPad(pinPadType)) {
                // This USB branch also needs a UsbDevice; with a null one the check falls through
                // to the else branch and throws PinPadConnectionTypeInvalid rather than
                // NoDeviceSelected.
                if ("USB_CONNECTION_TYPE".equalsIgnoreCase(connectionType) && usbDevice != null) {
                    return new IdTechPinPad(pinPadType, bluetoothDeviceid, context, ConnectionType.Usb, usbDevice.getProductId());
                } else if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                    // A Bluetooth LE connection has no USB product ID, so 0 is passed in its
                    // place.
                    return new IdTechPinPad(pinPadType, bluetoothDeviceid, context, ConnectionType.BluetoothLowEnergy, 0);
                } else {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
                }
            }

            if (PinPadUtils.isBluepad50PinPad(pinPadType)) {
                if ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                    return new Bluepad50(pinPadType, bluetoothDeviceid, context);
                } else {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
                }
            }

            // BLE models are split again by a second model check into two different device
            // classes.
            if (PinPadUtils.isBleModel(pinPadType)) {
                if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
                    if (PinPadUtils.isChipperPinPad(pinPadType)) {
                        return new BbposDevice(pinPadType, bluetoothDeviceid, context);
                    } else {
                        return new BaseChipDnaDevice(pinPadType, bluetoothDeviceid, context);
                    }
                } else {
                    throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
                }
            }
        }
        // Reached when properties is null and usbDevice is also null, or when the model matches
        // none of the checks above.
        throw new PaymentDeviceException(PaymentDeviceErrorCode.NoDeviceSelected);
    }

    /**
     * Constructor for PinPad objects.  Uses default sub-objects.
     * @param pinPadType the PinPad model.
     * @param context the internal context to use for processing.
     */
    PinPad(String pinPadType, Context context) {
        // Passes a null Bluetooth ID, which the full constructor skips, and defaults to a
        // Bluetooth connection.
        this(pinPadType, null, context, ConnectionType.Bluetooth);
    }

    /**
     * Constructor for PinPad objects.  Uses default sub-objects.  Defaults connection type to Bluetooth.
     * Specifies the Bluetooth device to connect to.
     * @param pinPadType the PinPad model.
     * @param bluetoothDeviceId the address of the Bluetooth device to connect to.
     * @param context the internal context to use for processing.
     */
    PinPad(String pinPadType, String bluetoothDeviceId, Context context) {
        this(pinPadType, bluetoothDeviceId, context, ConnectionType.Bluetooth);
    }

    /**
     * Constructor for PinPad objects.  Uses default sub-objects.
     * @param pinPadType the PinPad model.
     * @param context the internal context to use for processing.
     * @param connectionType the type of connection that the PinPad will use.
     */
    PinPad(String pinPadType, String bluetoothDeviceId, Context context, ConnectionType connectionType) {
        // Creates a new session, transaction register and status object; the last constructor lets
        // callers supply their own instead.
        this(pinPadType, bluetoothDeviceId, context, connectionType, new TmsManager(), DatabaseHelper.fetch(), new DeviceStatus());
    }

    /**
     * Constructor for PinPad objects.  Allows an externally configured TMS.
     * @param pinPadType the PinPad model.
     * @param connectionType the type of connection that the PinPad will use.
     * @param tmsManager the TMS manager to be used by this PinPad instance.
     * @param sqlHelper the database to be used by this PinPad instance.
     * @param status the status of the PinPad device.
     */
    PinPad(String pinPadType, String bluetoothDeviceId, Context context, ConnectionType connectionType,
           TmsManager tmsManager, DatabaseHelper sqlHelper, DeviceStatus status) {

        this.tmsManager = tmsManager;
        this.connectionType = connectionType;
        this.transactionRegister = sqlHelper;
        this.pinPadName = pinPadType;
        this.context = context;
        this.deviceStatus = status;
        // A new instance always starts as Disconnected, whatever state the supplied status object
        // held; connectAndWait and notifyDeviceUpdateAsync move it on from here.
        this.deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);

        // An empty ID is treated like null and leaves the status's Bluetooth ID untouched.
        if (bluetoothDeviceId != null && !bluetoothDeviceId.isEmpty()) {
            this.deviceStatus.setBluetoothId(bluetoothDeviceId);
        }
    }

    /**
     * Connects to the device and waits for the connection result.
     * @param connectionDuration
     * @throws PaymentDeviceException
     */
    void connectAndWait(int connectionDuration) throws PaymentDeviceException {

        // connectLock is held while the subclass starts connecting, so the thread from
        // notifyDeviceUpdateAsync, which needs the same lock, cannot signal before
        // waitForConnection releases it by calling wait.
        synchronized (connectLock) {
            connectDevice(connectionDuration);
            waitForConnection();
        }
    }

    /**
     *
     * @param bluetoothManager
     * @param scanTimeout
     * @param connectTimeout
     * @throws PaymentDeviceException
     */
    void connectWithManager(BluetoothManager bluetoothManager, int scanTimeout, int connectTimeout)
            throws PaymentDeviceException {

        synchronized (connectLock) {

            // Fails at once when the adapter is off instead of waiting for a connection result
            // that cannot arrive.
            if (!bluetoothManager.getAdapter().isEnabled()) {
                throw new PaymentDeviceException(PaymentDeviceErrorCode.BluetoothNotEnabled);
            }

            connectDevice(bluetoothManager, scanTimeout, connectTimeout);

            waitForConnection();
        }
    }

    private void waitForConnection() throws PaymentDeviceException {

        // Skips the wait when the device already reports a connected state, since no further
        // notification would come. The wait is single and not in a loop, so any notifyAll on
        // connectLock ends it, including one for a failed connect.
        if (deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected && deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured) {

            try {
                connectLock.wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and falls through to the status check below.
                e.printStackTrace();
            }
        }

        // Still not connected after the wait throws the recorded error; not connected with no
        // recorded error returns normally, so callers must then read getDeviceStatus themselves.
        if (deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnected && deviceStatus.getStatus() != DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured)
        {
            if (deviceStatus.getError() != null)
            {
                throw new PaymentDeviceException(deviceStatus.getError());
            }
        }

    }

    /**
     * Subclasses using the duration-only connect must override this; the default throws, so a
     * missing override fails at once rather than leaving waitForConnection blocked.
     */
    protected void connectDevice(int connectionDuration) throws PaymentDeviceException
    {
        throw new PaymentDeviceException("Method must be overridden");
    }

    protected void connectDevice(BluetoothManager bluetoothManager, int scanTimeout, int connectTimeout)
            throws PaymentDeviceException
    {
        throw new PaymentDeviceException("Method must be overridden");
    }

    DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }


    synchronized PinPadInformationResponse getPinPadInfo(ChipDnaMobileProperties properties) throws PaymentDeviceException {

        // Stored before the busy check, so even a rejected call replaces the properties held by
        // this object.
        this.properties = properties;

        // Another process is running: a failure result with DeviceBusy is returned straight away
        // rather than waiting for that process.
        if (this.processState != ProcessState.Idle) {

            PinPadInformationResponse pinPadInfoResult = new PinPadInformationResponse();
            pinPadInfoResult.setSuccess(false);
            pinPadInfoResult.setErrorMessage(ConfigurationErrorCode.DeviceBusy.getErrorString());
            pinPadInfoResult.setDeviceStatus(deviceStatus);
            return pinPadInfoResult;
        }

        processState = ProcessState.PinPadInfo;

        // readPinPadInfo is started while pinPadInfoLock is held, so a result delivered from
        // another thread through onPinPadInfoReady or onDisconnected blocks on the lock until wait
        // releases it, and its notifyAll is not lost.
        synchronized (pinPadInfoLock) {

            readPinPadInfo();

            try {
                pinPadInfoLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Returns whatever onPinPadInfoReady or onDisconnected stored last.
        processState = ProcessState.Idle;

        return pinPadInfoResult;
    }

    synchronized Parameters updateConfiguration(ChipDnaMobileProperties properties, boolean debugForceUpdate, boolean forceServerUpdate) throws ConfigurationException {

        // Connection and idle state are checked first and both fail as ConfigurationException,
        // leaving the caller's properties and the request sender untouched.
        if (!this.isConnected()) {

            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
        }

        if (this.processState != ProcessState.Idle) {

            throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);
        }

        this.properties = properties;
        // A new request sender is built from the new properties before the update starts.
        requestSender = new CardEaseXML(this.properties);

        synchronized (configLock) {

            try {

                // The state is set before starting, so onDisconnected, seeing Configuration, fails
                // the waiter with ConnectionClosed if the link drops during the update.
                processState = ProcessState.Configuration;
                startConfigurationUpdate(debugForceUpdate, forceServerUpdate);
            }
            catch (Exception e) {

                // A synchronous failure restores Idle before rethrowing, so the device is not left
                // marked busy.
                processState = ProcessState.Idle;
                throw e;
            }

            try {
                // Woken by the thread in notifyConfigurationResult or by onDisconnected; both
                // store configurationResult before calling notifyAll.
                configLock.wait();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Returns to Idle even when firmware or reboot notifications changed the state while the
        // update ran.
        processState = ProcessState.Idle;
        return configurationResult;
    }

    /**
     * Clears the error set when the transaction was approved.
     */
    final void clearErrorsIfApproved() {
        // Errors are cleared only when all conditions hold: an auth response exists, its result is
        // Approved, and the checklist still marks the approval valid; a declined, partial or
        // invalidated approval keeps them.
        if (authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.Approved
                && checkList != null && checkList.approvalValid && errorSet != null && !errorSet.isEmpty()) {

            errorSet.clear();
        }
    }

    final Parameters printReceipt(String pinPadCommand)
            throws ConfigurationException, PaymentDeviceException {

        if (!this.isConnected()) {

            throw new ConfigurationException(ConfigurationErrorCode.PinPadNotConnected);
        }

        if (this.processState != ProcessState.Idle) {

            throw new ConfigurationException(ConfigurationErrorCode.DeviceBusy);
        }

        // Marks the device busy, so other callers get DeviceBusy until the finally block restores
        // Idle.
        this.processState = ProcessState.Printing;

        final Parameters parameters = new Parameters();

        // The listener may be called on any thread; it fills parameters under printLock and then
        // notifies the waiting caller.
        PrintResultListener printResult = new PrintResultListener() {

            @Override
            public void onPrintResult(boolean success, AbstractChipDnaMobileErrorCode errorCode) {

                synchronized (printLock) {

                    if (success) {
                        parameters.add("PRINT_RECEIPT_RESULT", "True");
                    } else {
                        parameters.add("PRINT_RECEIPT_RESULT", "False");
                        parameters.addError(errorCode.getErrorString());
                    }

                    printLock.notify();
                }
            }
        };

        try {

            printReceiptData(pinPadCommand, printResult);

            synchronized (printLock) {

                // Waiting in a loop on parameters being empty, rather than once, means a result
                // that arrives before the wait, even synchronously inside printReceiptData, is
                // still seen, and a spurious wakeup cannot return an empty result.
                while (parameters.isEmpty()) {

                    printLock.wait();
                }
            }

        } catch (PaymentDeviceException pde) {

            throw pde;
        }
        catch (InterruptedException ie) {

            // An interrupted wait becomes a General device error; the finally block still puts the
            // state back to Idle.
            throw new PaymentDeviceException(PaymentDeviceErrorCode.General);
        }
        finally {
            // Runs on every exit, including the PrintingNotSupported exception thrown by the
            // default printReceiptData.
            this.processState = ProcessState.Idle;
        }
        return parameters;
    }

    void startTransaction(Parameters parameters, ChipDnaMobileProperties properties)
            throws ConfigurationException, TransactionException {

        // All per-transaction fields are cleared first; everything below writes into the new
        // checklist and fields, and startTransactionFlow at the end hands them to the subclass.
        resetTransactionState();
        this.userReference = parameters.getValue("USER_REFERENCE");
        this.properties = properties;
        requestSender = new CardEaseXML(properties);

        // TRANSACTION_TYPE
        String transType = parameters.getValue("TRANSACTION_TYPE");
        // A missing or unrecognised TRANSACTION_TYPE leaves transactionType as the null set by the
        // reset.
        if ("SALE".equalsIgnoreCase(transType)) {
            transactionType = TransactionTypeEnum.SALE;
        } else if ("REFUND".equalsIgnoreCase(transType)) {
            transactionType = TransactionTypeEnum.REFUND;
        } else if ("ACCOUNT_VERIFICATION".equalsIgnoreCase(transType)) {
            transactionType = TransactionTypeEnum.ACCOUNT_VERIFICATION;

            // Account verification needs both the device capability and the merchant setting.
            if (!getDeviceCapabilities().accountVerification || !properties.isAccountVerificationEnabled()){
                throw new TransactionException(TransactionErrorCode.AccountVerificationNotSupported);
            }
        }

        // Actual is the default amount type; Estimate is only possible for a sale with end-of-day
        // tipping enabled.
        amountType = ChipDnaMobileAmountTypeEnum.Actual;

        // AMOUNT_TYPE is ignored entirely unless those sale and tipping conditions hold; when they
        // hold, any value other than the two accepted ones is rejected.
        if (parameters.containsKey("AMOUNT_TYPE") && transactionType == TransactionTypeEnum.SALE && ChipDnaMobileLocalProperties.INSTANCE.getEndOfDayTippingEnabled()) {
            String value = parameters.getValue("AMOUNT_TYPE");
            if ("ESTIMATED_AMOUNT".equalsIgnoreCase(value)) {
                amountType = ChipDnaMobileAmountTypeEnum.Estimate;
            } else if (!"ACTUAL_AMOUNT".equalsIgnoreCase(value)) {
                throw new TransactionException(TransactionErrorCode.AmountTypeInvalid);
            }
        }

        // Check standalone refund is allowed.
        if (transactionType == TransactionTypeEnum.REFUND) {
            if (!properties.areStandaloneRefundsSupported()) {
                throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundNotSupported);
            }

            // When the refund operator PIN is required, a missing or mismatched OPERATOR_PIN fails
            // here, before any card interaction; this check does not count towards wrongPinCount.
            if (properties.isOperatorPinRequiredForRefunds() &&
                    (!parameters.containsKey("OPERATOR_PIN") || !properties.getOperatorPin().equals(parameters.getValue("OPERATOR_PIN")))) {
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }
        }

        for (Parameter param : parameters.toList()) {

            if (param.getValue() != null) {

                // The key is split on underscores and its fourth part taken as the field number:
                // MERCHANT_DEFINED_FIELD_7 splits into MERCHANT, DEFINED, FIELD and 7 and is kept.
                // A number outside 1 to 20, a non-numeric part, or a key that only contains the
                // text after another prefix fails the parse or the range check and is dropped
                // without error.
                if (param.getKey().contains("MERCHANT_DEFINED_FIELD_")) {

                    try {

                        Integer number = Integer.parseInt(param.getKey().split("_")[3]);

                        if (number <= 20 && number > 0) {

                            merchantDefinedFields.put(param.getKey(), param.getValue());
                        }

                    } catch (Exception e) {
                        // Invalid field numbers are ignored.
                    }
                }
            }
        }

        if(parameters.getValue("CUSTOMER_VAULT_ID") != null){

            customerVaultId = parameters.getValue("CUSTOMER_VAULT_ID");
        }

        if(parameters.getValue("CUSTOMER_VAULT_COMMAND") != null){

            customerVaultCommand = parameters.getValue("CUSTOMER_VAULT_COMMAND");
        }

        // PAN_KEY_ENTRY must equal "True" exactly; any other value, including "true", sets it
        // false.
        if (parameters.containsKey("PAN_KEY_ENTRY")) {
            panKeyEntry = parameters.getValue("PAN_KEY_ENTRY").equals("True");
        }

        // Also a case-sensitive match: only "True" enables auto-confirm, which decides whether
        // completeTransaction sends the confirmation itself.
        if ("True".equals(parameters.getValue("AUTO_CONFIRM"))) {
            checkList.autoConfirm = true;
        }

        // Get Billing Info
        String zip = null;
        // BILLING_POSTAL_CODE wins when both the postal code and ZIP code keys are present.
        if (parameters.containsKey("BILLING_ZIP_CODE") || parameters.containsKey("BILLING_POSTAL_CODE")) {
            zip = parameters.containsKey("BILLING_POSTAL_CODE") ?
                    parameters.getValue("BILLING_POSTAL_CODE") : parameters.getValue("BILLING_ZIP_CODE");
        }

        // Billing information is built only when at least one billing field is given, and set to
        // null otherwise, so a previous transaction's billing data is not carried over.
        if (parameters.getValue("BILLING_ADDRESS_1") != null || parameters.getValue("BILLING_ADDRESS_2") != null ||
                parameters.getValue("BILLING_CITY") != null || parameters.getValue("BILLING_STATE") != null ||
                zip != null || parameters.getValue("BILLING_COUNTRY") != null ||
                parameters.getValue("BILLING_EMAIL_ADDRESS") != null || parameters.getValue("BILLING_PHONE_NUMBER") != null) {

            billingInformation = new BillingInformation(parameters.getValue("BILLING_ADDRESS_1"), parameters.getValue("BILLING_ADDRESS_2"), parameters.getValue("BILLING_CITY"),
                    parameters.getValue("BILLING_STATE"), zip, parameters.getValue("BILLING_COUNTRY"),
                    parameters.getValue("BILLING_EMAIL_ADDRESS"), parameters.getValue("BILLING_PHONE_NUMBER"));
        }
        else {

            billingInformation = null;
        }

        // Purchase Level 2 Data
        if (parameters.getValue("PO_NUMBER") != null || parameters.getValue("TAX_AMOUNT") != null) {

            // Built when either the PO number or the tax amount is given; the other may then be
            // null.
            purchaseLevel2Data = new PurchaseLevel2Data(parameters.getValue("PO_NUMBER"), parameters.getValue("TAX_AMOUNT"));
        }
        else {

            purchaseLevel2Data = null;
        }

        // Delay Online Processing
        if ("True".equals(parameters.getValue("DELAY_ONLINE_PROCESSING"))) {

            // Rejected before the flag is set when the device cannot delay online processing.
            if (!getDeviceCapabilities().delayOnlineProcessing){
                throw new TransactionException(TransactionErrorCode.DelayOnlineProcessingNotSupported);
            }

            checkList.delayOnlineProcessing = true;
        }

        // Amount
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION || checkList.delayOnlineProcessing) {
            // Account verification and delayed processing ignore AMOUNT and use the value
            // TransactionUtils.getMajorUnitAsMinor gives for the currency exponent, cut to a whole number
            // and turned into a string.
            amount = String.valueOf((long)TransactionUtils.getMajorUnitAsMinor(properties.getCurrency().getExponent()));
        } else {
            amount = parameters.getValue("AMOUNT");
        }

        // Tip Amount
        String tipAmountStr = parameters.getValue("TIP_AMOUNT");
        if (tipAmountStr != null) {
            // A non-numeric TIP_AMOUNT throws NumberFormatException out of this method; a valid
            // one also switches off on-device tipping through isTippingAllowed.
            tipAmount = Long.parseLong(tipAmountStr);
            checkList.tipAmountProvided = true;
        }

        if (transactionType == TransactionTypeEnum.SALE && "True".equals(parameters.getValue("CREDENTIAL_ON_FILE_FIRST_STORE"))) {
            // Only sales flagged as a first store of credentials carry a credential-on-file
            // reason.
            credentialOnFile = TransactionUtils.getFirstStoreCredentialOnFile(parameters.getValue("CREDENTIAL_ON_FILE_REASON"));
        }

        if (parameters.containsKey("ON_DEVICE_TIPPING_PROMPT")){
            // The terminal model must match the case-insensitive pattern as a whole string, since
            // matches() does not accept a partial match, and on-device tipping must be enabled.
            if (!terminalProperties.getModel().matches("(?i)M02[01]") || !ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled()) {
                throw new TransactionException(TransactionErrorCode.OnDeviceTippingPromptNotSupported);
            }

            if (!TransactionUtils.isValidTippingPrompt(parameters.getValue("ON_DEVICE_TIPPING_PROMPT"))) {
                throw new TransactionException(TransactionErrorCode.OnDeviceTippingPromptInvalid);
            }

            // A custom tipping prompt is refused unless amount confirmation is enabled.
            if (!properties.isAmountConfirmationEnabled()){
                throw new TransactionException(TransactionErrorCode.CustomTippingPromptWithoutAmountConfirmationNotAllowed);
            }

            onDeviceTippingPrompt = parameters.getValue("ON_DEVICE_TIPPING_PROMPT");
        }

        if (parameters.containsKey("DYNAMIC_TIPPING_AMOUNTS") || parameters.containsKey("DYNAMIC_TIPPING_PERCENTAGES")) {

            if (!terminalProperties.getModel().matches("(?i)M02[01]") || !ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled()) {
                throw new TransactionException(TransactionErrorCode.DynamicTippingNotSupported);
            }

            // Fixed amounts and percentages exclude each other; the second argument tells
            // parseTippingValues which kind it is reading.
            if(parameters.containsKey("DYNAMIC_TIPPING_AMOUNTS") && parameters.containsKey("DYNAMIC_TIPPING_PERCENTAGES")) {
                throw new TransactionException(TransactionErrorCode.DynamicTippingAmountsAndPercentagesNotSupported);
            }

            if (parameters.containsKey("DYNAMIC_TIPPING_AMOUNTS")){
                dynamicTippingAmounts = TransactionUtils.getDynamicTippingValues(parameters.getValue("DYNAMIC_TIPPING_AMOUNTS"), false);
            } else if (parameters.containsKey("DYNAMIC_TIPPING_PERCENTAGES")) {
                dynamicTippingPercentages = TransactionUtils.getDynamicTippingValues(parameters.getValue("DYNAMIC_TIPPING_PERCENTAGES"), true);
            }
        }

        // A header is taken only when one of the tipping arrays was parsed; without them
        // DYNAMIC_TIPPING_HEADER is ignored.
        if ((dynamicTippingAmounts != null || dynamicTippingPercentages != null) && parameters.containsKey("DYNAMIC_TIPPING_HEADER")) {

            if (!TransactionUtils.isValidDynamicTippingHeader(parameters.getValue("DYNAMIC_TIPPING_HEADER"))) {
                throw new TransactionException(TransactionErrorCode.DynamicTippingHeaderInvalid);
            }

            dynamicTippingHeader = parameters.getValue("DYNAMIC_TIPPING_HEADER");
        }

        if (parameters.containsKey("FEATURE_TOKENS")) {

            String serialized = parameters.getValue("FEATURE_TOKENS");
            try {
                // Any failure while deserialising, not only a format error, becomes
                // FeatureTokensInvalid, with the cause logged.
                featureTokens = ChipDnaMobileSerializer.deserializeFeatureTokens(serialized);

            } catch (Exception e) {
                Timber.w( e, "Failed to deserialize feature tokens");
                throw new TransactionException(TransactionErrorCode.FeatureTokensInvalid);
            }
        }

        // Surcharge: only for sale transactions, only when opted in
        if (transactionType == TransactionTypeEnum.SALE && "True".equalsIgnoreCase(parameters.getValue("SURCHARGE"))) {
            // These values are only stored here; resolveSurcharge, run from
            // checkSurchargeAndAuthorise, later uses them with the BIN to offer a surcharge, and
            // isDeferredAuthAllowed refuses deferral once the flag is set.
            checkList.surchargeRequested = true;
            checkList.surchargeAddressLine1 = parameters.getValue("TRANSACTION_ADDRESS_LINE_1");
            checkList.surchargeAddressLine2 = parameters.getValue("TRANSACTION_ADDRESS_LINE_2");
            checkList.surchargeCity = parameters.getValue("TRANSACTION_ADDRESS_CITY");
            checkList.surchargeState = parameters.getValue("TRANSACTION_ADDRESS_STATE");
            checkList.surchargeZip = parameters.getValue("TRANSACTION_ADDRESS_ZIP");
            checkList.surchargeCountry = parameters.getValue("TRANSACTION_ADDRESS_COUNTRY");
        }

        // Every validation above throws before this point, so the subclass flow only starts with a
        // fully checked request.
        startTransactionFlow();

    }

    /**
     *
     * @param properties
     * @throws PaymentDeviceException
     */
    void startCardRead(ChipDnaMobileProperties properties) throws PaymentDeviceException {

        // Clears per-transaction state; a card read then runs with a nominal amount of "1" or "0"
        // and an empty reference instead of caller values, and transactionType stays null.
        resetTransactionState();
        this.properties = properties;

        if (this.properties.isNonZeroCardReadAmount()) {
            this.amount = "1";
        } else {
            this.amount = "0";
        }

        this.userReference = "";

        startCardReadFlow();
    }

    /**
     * Must end in notifyConfigurationResult or onDisconnected, otherwise updateConfiguration waits
     * on configLock until interrupted.
     */
    protected abstract void startConfigurationUpdate(boolean debugForceUpdate, boolean forceServerUpdate) throws ConfigurationException;

    /**
     * Must end in onPinPadInfoReady or onDisconnected for getPinPadInfo's wait to end.
     */
    protected abstract void readPinPadInfo() throws PaymentDeviceException;

    abstract void close();

    /**
     * Closes the link as close() does but tells no listener: the status is set to disconnected
     * first, so onDisconnected has no change to report. Used for a device opened only to read its
     * information.
     */
    void closeWithoutListenerCall() {
        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
        close();
    }

    abstract void disconnect();

    abstract boolean isConnected();

    protected abstract void startTransactionFlow();

    protected abstract void startTransactionCheck();

    protected abstract void endTransactionFlow();

    boolean onSignatureResult(Signature signature)
    {
        // The signature is accepted only while a capture is awaited; otherwise false is returned
        // and the stored signature is kept. The flag is cleared under authLock before notify, so
        // waitForSignature sees it false when it wakes.
        synchronized (authLock)
        {
            if (!signatureCaptureWaiting) {

                return false;
            }

            this.signature = signature;
            signatureCaptureWaiting = false;
            authLock.notify();
            return true;
        }
    }


    Signature getSignature() {
        return this.signature;
    }


    protected void pauseBriefly()
    {
        try
        {
            // Blocks the calling thread for three seconds; an interrupt ends the sleep early and
            // the interrupt status is dropped.
            TimeUnit.SECONDS.sleep(3);
        }
        catch (InterruptedException ex) { }
    }

    private boolean checkOperatorPin(String operatorPin, String method)
            throws TransactionException
    {
        // Format validation runs first and may throw on its own, tagged with the calling method's
        // name; a format failure does not count as a wrong attempt.
        ChipDnaMobileUtils.validateOperatorPin(operatorPin, method);
        if (!operatorPin.equals(properties.getOperatorPin()))
        {
            // The count runs across attempts within one prompt, and each notify… prompt method
            // resets it to 0. With a maximum of 3, the first two wrong PINs throw
            // OperatorPinIncorrect after a three-second pause, and the third records
            // OperatorPinIncorrect in errorSet and returns false, which callers treat as a
            // refusal.
            wrongPinCount++;

            if (wrongPinCount < properties.getOperatorPinMaxAttempts())
            {
                pauseBriefly();
                throw new TransactionException(TransactionErrorCode.OperatorPinIncorrect);
            }

            errorSet.add(TransactionErrorCode.OperatorPinIncorrect);
            return false;
        }

        return true;
    }
    
    void onSignatureVerified(boolean sigVerified, String operatorPin)
            throws TransactionException
    {
        // Ignored unless a signature verification is pending, so late or repeated answers change
        // nothing.
        if (!signatureWaiting) {
            return;
        }

		// The operator PIN is checked only when the signature is accepted; a rejection needs no
		// PIN. A TransactionException from a wrong PIN leaves signatureWaiting set, so the
		// operator can answer again while the device thread keeps waiting.
		if (sigVerified && properties.isOperatorPinRequired() && !this.checkList.cancelled) {

			sigVerified = checkOperatorPin(operatorPin, "signatureVerification");
		}

		// A cancellation after the prompt overrides an acceptance.
		this.pinVerifiedFlag = sigVerified && !this.checkList.cancelled;
		this.signatureWaiting = false;
		this.checkList.signatureVerificationDone = true;

		// The flags are written before notify, so the waiting thread, looping on signatureWaiting,
		// sees the outcome when it wakes.
		synchronized (authLock) {

			authLock.notify();
		}
    }
    
    /**
     * The operator's choice after notifyApplicationSelection. A device that chooses the
     * application on its own reader never asks, so with nothing pending the answer changes
     * nothing, as for the other answers; a device that asks overrides this.
     */
    void onApplicationSelected(boolean selected, String application)
            throws TransactionException
    {
        Timber.i("Application selection answer with none pending: %s", application);
    }

    void onVoiceReferralResult(boolean voiceVerified, String authCode, String operatorPin)
            throws TransactionException
    {
        if (!voiceWaiting) {
            return;
        }

		if (voiceVerified && properties.isOperatorPinRequired() && !this.checkList.cancelled) {

			voiceVerified = checkOperatorPin(operatorPin, "voiceReferral");
		}

		if (voiceVerified && !this.checkList.cancelled) {

			// The auth code is validated only for an approved referral and then replaces the code
			// in authResponse; an invalid code throws with voiceWaiting still set, so the answer
			// can be given again.
			ChipDnaMobileUtils.validateAuthCode(authCode);
			this.authResponse.setAuthCode(authCode);
		}

		this.checkList.voiceReferralApproved = voiceVerified && !this.checkList.cancelled;
		this.voiceWaiting = false;

		synchronized (authLock) {

			authLock.notify();
		}
    }


    void onIdVerified(boolean IdVerified, String operatorPin)
            throws TransactionException
    {
        if (!idWaiting) {
            return;
        }

		// Follows the same pattern as onSignatureVerified: the PIN is checked only for a positive
		// answer, and a wrong PIN throws with idWaiting still set.
		if (IdVerified && properties.isOperatorPinRequired() && !this.checkList.cancelled) {

			IdVerified = this.checkOperatorPin(operatorPin, "idVerified");

		}

		this.checkList.idVerified = IdVerified && !this.checkList.cancelled;
		this.idWaiting = false;

		synchronized (authLock) {

			authLock.notify();
		}
    }


    void onForceAcceptance(boolean forceAcceptance, String operatorPin)
            throws TransactionException
    {
        if (!forceAcceptanceWaiting) {
            return;
        }

		if (forceAcceptance && properties.isOperatorPinRequired() && !checkList.cancelled) {

			forceAcceptance = checkOperatorPin(operatorPin, "forceAcceptance");

		}

		// forceAccepted later makes buildOnlineData add the force-accept property to offline
		// request data.
		this.checkList.forceAccepted = forceAcceptance && !this.checkList.cancelled;
		this.forceAcceptanceWaiting = false;

		synchronized (authLock) {

			authLock.notify();

		}
    }

    void onDeferredAuthorization(boolean forceOnline, String operatorPin)
            throws TransactionException
    {
        if (!deferredWaiting) {
            return;
        }

		if (forceOnline && properties.isOperatorPinRequired() && !this.checkList.cancelled) {

			forceOnline = checkOperatorPin(operatorPin, "continueDeferredAuthorization");
		}

		// deferredAuthContinued is the answer the device flow reads after waitForDeferred returns;
		// a cancellation forces it false.
		this.checkList.deferredAuthContinued = forceOnline && !checkList.cancelled;
		this.deferredWaiting = false;

		synchronized (authLock) {

			authLock.notify();

		}
    }

    void onPartialApproval(boolean continueOnlineAuth, String operatorPin)
            throws TransactionException
    {
        if (!partialWaiting)
            return;

		if (continueOnlineAuth && properties.isOperatorPinRequired() && !checkList.cancelled) {

			continueOnlineAuth = checkOperatorPin(operatorPin, "confirmPartialApproval");
		}

		// False here means the operator declined to keep the partial amount or the transaction was
		// cancelled.
		this.checkList.partialApprovalConfirmed = continueOnlineAuth && !this.checkList.cancelled;
		this.partialWaiting = false;

		synchronized (authLock) {

			authLock.notify();

		}
    }

    void onSurchargeConfirmed(boolean continueWithOnlineAuth, int surchargeAmount)
            throws TransactionException {
        // Overload for callers without an operator PIN; null is passed as the PIN.
        onSurchargeConfirmed(continueWithOnlineAuth, surchargeAmount, null);
    }

    void onSurchargeConfirmed(boolean continueWithOnlineAuth, int surchargeAmount, String operatorPin)
            throws TransactionException {

        // Unlike the other callbacks, an unexpected call throws SurchargeNotWaiting instead of
        // returning quietly.
        if (!surchargeWaiting) {
            throw new TransactionException(TransactionErrorCode.SurchargeNotWaiting);
        }

        // Here the PIN is checked whether the operator continues or declines. Exhausted retries
        // mark the surcharge declined, which makes checkSurchargeAndAuthorise finish with a
        // declined response and no online request.
        if (properties.isOperatorPinRequired() && !checkList.cancelled) {
            if (!checkOperatorPin(operatorPin, "confirmSurcharge")) {
                // Operator PIN retries exhausted
                checkList.surchargeApplied = false;
                checkList.surchargeAmount = 0;
                checkList.surchargeDeclined = true;
                surchargeWaiting = false;
                synchronized (authLock) {
                    // notifyAll rather than notify, so every thread waiting on authLock wakes and
                    // rechecks its own flag.
                    authLock.notifyAll();
                }
                return;
            }
        }

        if (continueWithOnlineAuth && !checkList.cancelled) {
            // A negative amount, or one above the allowed maximum, throws with surchargeWaiting
            // still set, so the operator can answer again.
            if (surchargeAmount < 0) {
                throw new TransactionException(TransactionErrorCode.SurchargeAmountInvalid);
            }
            long baseAmount;
            try {
                // An amount that does not parse counts as 0 in the maximum calculation.
                baseAmount = Long.parseLong(amount);
            } catch (NumberFormatException e) {
                baseAmount = 0;
            }
            Long maxAllowed = TransactionUtils.maximumSurcharge(baseAmount, checkList.surchargeMaximumPercentage, checkList.surchargeMaximumAmount);
            // A null maximum counts as 0, so only a surcharge of 0 is then accepted.
            if (surchargeAmount > (maxAllowed != null ? maxAllowed : 0)) {
                throw new TransactionException(TransactionErrorCode.SurchargeAmountExceedsMaximum);
            }
            checkList.surchargeApplied = true;
            checkList.surchargeAmount = surchargeAmount;
        } else {
            // A decline or a cancellation records no surcharge, and buildAuthRequest then sends
            // none.
            checkList.surchargeApplied = false;
            checkList.surchargeAmount = 0;
        }

        surchargeWaiting = false;
        synchronized (authLock) {
            authLock.notifyAll();
        }
    }

    abstract void continueTransaction(boolean forceAccept, String operatorPin)
            throws TransactionException;

    abstract void displayMessage(String errorMessage, int delay)
            throws PaymentDeviceException;

    /**
     * Takes down a message shown by displayMessage and puts the device's idle display back.
     */
    abstract void clearText()
            throws PaymentDeviceException;

    abstract void cancelTransaction()
            throws PaymentDeviceException;

    abstract void abortTransaction()
            throws PaymentDeviceException;

    abstract void startCardReadFlow()
            throws PaymentDeviceException;

    protected abstract boolean isContactOfflineApprovalPossible();

    protected abstract boolean isContactlessOfflineApprovalPossible();

    protected boolean isExpiryValid()
    {
        // Reads the expiry date from the track2 data held in accountNumber.
        return isExpiryValid(ChipDnaMobileUtils.getExpiryDate(accountNumber));
    }

    protected boolean isExpiryValid(String expiryDate){
        // Both failures are recorded in errorSet and reported as false rather than thrown, so the
        // caller decides whether to stop.
        if (expiryDate == null || expiryDate.length() == 0) {
            errorSet.add(TransactionErrorCode.ExpiryDateMissing);
            return false;
        }

        try {
            ChipDnaMobileUtils.validateExpiryDate(expiryDate, null);
            return true;
        } catch (TransactionException ex) {
            errorSet.add(ex.getErrorCode());
            return false;
        }
    }

    /**
     * Sends receipt data to the payment device for printing.
     * @param data the receipt data to send.
     * @throws PaymentDeviceException
     */
    protected void printReceiptData(String data, PrintResultListener printResult)
            throws PaymentDeviceException {
        // Devices that cannot print keep this default; printReceipt then rethrows the error and
        // restores Idle.
        throw new PaymentDeviceException(PaymentDeviceErrorCode.PrintingNotSupported);
    }

    /**
     * Updates the SDK user with the results of a completed transaction.
     * @param result the result details to return, including receipt data.
     */
    protected void notifyTransactionResult(StandaloneTransactionResult result, TransactionDetails details, Set<AbstractChipDnaMobileErrorCode> errorSet) {

        // A null result skips the register entry entirely and only notifies listeners with the
        // errors.
        if (result != null) {

            // Write details of completed transaction to the register.
            TransactionRegisterEntry registerEntry = new TransactionRegisterEntry();
            registerEntry.setUserRef(result.getUserReference());

            // Account verification entries carry no amount or tip.
            if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION){
                registerEntry.setAmount(details.getAmount());
                registerEntry.setGratuity(String.valueOf(details.getGratuityAmount()));
            }
            // Live is checked before dev; anything that is neither is recorded as staging.
            if (properties.isLiveMode()) {
                registerEntry.setEnvironment("LIVE");
            } else if (properties.redirectToDevEnabled()) {
                registerEntry.setEnvironment("DEV");
            } else {
                registerEntry.setEnvironment("STAGING");
            }
            registerEntry.setMaskedPan(details.getMaskedPan());
            registerEntry.setTerminalId(properties.getCardEaseTerminalId());
            registerEntry.setTransactionKey(properties.getCardEaseTransactionKey());
            registerEntry.setTransactionDetails(details);
            registerEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
            registerEntry.setCurrency(details.getCurrency());

            // Only approved and partially approved entries keep the completion details; a partial
            // approval also rewrites the entry through applyPartialApproval, and the rewritten
            // receipt data replaces the result's before the receipt text is built.
            switch (details.getResult()) {
                case Approved:
                    registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Approved);
                    registerEntry.setCompletionDetails(completionDetails);
                    break;
                case PartialApproval:
                    registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.PartialApproval);
                    registerEntry.setTransactionDetails(details);
                    registerEntry.setCompletionDetails(completionDetails);
                    registerEntry = TransactionUtils.adjustAmountForPartialApproval(registerEntry);
                    result.setReceiptData(registerEntry.getReceiptData());
                    break;
                case Declined:
                    registerEntry.setTransactionResult(TransactionRegisterEntry.TransactionResult.Declined);
                    break;
                default:
                    break;
            }
            // UnCommitted and UnCommittedVoid are both recorded as Authorised in the register.
            switch (details.getState()) {
                case Void:
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Voided);
                    break;
                case Committed:
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Confirmed);
                    break;
                case UnCommitted:
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised);
                    break;
                case UnCommittedVoid:
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Authorised);
                    break;
                case DelayedAuth:
                    registerEntry.setTransactionState(TransactionRegisterEntry.TransactionState.Delayed);
                    break;
                default:
                    break;
            }
            // The queued completion, saved as Paused by completeTransaction, is switched to
            // Pending as the register entry holding it is saved.
            if(offlineQueueEntry != null){

                offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
                registerEntry.setOfflineRequest(offlineQueueEntry);
            }
            registerEntry.getReceipt().setAutoConfirm(checkList.autoConfirm);
            registerEntry.getReceipt().setDelayOnlineProcessing(checkList.delayOnlineProcessing);

            try
            {
                // A save failure is logged and added to the errors; listeners are still notified
                // with the result.
                transactionRegister.addTransactionRegisterEntry(registerEntry);
            } catch (ChipDnaMobileException e)
            {
                e.printStackTrace();
                errorSet.add(e.getChipDnaMobileErrorCode());
            }

            result.setReceiptData(ReceiptData.getReceiptData(registerEntry.getReceipt()));

            result.setCardHash(details.getCardHash());
        }

        // Always runs, and clears transaction state at its end.
        notifyResultListeners(result, details, errorSet);
    }

    protected void notifyTransactionUpdate(TransactionUpdate update)
    {
        Parameters parameters = new Parameters();
        parameters.add("TRANSACTION_UPDATE", update.getValue());

        // Listener calls are skipped when the SDK singleton is not initialised, and the update is
        // then not delivered anywhere.
        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.ProcessUpdate, parameters));
        }
    }

    protected void notifySignatureVerification(boolean responseRequired, boolean operatorPinRequired,
                                               ReceiptData builder) 
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", responseRequired ? "True" : "False");
        parameters.add("OPERATOR_PIN_REQUIRED", operatorPinRequired ? "True" : "False");
        parameters.add("DIGITAL_SIGNATURE_SUPPORTED", properties.getSignatureCaptureSupported() ? "True" : "False");
        parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(builder.getAllFields()));
        parameters.add("PREFORMATTED_MERCHANT_RECEIPT", builder.getPreformattedReceiptText(true));
        parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", builder.getPreformattedReceiptText(false));

        // The signature image is included only when one was captured earlier in the transaction.
        if (signature != null) {

            parameters.add("SIGNATURE_DATA", signature.getImageData());
        }

        // Each prompt starts with a fresh count of wrong operator PINs; the other prompting notify
        // methods reset it the same way.
        wrongPinCount = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.SignatureVerification, parameters));
        }
    }

    protected void notifyVoiceReferral(boolean responseRequired, String referralNumber,
                                       boolean operatorPinRequired)
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", responseRequired ? "True" : "False");
        parameters.add("OPERATOR_PIN_REQUIRED", operatorPinRequired ? "True" : "False");
        parameters.add("REFERRAL_NUMBER", referralNumber);

        wrongPinCount = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.VoiceReferral, parameters));
        }
    }

    protected void notifyIdVerification()
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");

        wrongPinCount = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.IdVerification, parameters));
        }
    }

    protected void notifyForceAcceptance()
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");

        wrongPinCount = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.ForcedAcceptance, parameters));
        }
    }

    protected void notifyDeferredAuthorization()
    {
        // ConnectionFailed is reported when no auth response exists; otherwise the response
        // supplies the reason.
        DeferredAuthorizationReason reason = DeferredAuthorizationReason.ConnectionFailed;

        if (authResponse != null) {
            reason = authResponse.getDeferredAuthorizationReason();
        }

        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");
        parameters.add("ONLINE_PIN_PRESENT", checkList.onlinePinPresent ? "True" : "False");
        parameters.add("DEFERRED_AUTHORIZATION_REASON", reason.name());

        wrongPinCount = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.DeferredAuthorization, parameters));
        }
    }

    protected void notifyPartialApproval(String onlineAuth)
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");
        parameters.add("ONLINE_AUTHORIZED", onlineAuth);

        wrongPinCount = 0;

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.PartialApproval, parameters));
        }
    }

    protected void notifySurcharge(Parameters parameters)
    {
        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.Surcharge, parameters));
        }
    }

    protected void notifyApplicationSelection(ArrayList<Application> applications)
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("AVAILABLE_APPLICATIONS", ChipDnaMobileSerializer.serialize(applications));

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.ApplicationSelection, parameters));
        }
    }

    protected void notifyUserNotification(UserNotification notification)
    {
        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "False");
        parameters.add("USER_NOTIFICATION", notification.getValue());

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.UserNotification, parameters));
        }
    }

    protected void notifySignatureCapture(ReceiptData builder) {

        Parameters parameters = new Parameters();

        parameters.add("RESPONSE_REQUIRED", "True");
        parameters.add("RECEIPT_DATA", ChipDnaMobileSerializer.serializeReceiptData(builder.getAllFields()));

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.SignatureCapture, parameters));
        }
    }

    /** Notify the listeners registered for the current session.
     *
     * @param result the result to send to listener callbacks.
     * @param details
     * @param errorSet
     */
    protected void notifyResultListeners(StandaloneTransactionResult result, TransactionDetails details, Set<AbstractChipDnaMobileErrorCode> errorSet)
    {
        Parameters parameters = new Parameters();

        // PAYMENT_METHOD is always CARD, even in an error-only call with a null result.
        parameters.add("PAYMENT_METHOD", "CARD");

        if (result != null) {

            switch (result.state()) {
                case Void:
                    parameters.add("TRANSACTION_STATE", "VOIDED");
                    break;
                case Committed:
                    parameters.add("TRANSACTION_STATE", "COMMITTED");
                    break;
                case UnCommitted:
                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED");
                    break;
                case UnCommittedVoid:
                    parameters.add("TRANSACTION_STATE", "UNCOMMITTED_VOID");
                    break;
                case DelayedAuth:
                    parameters.add("TRANSACTION_STATE", "DELAYED");
                    break;
                default:
                    break;
            }

            switch (result.transactionType()) {
                case SALE:
                    parameters.add("TRANSACTION_TYPE", "SALE");
                    break;
                case REFUND:
                    parameters.add("TRANSACTION_TYPE", "REFUND");
                    break;
                case ACCOUNT_VERIFICATION:
                    parameters.add("TRANSACTION_TYPE", "ACCOUNT_VERIFICATION");
                    break;
                default:
                    break;
            }

            // Optional values are added only when non-null and non-empty, so listeners see absent
            // keys rather than empty strings.
            if (result.getTransactionId() != null && result.getTransactionId().length() > 0) {
                parameters.add("TRANSACTION_ID", result.getTransactionId());
            }

            if (result.getUserReference() != null && result.getUserReference().length() > 0) {
                parameters.add("USER_REFERENCE", result.getUserReference());
            }

            if ((result.maskPan() != null) && (result.maskPan().length() > 0)) {
                parameters.add("MASKED_PAN", result.maskPan());
            }

            if (result.par() != null && result.par().length() > 0) {
                parameters.add("PAR", result.par());
            }

            if ((result.getCardHolderFirstName() != null) && (result.getCardHolderFirstName().length() > 0)) {
                    parameters.add("CARD_HOLDER_FIRST_NAME", result.getCardHolderFirstName());
            }

            if ((result.getCardHolderLastName() != null) && (result.getCardHolderLastName().length() > 0)) {
                parameters.add("CARD_HOLDER_LAST_NAME", result.getCardHolderLastName());
            }

            if ((result.authCode() != null) && (result.authCode().length() > 0)) {
                parameters.add("AUTH_CODE", result.authCode());
            }

            // The single card hash is wrapped in a one-item list, so listeners receive a
            // collection.
            if (result.getCardHash() != null && result.getCardHash().getValue().length() > 0) {
                parameters.add("CARD_HASH_COLLECTION",
                        ChipDnaMobileSerializer.serializeCardHashes(Arrays.asList(result.getCardHash())));
            }

            if (result.getCardReference() != null && result.getCardReference().length() > 0) {
                parameters.add("CARD_REFERENCE", result.getCardReference());
            }

            switch (result.transactionResult()) {
                case Approved:
                    parameters.add("TRANSACTION_RESULT", "APPROVED");
                    break;
                case PartialApproval:
                    parameters.add("TRANSACTION_RESULT", "PARTIALLY_APPROVED");
                    break;
                case Declined:
                    parameters.add("TRANSACTION_RESULT", "DECLINED");
                    break;
                default:
                    break;
            }

            // The amount is left out for account verification and delayed online processing, where
            // startTransaction used a nominal amount.
            if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !checkList.delayOnlineProcessing) {
                parameters.add("AMOUNT", result.amount());

                // If a surcharge was applied, report the subtotal and surcharge separately
                if (details != null && details.hasSurcharge() && details.getSurchargeAmount() != null && !details.getSurchargeAmount().isEmpty()) {
                    // With a surcharge, the subtotal and surcharge are reported separately and
                    // AMOUNT is added again as the result amount plus the surcharge through
                    // addAmounts. A non-numeric surcharge skips all three and only logs a warning,
                    // leaving the first AMOUNT.
                    try {

                        long surchargeAmount = Long.parseLong(details.getSurchargeAmount());
                        parameters.add("SUBTOTAL_AMOUNT", details.getSubtotalAmount());
                        parameters.add("SURCHARGE_AMOUNT", details.getSurchargeAmount());
                        if (result.amount() != null) {
                            parameters.add("AMOUNT", String.valueOf(TransactionUtils.addAmounts(result.amount(), surchargeAmount)));
                        }

                    } catch (NumberFormatException e) {

                        Timber.w(e, "updateListenerResult: could not parse surcharge amount");
                    }
                }

            }


            if ((result.cardEaseReference() != null) && (result.cardEaseReference().length() > 0)) {
                    parameters.add("CARD_EASE_REFERENCE", result.cardEaseReference());
            }

            // Local and UTC times share one DATE_TIME_FORMAT key, added once by whichever is
            // present first.
            if (result.dateTime() != null && result.dateTime().length() > 0) {
                parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                parameters.add("TRANSACTION_DATE_TIME", result.dateTime());
            }

            if (result.dateTimeUTC() != null && result.dateTimeUTC().length() > 0) {

                if (!parameters.containsKey("DATE_TIME_FORMAT")) {

                    parameters.add("DATE_TIME_FORMAT", "dd/MM/yyyy HH:mm:ss");
                }

                parameters.add("TRANSACTION_DATE_TIME_UTC", result.dateTimeUTC());
            }

            if (result.getReceiptData() != null && result.getReceiptData().getAllFields().size() > 0) {
                parameters.add("RECEIPT_DATA",
                        ChipDnaMobileSerializer.serializeReceiptData(result.getReceiptData().getAllFields()));
                parameters.add("PREFORMATTED_CUSTOMER_RECEIPT", result.getReceiptData().getPreformattedReceiptText(false));
                parameters.add("PREFORMATTED_MERCHANT_RECEIPT", result.getReceiptData().getPreformattedReceiptText(true));
            }

            if (result.getTransactionCurrency() != null && result.transactionType() != TransactionTypeEnum.ACCOUNT_VERIFICATION) {

                parameters.add("CURRENCY", result.getTransactionCurrency().getCharCode());
            }

            if (result.getCardSchemeId() != null) {

                parameters.add("CARD_SCHEME_ID", result.getCardSchemeId().toString());
            }

            if (result.getAcquirerResponseCode() != null && result.getAcquirerResponseCode().length() > 0) {

                parameters.add("ACQUIRER_RESPONSE_CODE", result.getAcquirerResponseCode());
            }

            if (result.getExpiryDate() != null) {
                parameters.add("EXPIRY_DATE", result.getExpiryDate());
            }
        }

        // Set only after a DelayOnline completion, so listeners receive the encoded auth request.
        if (encodedRequest != null) {
            parameters.add("ENCODED_REQUEST", encodedRequest);
        }

        // Every extended property named gw-customer-vault-id in the auth response is added as
        // CUSTOMER_VAULT_ID.
        if(authResponse != null && authResponse.getExtendedProperties() != null){

            for(ExtendedProperty ep : authResponse.getExtendedProperties()){

                if(ep.getName().equals("gw-customer-vault-id")){

                    parameters.add("CUSTOMER_VAULT_ID", ep.getValue());
                }
            }
        }

        if (authResponse != null) {

            if (authResponse.getAddressVerificationResult() != null) {
                parameters.add("ADDRESS_VERIFICATION_RESULT", authResponse.getAddressVerificationResult());
            }

            if (authResponse.getZipCodeVerificationResult() != null) {
                parameters.add("ZIP_CODE_VERIFICATION_RESULT", authResponse.getZipCodeVerificationResult());
            }

            if (authResponse.getCscVerificationResult() != null) {
                parameters.add("CSC_VERIFICATION_RESULT", authResponse.getCscVerificationResult());
            }

            if(authResponse.getCardTokens() != null && !authResponse.getCardTokens().isEmpty()) {

                parameters.add("CARD_TOKENS", ChipDnaMobileSerializer.serializeCardTokens(authResponse.getCardTokens()));
            }
        }

        if (errorSet != null && !errorSet.isEmpty()) {

            for (AbstractChipDnaMobileErrorCode error : errorSet) {

                parameters.addError(error.getErrorString());
            }
            // Error strings are added first, then addErrorDescriptionParameter may rewrite the parameters based
            // on the error set.
            parameters = ChipDnaMobileUtils.addErrorDescriptionParameter(parameters, errorSet);

            // If TMS registration is required, set the flags so that registration occurs.
            if (parameters.getValue("ERRORS") != null && parameters.getValue("ERRORS").contains(TransactionErrorCode.RegistrationRequired.getErrorString())) {

                // A registration-required error persists both the registration flag in the
                // properties and the TMS update flag in the config store; a failure saving either
                // is only logged and does not stop the notification.
                properties.setRegisterRequired(true);

                try
                {
                    properties.save();
                }
                catch (ChipDnaMobileException e)
                {
                    Timber.w(e, "Failed to save properties to database");
                }

                TmsUpdateProperty store = TmsUpdateProperty.fetch();
                store.setConfigRequiredUtc("true");

                try
                {
                    store.save();
                }
                catch (ChipDnaMobileException e)
                {
                    Timber.w(e, "Failed to set flag for TMS update");
                }
            }
        }

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.TransactionResult, parameters));
        }


        // The card removal update is sent after the result, so listeners see it after the
        // transaction outcome.
        if (checkList.smartcardRemovePrompt) {

            notifyTransactionUpdate(TransactionUpdate.SmartcardRemovePrompted);
        }

        // Clears all per-transaction fields, so nothing after a result notification can read the
        // finished transaction's data; details and results must be built before this is called.
        resetTransactionState();
    }

    /** Notify interested parties that an error has occurred.
     *
     * @param errorSet The list of errors to send to listener callbacks.
     */
    protected void notifyErrors(Set<AbstractChipDnaMobileErrorCode> errorSet) {
        // Sends an error-only result, which still clears the transaction state through
        // notifyResultListeners.
        notifyResultListeners(null, null, errorSet);
    }

    /**
     * Notify interested parties that an error has occurred.
     * @param error The error.
     */
    protected void notifyError(TransactionErrorCode error) {
        Set<AbstractChipDnaMobileErrorCode> errorCodes = new HashSet<AbstractChipDnaMobileErrorCode>();
        errorCodes.add(error);
        notifyResultListeners(null, null, errorCodes);
    }

    /**
     *
     * @param maskedPan
     * @param maskedTrack2
     * @param expiryDate
     * @param maskedPanVerified
     * @param errorSet
     */
    protected void notifyCardDetails(String maskedPan, String maskedTrack2, String expiryDate,
                                     boolean maskedPanVerified, Set<AbstractChipDnaMobileErrorCode> errorSet)
    {
        Parameters parameters = new Parameters();

        // RESULT reflects maskedPanVerified; the masked values, expiry date and errors are
        // optional.
        parameters.add("RESULT", maskedPanVerified ? "True" : "False");

        if (maskedPan != null && maskedPan.length() > 0) {
            parameters.add("MASKED_PAN", maskedPan);
        }

        if (maskedTrack2 != null && maskedTrack2.length() > 0) {
            parameters.add("MASKED_TRACK2", TransactionUtils.getMaskedTrack2Data(maskedTrack2));
        }

        if (expiryDate != null && expiryDate.length() > 0) {
            parameters.add("EXPIRY_DATE", expiryDate);
        }

        if (errorSet != null && !errorSet.isEmpty()) {

            for (AbstractChipDnaMobileErrorCode error : errorSet) {

                parameters.addError(error.getErrorString());
            }
        }

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.CardDetails, parameters));
        }
    }

    protected void notifyFirmwareUpdate(String percentComplete)
    {
        Parameters parameters = new Parameters();

        parameters.add("FIRMWARE_UPDATE", percentComplete);

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.FirmwareUpdate, parameters));
        }
    }


    protected void notifyTrack2(String maskedTrack2)
    {
        Parameters parameters = new Parameters();

        if (maskedTrack2 != null && maskedTrack2.length() > 0) {
            // Reuses the CardDetails callback with a different key; an empty track2 still sends an
            // empty parameter set.
            parameters.add("TRACK2_CLEAR_TEXT", TransactionUtils.getMaskedTrack2Data(maskedTrack2));
        }

        if (ChipDnaMobile.isInitialized()) {
            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                    ListenerCallback.CallbackType.CardDetails, parameters));
        }
    }

    /** Notify the user that the status of the connection has changed.
     * Allow the sub-class to handle a disconnection error.
     * @param connected indicates whether the connection is open.
     * @param error the details of any connection error that might have occurred.
     */
    protected void notifyDeviceUpdateAsync(final boolean connected, final PaymentDeviceErrorCode error) {
        // Runs on a new thread that must take connectLock, so it waits until connectAndWait's
        // thread has entered wait. A connect sets ConnectedUnconfigured, not Connected, and clears
        // any error; notifyConfigurationResult later moves it on. A disconnect needs a non-null
        // error, because its string is read here.
        new Thread() {
            public void run() {

                synchronized (connectLock) {

                    if (connected) {
                        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured);
                        deviceStatus.setErrorMessage((String)null);
                        deviceStatus.setError(null);
                    } else {
                        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
                        deviceStatus.setErrorMessage(error.getErrorString());
                        deviceStatus.setError(error);
                    }

                    // DEVICE_UPDATE
                    if (connected || !handleDisconnectError(error)) {

                        Parameters parameters = new Parameters();
                        parameters.add("DEVICE_UPDATE", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                        Timber.i("Parameters [onDeviceUpdate =>]: %s", parameters.toLogString());

                        if (ChipDnaMobile.isInitialized()) {
                            ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                                    ListenerCallback.CallbackType.DeviceUpdate, parameters));
                        }
                    }

                    // notifyAll wakes the connect waiter whether or not a listener was told.
                    connectLock.notifyAll();
                }
            }
        }.start();
    }

    // return true if error is handled.
    protected boolean handleDisconnectError(PaymentDeviceErrorCode error) {
        // The default handles nothing, so every disconnect is reported to listeners.
        return false;
    }

    /**
     * Sends a message to the SDK user to inform them that the PIN pad configuration is being updated.
     */
    protected void notifyConfigurationUpdatingMessage() {
        // The state changes at once on the caller's thread, while the listener call runs on its
        // own thread, so the caller does not wait for the listener.
        this.processState = ProcessState.Configuration;

        new Thread() {
            public void run() {
                Parameters parameters = new Parameters();

                parameters.add("CONFIGURATION_UPDATE", "UPDATING_PIN_PAD_CONFIGURATION");

                if (ChipDnaMobile.isInitialized()) {
                    ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                            ListenerCallback.CallbackType.ConfigurationUpdate, parameters));
                }
            }
        }.start();
    }
    protected void notifyFirmwareUpdating(final boolean config) {
        // The Firmware state makes onDisconnected fail a pending configuration wait with
        // ConnectionClosed, as for Configuration.
        this.processState = ProcessState.Firmware;

        new Thread(new Runnable() {
            public void run() {
                Parameters parameters = new Parameters();

                if (config) {
                    parameters.add("CONFIGURATION_UPDATE", "UPDATING_PIN_PAD_FIRMWARE_CONFIG");
                } else {
                    parameters.add("CONFIGURATION_UPDATE", "UPDATING_PIN_PAD_FIRMWARE");
                }

                if (ChipDnaMobile.isInitialized()) {
                    ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                            ListenerCallback.CallbackType.ConfigurationUpdate, parameters));
                }
            }
        }).start();
    }
    /**
     * Volatile because a notifier thread writes it and the thread returning from
     * updateConfiguration reads it.
     */
    private volatile Parameters configurationResult = null;
    protected void notifyConfigurationResult(final boolean success, final AbstractChipDnaMobileErrorCode errorCode) {

        new Thread() {
            public void run() {

                // The previous status is kept so a DeviceUpdate is sent only when this result
                // changes it, for example from ConnectedUnconfigured to Connected after a
                // successful configuration.
                DeviceStatus.DeviceStatusEnum status = deviceStatus.getStatus();

                if (success) {
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnected);
                    deviceStatus.setErrorMessage((String)null);
                } else {
                    // A failed configuration leaves the link up but unconfigured; errorCode must
                    // be non-null on this path.
                    deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusConnectedUnconfigured);
                    deviceStatus.setErrorMessage(errorCode.getErrorString());
                }

                // DEVICE_UPDATE
                if (status != deviceStatus.getStatus()) {

                    Parameters parameters = new Parameters();
                    parameters.add("DEVICE_UPDATE", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                    Timber.i("Parameters [onDeviceUpdate =>]: %s", parameters.toLogString());

                    if (ChipDnaMobile.isInitialized()) {
                        ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                                ListenerCallback.CallbackType.DeviceUpdate, parameters));
                    }
                }

                Parameters parameters = new Parameters();

                if (success) {
                    parameters.add("RESULT", "True");

                    // A success can still carry FirmwareFileIncompatible as an error beside RESULT
                    // True.
                    if (errorCode == ConfigurationErrorCode.FirmwareFileIncompatible) {
                        parameters.addError(ConfigurationErrorCode.FirmwareFileIncompatible.getErrorString());
                    }

                } else {
                    parameters.addError(errorCode.getErrorString());
                    parameters.add("RESULT", "False");
                }

                // Stored before notifyAll, so the woken updateConfiguration returns this result.
                configurationResult = parameters;

                synchronized (configLock) {

                    configLock.notifyAll();
                }
            }
        }.start();
    }
    protected void notifyRebooting(final boolean autoReboot){
        // Rebooting makes a disconnect during the reboot fail the configuration wait with
        // DeviceRebooting rather than ConnectionClosed.
        this.processState = ProcessState.Rebooting;

        new Thread()
        {
            public void run()
            {
                Parameters parameters = new Parameters();
                parameters.add("CONFIGURATION_UPDATE", "REBOOTING_PIN_PAD");
                parameters.add("AUTOMATIC_REBOOT", autoReboot ? "True" : "False");

                if (ChipDnaMobile.isInitialized())
                {
                    ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(ListenerCallback.CallbackType.ConfigurationUpdate, parameters));
                }
            }
        }.start();
    }

    protected void onDisconnected(){

        // The old status is captured before it is overwritten, so listeners are told only about a
        // change from a state that was not already disconnected.
        final DeviceStatus.DeviceStatusEnum oldDeviceStatus = deviceStatus.getStatus();
        deviceStatus.setStatus(DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected);
        // Wakes a thread blocked on authLock with every waiting flag cleared, so its wait loop
        // ends.
        releaseResources();

        // Pending configuration, firmware, reboot or info requests receive a failure result and
        // are woken here; the Idle and Printing states wake nothing.
        if (this.processState == ProcessState.Configuration || this.processState == ProcessState.Firmware ) {
            synchronized (configLock) {
                configurationResult = new Parameters();
                configurationResult.add("RESULT", "False");
                configurationResult.addError(ConfigurationErrorCode.ConnectionClosed.getErrorString());
                configLock.notifyAll();
            }
        } else if (this.processState == ProcessState.Rebooting){
            synchronized (configLock) {
                configurationResult = new Parameters();
                configurationResult.add("RESULT", "False");
                configurationResult.addError(ConfigurationErrorCode.DeviceRebooting.getErrorString());
                configLock.notifyAll();
            }
        } else if (this.processState == ProcessState.PinPadInfo ) {
            synchronized (pinPadInfoLock) {
                pinPadInfoResult = new PinPadInformationResponse();
                pinPadInfoResult.setSuccess(false);
                pinPadInfoResult.setErrorMessage(ConfigurationErrorCode.ConnectionClosed.getErrorString());
                pinPadInfoResult.setDeviceStatus(deviceStatus);
                pinPadInfoLock.notifyAll();
            }
        }

        // The notification runs on its own thread, and a disconnect the subclass handles is not
        // reported; the configured Bluetooth ID is copied into the status before it is serialised.
        new Thread()
        {
            public void run()
            {
                if (oldDeviceStatus != DeviceStatus.DeviceStatusEnum.DeviceStatusDisconnected && !handleDisconnectError(deviceStatus.getError())) {

                    if (properties != null && properties.getBluetoothDeviceId() != null && !properties.getBluetoothDeviceId().isEmpty()) {
                        deviceStatus.setBluetoothId(properties.getBluetoothDeviceId());
                    }

                    Parameters parameters = new Parameters();
                    parameters.add("DEVICE_UPDATE", ChipDnaMobileSerializer.serializeDeviceStatus(deviceStatus));
                    Timber.i("Parameters [onDeviceUpdate =>]: %s", parameters.toLogString());

                    if (ChipDnaMobile.isInitialized()) {
                        ChipDnaMobile.getInstance().notifyListener(new ListenerCallback(
                                ListenerCallback.CallbackType.DeviceUpdate, parameters));
                    }
                }
            }
        }.start();
    }

    protected void onPinPadInfoReady(boolean success, PaymentDeviceErrorCode errorCode){

        // On success the status is attached; on failure only the message is set, and errorCode
        // must be non-null.
        pinPadInfoResult = new PinPadInformationResponse();
        pinPadInfoResult.setSuccess(success);

        if  (success) {
            pinPadInfoResult.setDeviceStatus(deviceStatus);
        } else {
            pinPadInfoResult.setErrorMessage(errorCode.getErrorString());
        }

        synchronized (pinPadInfoLock) {

            pinPadInfoLock.notifyAll();
        }
    }

    protected void releaseResources()
    {

        // Every flag is cleared so whichever waitFor… loop is running ends once woken; notify
        // below wakes a single thread waiting on authLock.
        if(deferredWaiting){
            deferredWaiting = false;
        }

        if (signatureWaiting) {
            signatureWaiting = false;
        }

        if(forceAcceptanceWaiting){
            forceAcceptanceWaiting = false;
        }

        if(idWaiting){
            idWaiting = false;
        }

        if(voiceWaiting){
            voiceWaiting = false;
        }

        if(partialWaiting){
            partialWaiting = false;
        }

        if(surchargeWaiting){
            surchargeWaiting = false;
        }

        if(captureWaiting){
            captureWaiting = false;
        }

        if(signatureCaptureWaiting){
            signatureCaptureWaiting = false;
        }

        synchronized (authLock) {
            authLock.notify();
        }
    }

    protected void waitForDeferred()
    {
        // The caller must hold authLock's monitor, since Object.wait throws
        // IllegalMonitorStateException otherwise. The loop rechecks the flag after each wake, so a
        // notify meant for another prompt or a spurious wakeup keeps it waiting; an interrupt is
        // printed and the loop waits again.
        while (deferredWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForSignatureVerification()
    {
        // Same contract as waitForDeferred; ends when onSignatureVerified or releaseResources
        // clears the flag.
        while (signatureWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForForceAcceptance() {
        // Same contract as waitForDeferred; ends when onForceAcceptance or releaseResources clears
        // the flag.
        while (forceAcceptanceWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForIdVerification() {
        // Same contract as waitForDeferred; ends when onIdVerified or releaseResources clears the
        // flag.
        while (idWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForVoice() {
        // Same contract as waitForDeferred; ends when onVoiceReferralResult or releaseResources
        // clears the flag.
        while (voiceWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForSignature() {
        // Same contract as waitForDeferred; ends when onSignatureResult or releaseResources clears
        // the flag.
        while (signatureCaptureWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForPartialApproval()
    {
        // Same contract as waitForDeferred; ends when onPartialApproval or releaseResources clears
        // the flag.
        while (partialWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void waitForSurcharge()
    {
            // Unlike the other waits, this takes authLock itself, and an interrupt restores the
            // thread's interrupt status and stops waiting, possibly with surchargeWaiting still
            // set. Taking the lock again is harmless when resolveSurcharge already holds it, since
            // Java monitors are re-entrant.
            synchronized (authLock)
            {
                while (surchargeWaiting) {
                    try {
                        authLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
    }

    protected void waitForPartialApprovalConfirmation()
    {
        // Waits on the same flag as waitForPartialApproval and needs the caller to hold authLock
        // in the same way.
        while (partialWaiting) {
            try {
                authLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean isIdleCloseScheduled() {

        // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists;
        // matching uses the action, package and request code 0. The field check comes first, so
        // nothing is looked up before any scheduling.
        if (idleClosePendingIntent == null) {
            return false;
        }

        Intent intent = new Intent(IDLE_CLOSE_ACTION);
        intent.setPackage(this.context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        return pi != null;
    }

    protected void scheduleIdleAlarm(int delayMillis) {

        if (this.idleCloseReceiver == null){
            throw new IllegalStateException("idleCloseReceiver not initialised - subclass must initialise it before calling setCloseMessageTimer");
        }

        // A previous alarm is cancelled and its receiver unregistered before rescheduling, so
        // repeated calls move the deadline instead of stacking alarms or receivers; an
        // IllegalArgumentException from a receiver that is not registered is ignored.
        if (this.alarmManager != null && this.isIdleCloseScheduled()) {

            this.alarmManager.cancel(this.idleClosePendingIntent);
            try {
                this.context.unregisterReceiver(this.idleCloseReceiver);
            } catch (IllegalArgumentException iae) {

            }
        }

        Intent intent = new Intent(IDLE_CLOSE_ACTION);
        intent.setPackage(this.context.getPackageName());
        // Same action, package and request code as the lookup in isIdleCloseScheduled, so both
        // refer to the same PendingIntent.
        idleClosePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (canScheduleExactAlarms()) {
            // The deadline is measured in elapsed realtime, so wall clock changes do not move it;
            // with delayMillis 60000 the alarm falls due one minute after this call and wakes the
            // device if it is asleep.
            this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMillis, idleClosePendingIntent);
        } else {
            // Fallback when exact alarms are not permitted.
            Timber.w("SCHEDULE_EXACT_ALARM not granted — idle close timer may be deferred by Doze");
            // An inexact alarm, which the system may deliver later than the deadline.
            this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delayMillis, this.idleClosePendingIntent);
        }

        // From API 31 the overload with flags registers the receiver as not exported, so
        // broadcasts from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= 31) {
            this.context.registerReceiver(this.idleCloseReceiver, new IntentFilter(IDLE_CLOSE_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(this.idleCloseReceiver, new IntentFilter(IDLE_CLOSE_ACTION));
        }
    }

    @VisibleForTesting
    protected boolean canScheduleExactAlarms() {
        // Below Android S exact alarms need no permission, so the answer is true; from S on, the
        // AlarmManager decides, and alarmManager must then be non-null.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || this.alarmManager.canScheduleExactAlarms();
    }

    protected boolean isIdleMessageScheduled() {

        // Same lookup as isIdleCloseScheduled, for the idle message action.
        if (idleMessagePendingIntent != null) {
            Intent intent = new Intent(IDLE_MESSAGE_ACTION);
            intent.setPackage(this.context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            return pi != null;
        }

        return false;
    }


    protected CardHash getCardHash() {

        // The auth response's hash is preferred, and the completion response is used only without
        // one; each call creates a new CardHash with platform scope and source.
        if(this.authResponse != null && this.authResponse.getCardHash() != null) {

            return new CardHash(this.authResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);

        }else if(this.requestResponse != null && this.requestResponse.getCardHash() != null){

            return new CardHash(this.requestResponse.getCardHash(), CardHash.Scope.Platform, CardHash.Source.Platform);
        }

        return null;
    }

    protected String getCardSchemeReference() {

        // The auth response is used whenever it exists, even if its reference is null, with no
        // fallback to the completion response.
        if(authResponse != null){

            return authResponse.getCardSchemeId();
        }else if(requestResponse != null){

            return requestResponse.getCardSchemeId();
        }

        return null;
    }

    protected boolean isAmountConfirmationRequired() {
        // For a sale with on-device tipping enabled, confirmation is forced on the card
        // interfaces.
        return isAmountConfirmationRequired(ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled() && transactionType == TransactionTypeEnum.SALE);
    }

    protected boolean isAmountConfirmationRequired(boolean tippingAmountConfirmationEnabled){
        // An amount already confirmed, account verification and delayed processing never need
        // confirmation.
        if (checkList.amountConfirmed || transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION || checkList.delayOnlineProcessing) {
            return false;
        }

        InputCapability rules;
        if (transactionType == TransactionTypeEnum.SALE) {
            rules = properties.getSaleAmountConfirmationRules();
        } else if (transactionType == TransactionTypeEnum.REFUND) {
            rules = properties.getRefundAmountConfirmationRules();
        } else {
            throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction type");
        }

        // inputCapability holds one bit per card interface: 1 contact EMV, 2 contact magstripe, 4
        // contactless EMV, 8 contactless magstripe. A mask of 5 requires confirmation for both EMV
        // interfaces only, unless tipping forces it; an Unknown interface throws
        // IllegalStateException.
        switch (interfaceType) {
            case ContactEMV:
                return (rules.inputCapability & InputCapability.EMV) == InputCapability.EMV || tippingAmountConfirmationEnabled;
            case ContactMag:
                return (rules.inputCapability & InputCapability.MAGSTRIPE) == InputCapability.MAGSTRIPE || tippingAmountConfirmationEnabled;
            case ContactlessEMV:
                return (rules.inputCapability & InputCapability.CONTACTLESS_EMV) == InputCapability.CONTACTLESS_EMV || tippingAmountConfirmationEnabled;
            case ContactlessMag:
                return (rules.inputCapability & InputCapability.CONTACTLESS_MAG) == InputCapability.CONTACTLESS_MAG || tippingAmountConfirmationEnabled;
            case PanKeyEntry:
                return (rules.inputCapability & InputCapability.PAN_KEY_ENTRY) == InputCapability.PAN_KEY_ENTRY;
            default:
                throw new IllegalStateException("AmountConfirmationRequired - Unknown transaction interface");
        }
    }



    protected boolean isTippingAllowed() {
        // A TIP_AMOUNT supplied to startTransaction turns on-device tipping off.
        return ChipDnaMobileLocalProperties.INSTANCE.getOnDeviceTippingEnabled() &&
                transactionType == TransactionTypeEnum.SALE && !checkList.tipAmountProvided;
    }

    protected String getMaskedPan() {
        // Sources in order: a stored masked PAN, then a PAN derived from the masked track2 in
        // accountNumber, then the auth response's masked PAN.
        if (maskedPan != null) {
            return TransactionUtils.getMaskedPAN(maskedPan, 6);
        } else if (accountNumber != null) {
            return TransactionUtils.getMaskedPanFromTrack2(accountNumber, 6);
        } else if (authResponse != null) {
            return authResponse.getMaskedPan();
        }

        return null;
    }

    protected boolean useResponseMaskedPan() {
        // Subclasses return true to make buildTransactionDetails record the auth response's masked
        // PAN.
        return false;
    }

    protected String getPinBlock() {

        String pinBlock = null;

        // Reads the PIN block from the auth response; with no response the result is null.
        if(authResponse != null){

            pinBlock = authResponse.getPinBlock();
        }

        return pinBlock;
    }

    protected CardSchemeIdEnum getCardSchemeIdEnum() {

        if (authResponse != null && authResponse.getCardSchemeId() != null
                && ChipDnaMobileUtils.isNumeric(authResponse.cardSchemeReference)) {

            return CardSchemeIdEnum.fromInt(Integer.parseInt(authResponse.getCardSchemeId()));
        }

        if (requestResponse != null && requestResponse.getCardSchemeId() != null
                && ChipDnaMobileUtils.isNumeric(requestResponse.cardSchemeReference)) {

            return CardSchemeIdEnum.fromInt(Integer.parseInt(requestResponse.cardSchemeReference));
        }

        // When neither response gives a numeric scheme value, the scheme comes from the masked PAN
        // with each 'c' replaced by '0'; no PAN or no match gives OTHER.
        String pan = getMaskedPan();
        CardSchemeIdEnum cardSchemeID = CardSchemeIdEnum.OTHER;

        if (pan != null) {

            CardSchemeID schemeIdentifier = CardSchemeID.fromPan(pan.replace("c", "0"));

            if (schemeIdentifier != null) {

                cardSchemeID = CardSchemeIdEnum.fromInt(schemeIdentifier.getCardSchemeID());

            }
        }

        return cardSchemeID;
    }

    protected String getCardSchemeName() {
        return getCardSchemeIdEnum().toString();
    }

    protected String getAuthCode() {
        String authCode;

        // The response's auth code wins; the authCode field is used when there is no response or
        // it carries no code.
        if(authResponse != null && authResponse.getAuthCode() != null){

            authCode = authResponse.getAuthCode();
        }else {

            authCode = this.authCode;
        }

        return authCode;
    }

    protected String getAuthorisedAmount() {

        if(authResponse != null){

            return  authResponse.getAmountApproved();
        }

        return null;
    }

    protected ICCTag normaliseTag(ICCTag tag) {

        // Null tags or IDs pass through unchanged. Otherwise a new tag is returned with upper-case
        // hex: "0x9f02" becomes "0x9F02", keeping the lowercase prefix, and "9f02" becomes "9F02".
        // The original tag is not modified, so cardTags keep their case.
        if (tag == null || tag.getID() == null) {

            // then just return the tag without normalising it.
            return tag;
        }

        String tagId = tag.getID();

        if (tagId.contains("0x")) {

            // Every "0x" in the ID is removed before one prefix is put back in front.
            tagId = tagId.replace("0x", "");
            tagId = String.format("0x%s", tagId.toUpperCase(Locale.US));

        } else {

            tagId = tagId.toUpperCase(Locale.US);
        }

        String tagData = tag.getValue();

        if (tagData != null) {
            tagData = tagData.toUpperCase(Locale.US);
        }

        return new ICCTag(tagId, tagData);
    }

    protected boolean isDeferredAuthAllowed() {
        // Surcharging requires an online authorisation
        if (checkList.surchargeRequested){
            // Any surcharge request rules out deferral before the card scheme is examined.
            Timber.i("Surcharge requires an online authorisation; not deferring for offline approval");
            return false;
        }

        // The scheme comes from the RID in the card tags, with the masked PAN as fallback; no
        // scheme or an Unknown interface rules deferral out.
        CardSchemeID cardSchemeID = CardSchemeID.fromRid(TransactionUtils.getRid(cardTags));
        cardSchemeID = cardSchemeID != null ? cardSchemeID : CardSchemeID.fromPan(maskedPan);
        if (cardSchemeID == null || interfaceType == InterfaceType.Unknown) {
            return false;
        }

        String cardInterfaceName = interfaceType.name();
        // The terminal configuration decides per scheme and interface name, for example
        // ContactEMV.
        boolean isDASupportedForCardScheme = properties.getTerminalConfiguration().isDeferredAuthSupported(cardSchemeID, cardInterfaceName);

        Timber.d("isDASupportedForCardScheme = %s", isDASupportedForCardScheme);

        if (!isDASupportedForCardScheme){
            return false;
        }

        // Deferral also needs merchant enablement, an online attempt already made through
        // checkSurchargeAndAuthorise, a sale, and offline processing enabled.
        if (!properties.getDeferredAuthsSupported() || !checkList.onlineAuthAttempted || transactionType != TransactionTypeEnum.SALE || !properties.isOfflineProcessingSupported()){
            return false;
        }

        OnlineResult result = OnlineResult.Empty;
        if (authResponse != null) {
            result = authResponse.getOnlineResultCode();
        }
        // Only a missing server answer (no response, or an Empty result) qualifies, and only with
        // deferral on no response configured. Contact EMV and contactless then need the subclass
        // to judge offline approval possible, and contact magstripe needs the read not to be a
        // fallback.
        if (result == OnlineResult.Empty && properties.isOfflineAuthsSupported()) {
            return (interfaceType == InterfaceType.ContactEMV && isContactOfflineApprovalPossible())
                    || (interfaceType.isContactless() && isContactlessOfflineApprovalPossible())
                    || (interfaceType == InterfaceType.ContactMag && !checkList.fallback);
        }
        return false;
    }

    protected void resetCompletionState() {
        // Used between card reads within one transaction: cardReadPending and onlineAuthAttempted
        // restart, and the current tags and interface become the previous ones before cardTags is
        // emptied. Other checklist flags and the amounts are kept, unlike in
        // resetTransactionState.
        checkList.cardReadPending = true;
        checkList.onlineAuthAttempted = false;

        previousTags = cardTags;
        previousInterfaceType = interfaceType;
        cardTags = new ArrayList<>();
    }

    protected void resetTransactionState() {
        // Called by startTransaction, startCardRead and notifyResultListeners. The checklist and
        // error set are replaced with new objects, so references held elsewhere to the old ones
        // stop tracking the transaction. Properties, the request sender, surcharge config, billing
        // and level 2 data, wrongPinCount and the waiting flags are not cleared here.
        authResponse = null;
        requestResponse = null;
        interfaceType = InterfaceType.Unknown;
        checkList = new TransactionCheckList();
        transactionType = null;
        transactionState = TransactionStateEnum.UnCommitted;
        transactionResult = null;
        errorSet = new HashSet<>();
        amount = null;
        tipAmount = 0;
        amountType = null;
        transactionDate = new Date();
        userReference = null;
        accountNumber = null;
        maskedPan = null;
        previousTags = new ArrayList<>();
        previousInterfaceType = InterfaceType.Unknown;
        authCode = null;
        cardSchemeId = null;
        trackData = null;
        pinKeyEntryValue = null;
        cardTags = new ArrayList<>();
        customerVaultId = null;
        customerVaultCommand = null;
        merchantDefinedFields = new HashMap<>();
        pinVerifiedFlag = false;
        lastTrack2 = null;
        expiryDate = null;
        expiryYear = null;
        operatorPin = null;
        dukptKsn = null;
        pinBlock = null;
        pinKsn = null;
        contactlessScaRequired = ContactlessSCARequired.ContactlessSCARequiredUnknown;
        offlineQueueEntry = null;
        completionDetails = null;
        signature = null;
        processType = ProcessType.Unknown;
        encodedRequest = null;
        credentialOnFile = null;
        onDeviceTippingPrompt = null;
        dynamicTippingHeader = null;
        dynamicTippingAmounts = null;
        dynamicTippingPercentages = null;
        featureTokens = null;
        transactionExtras = new TransactionExtras();
        authReference = null;
        initiatorReference = null;
        schemeReference = null;
        panKeyEntry = false;
        cardTagOverride = null;
        transactionLinks = null;
        transactionRetried = false;

        // A failure clearing the pending transaction on the properties is ignored; properties must
        // already be set, because it is dereferenced here.
        try {
            properties.setLastCompletedTransactionDetails((TransactionDetails) null);
        } catch (ChipDnaMobileException e) {
        }
    }

    protected ProcessState getProcessState() {
        return this.processState;
    }

    protected RequestResponse completeTransaction(CompletionDetails completionDetails) {

        Timber.i("Completing transaction [reference=%s, type=%s, auto-confirm=%s]",
                userReference, completionDetails.getType().toString(), Boolean.toString(this.checkList.autoConfirm));

        // A declined auth, or a failed verification without a valid approval, ends here: a blank
        // response is returned but not stored in requestResponse, the approval is marked invalid,
        // and notifyCompletion is not called. Because && binds tighter than ||, the test reads
        // declined OR (verificationFailed AND NOT approvalValid).
        if (authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.Declined
                || checkList.verificationFailed && !checkList.approvalValid) {
            Timber.i("Transaction was declined [reference=%s]", userReference);
            checkList.approvalValid = false;
            return new RequestResponse();
        }

        // Empty means no server answer yet; it stays Empty when no request is sent, and that later
        // selects offline storage.
        requestResponse = new RequestResponse();
        requestResponse.setOnlineResultCode(OnlineResult.Empty);

        // The completion is sent now only for transactions other than account verification that
        // delay online processing, confirm automatically, void, or end a declined voice referral.
        // Otherwise nothing is sent and the else branch marks the completion Approved locally.
        if (transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && (checkList.delayOnlineProcessing || checkList.autoConfirm ||
                completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Void || (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral && !checkList.voiceReferralApproved))) {

            String request = null;
            try {
                if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Conf) {
                    // Confirmation uses the amount plus tip and any positive surcharge; for a
                    // partial approval, adjustForPartialApproval recalculates amount and tip from
                    // the authorised amount and the surcharge is dropped.
                    String completeAmount = amount;
                    long completeTipAmount = tipAmount;
                    String completeSurchargeAmount = (checkList.surchargeAmount > 0) ? String.valueOf(checkList.surchargeAmount) : null;
                    if (authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.PartialApproval) {
                        TransactionUtils.Amounts partialApprovalData =
                                TransactionUtils.adjustAmountsForPartialApproval(new TransactionUtils.Amounts(Long.parseLong(amount), tipAmount, Long.parseLong(authResponse.getAmountApproved())));
                        completeAmount = String.valueOf(partialApprovalData.getAmount());
                        completeTipAmount = partialApprovalData.getGratuity();
                        completeSurchargeAmount = null;
                    }
                    request = requestSender.generateConfRequestXML(getReference(), getCardReference(),
                            TransactionUtils.getTotalAmountMinor(completeAmount, completeTipAmount),
                            TransactionUtils.getAmountMinor(completeTipAmount), completionDetails.getIccTags(), completionDetails.getExtendedProperties(),
                            completionDetails.getEncryptedTrack2(), false, this.transactionType);
                } else if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {
                    VoiceReferralResult result = (checkList.voiceReferralApproved) ? VoiceReferralResult.Approved
                            : VoiceReferralResult.Declined;
                    request = requestSender.generateVoiceNotificationRequestXML(authResponse, result, completionDetails.getExtendedProperties());
                } else if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Void) {
                    request = requestSender.generateVoidRequestXML(authResponse.getCardEaseReference(),
                            authResponse.getCardReference(),
                            completionDetails.getIccTags(), completionDetails.getExtendedProperties(), completionDetails.getEncryptedTrack2());
                } else if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.DelayOnline) {
                    // Delayed processing does not contact the server: the full auth request is
                    // encoded and kept for ENCODED_REQUEST, and request stays null, so nothing is
                    // queued offline.
                    encodedRequest = requestSender.getAuthorisationPayload(buildAuthRequest());
                    request = null;
                } else {

                    // The remaining types build an offline-style request: an Offline refund uses
                    // the Refund type, DeferredAuth its own type, and everything else Offline.
                    RequestType requestType = RequestType.Offline;
                    if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Offline && transactionType == TransactionTypeEnum.REFUND) {
                        requestType = RequestType.Refund;
                    } else if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth) {
                        requestType = RequestType.DeferredAuth;
                    }
                    TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().build(properties, completionDetails.getTerminalProperties());

                    request = requestSender.generateOfflineRequestXML(requestType, TransactionUtils.getTotalAmountMinor(amount, tipAmount),
                            amountType, TransactionUtils.getAmountMinor(tipAmount), userReference, completionDetails.getEncryptedTrack2(),
                            getAuthCode(), interfaceType, completionDetails.getIccTags(),
                            completionDetails.getExtendedProperties(), checkList.fallback, true, purchaseLevel2Data,
                            properties.getCurrency(), transactionDate, null, terminalCapabilities,
                            credentialOnFile, merchantDefinedFields);

                }

                // Sending rules: delayed processing sends nothing; anything other than a refund,
                // and any void, is sent; a refund completion other than Offline is marked Approved
                // without sending; an Offline refund is not sent and stays Empty, so it is queued
                // offline below.
                if (checkList.delayOnlineProcessing) {
                    requestResponse = new RequestResponse();
                } else if (transactionType != TransactionTypeEnum.REFUND || completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Void) {
                    Timber.i("Performing completion request [reference=%s]", userReference);
                    requestResponse = requestSender.performRequest(request);
                    Timber.i("Completion request performed [reference=%s, result=%s]",
                            userReference, requestResponse.getOnlineResultCode().toString());
                } else if (transactionType == TransactionTypeEnum.REFUND && completionDetails.getType() != TransactionRegisterEntry.CompletionDetailsType.Offline){
                        requestResponse.setOnlineResultCode(OnlineResult.Approved);
                }
            } catch (CardEaseXMLRequestException cxre) {
                // A failure while building or sending the request declines the completion and
                // records an error code; IOException and CertificateException both map to
                // RequestEncryptionFailed.
                Timber.w(cxre, "Failed to generate request XML [reference=%s]", userReference);
                requestResponse.setOnlineResultCode(OnlineResult.Declined);
                errorSet.add(TransactionErrorCode.ServerRequestError);
            } catch (CertificateException ce) {
                Timber.w(ce, "Certificate exception when generating request [reference=%s]", userReference);
                requestResponse.setOnlineResultCode(OnlineResult.Declined);
                errorSet.add(TransactionErrorCode.RequestEncryptionFailed);
            } catch (UnsupportedEncodingException uee) {
                Timber.w(uee, "Encoding error when generating request [reference=%s]", userReference);
                requestResponse.setOnlineResultCode(OnlineResult.Declined);
                errorSet.add(TransactionErrorCode.RequestEncodingFailed);
            } catch (IOException ioe) {
                Timber.w(ioe, "IO error when generating request [reference=%s]", userReference);
                requestResponse.setOnlineResultCode(OnlineResult.Declined);
                errorSet.add(TransactionErrorCode.RequestEncryptionFailed);
            }

            // Did the completion request work?
            if (requestResponse.getOnlineResultCode() == OnlineResult.Empty
                    && (properties.isOfflineProcessingSupported() || transactionType == TransactionTypeEnum.REFUND) && request != null
                    && request.length() > 0 && (!(completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Void
                    && checkList.autoConfirm))) {

                // Reached only when no answer came back, offline processing is enabled or this is
                // a refund, a non-empty request exists, and it is not a void under auto-confirm;
                // such a void is instead reported as failed by notifyCompletion.
                Timber.i("Attempting to save completion request offline [reference=%s]",
                        userReference);

                try {

                    // If offline queue is full then fail.
                    if (completionDetails.getType() != TransactionRegisterEntry.CompletionDetailsType.Void
                            && !OfflineUtils.isStorageAvailableForAmount(TransactionUtils.getTotalAmountMinor(amount, tipAmount))) {

                        // Voids skip the capacity check; other requests are declined with
                        // ServerCommunicationError when the offline queue cannot take the total
                        // amount, and the method returns early after updating the state.
                        this.requestResponse.setOnlineResultCode(OnlineResult.Declined);
                        this.errorSet.add(TransactionErrorCode.ServerCommunicationError);
                        notifyCompletion(completionDetails);
                        Timber.i("Failed to save completion request offline [reference=%s, reason=%s]",
                                userReference, "Offline queue full");
                        return this.requestResponse;
                    }
                }
                catch (ChipDnaMobileException cdme) {

                    Timber.w(cdme, "Failed to save completion request offline [reference=%s, error=%s]",
                            userReference, cdme.getChipDnaMobileErrorCode().getErrorString());

                    // An error from the capacity check is handled like a full queue.
                    this.requestResponse.setOnlineResultCode(OnlineResult.Declined);
                    this.errorSet.add(TransactionErrorCode.ServerCommunicationError);
                    notifyCompletion(completionDetails);
                    return this.requestResponse;
                }

                OfflineQueueEntry offlineQueueEntry = new OfflineQueueEntry();
                offlineQueueEntry.setUserRef(userReference);
                offlineQueueEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
                offlineQueueEntry.setRequestXml(request);
                // Saved as Paused; notifyTransactionResult switches it to Pending when the
                // register entry is written.
                offlineQueueEntry.setState(OfflineQueueEntry.OfflineRequestState.Paused);

                // Maps the completion type to a queue entry type; Offline splits into Refund or
                // Offline by transaction type.
                switch (completionDetails.getType()) {

                    case Conf:
                        offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.Conf);
                        break;

                    case Offline:

                        if (transactionType == TransactionTypeEnum.REFUND) {

                            offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.Refund);
                        } else {

                            offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.Offline);
                        }
                        break;

                    case DeferredAuth:
                        offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.DeferredAuth);
                        break;

                    case Void:
                        offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.Void);
                        break;

                    case VoiceReferral:
                        offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.VoiceReferral);
                        break;

                    default:
                            offlineQueueEntry.setType(OfflineRequest.OfflineRequestType.Unknown);
                }

                // Queued requests carry the terminal ID and the merchant ID of the first merchant
                // account.
                offlineQueueEntry.setTerminalId(properties.getCardEaseTerminalId());
                offlineQueueEntry.setMerchantId(properties.getMerchantId());

                try {

                    this.offlineQueueEntry = transactionRegister.addOfflineQueueEntry(offlineQueueEntry);
                    // storedOffline lets notifyCompletion treat the completion as done although
                    // the server never answered.
                    checkList.storedOffline = true;
                    Timber.i("Stored completion request offline [reference=%s]", userReference);

                } catch (ChipDnaMobileException cdme) {

                    Timber.w(cdme, "Failed to store completion request offline [reference=%s, error=%s]",
                            userReference, cdme.getChipDnaMobileErrorCode().getErrorString());

                    this.errorSet.add(cdme.getChipDnaMobileErrorCode());
                    checkList.storedOffline = false;
                }
            }

            // Errors reported inside the server response are merged into the transaction's error
            // set.
            if (requestResponse.getErrorCodes() != null && !requestResponse.getErrorCodes().isEmpty()) {
                errorSet.addAll(requestResponse.getErrorCodes());
            }

        } else {
            // Manual confirmation or account verification: nothing is sent now and the completion
            // counts as approved.
            requestResponse.setOnlineResultCode(OnlineResult.Approved);
        }

        // State and result are updated on every path that reaches this point.
        notifyCompletion(completionDetails);

        // Keep the completion details of an uncommitted transaction.
        if (checkList.approvalValid && (transactionState == TransactionStateEnum.UnCommitted || transactionState == TransactionStateEnum.UnCommittedVoid)
                && transactionType != TransactionTypeEnum.ACCOUNT_VERIFICATION && !checkList.delayOnlineProcessing) {

            // Kept only for a valid, still uncommitted approval, so notifyTransactionResult can
            // attach it to the register entry.
            this.completionDetails = completionDetails;
        }

        Timber.i("Complete transaction complete [reference=%s, result=%s, state=%s, errors=%s]",
                userReference, requestResponse.getOnlineResultCode().toString(), transactionState.toString(),
                ChipDnaMobileUtils.getErrorsString(new ArrayList<AbstractChipDnaMobileErrorCode>(errorSet)));

        return this.requestResponse;
    }

    /** Whether the host approved the transaction, in full or in part. */
    protected boolean isHostApproved() {
        return authResponse != null && (authResponse.getOnlineResultCode() == OnlineResult.Approved
                || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval);
    }

    /**
     * For a reader that gives the card's decision (ID TECH, Bluepad50): an approval is confirmed,
     * offline when checkList.offline is set, and a decline after a host approval voids it.
     */
    protected void completeCardDecision(boolean approved) {
        CompletionDetails details = null;
        if (approved) {
            details = buildCompletion(checkList.offline ? OnlineDataType.Offline : OnlineDataType.Conf,
                    checkList.offline ? TransactionRegisterEntry.CompletionDetailsType.Offline : TransactionRegisterEntry.CompletionDetailsType.Conf);
            transactionResult = authResponse != null && authResponse.getOnlineResultCode() == OnlineResult.PartialApproval
                    ? TransactionResultEnum.PartialApproval : TransactionResultEnum.Approved;
            checkList.approvalValid = true;
        } else {
            transactionResult = TransactionResultEnum.Declined;
            if (isHostApproved()) {
                details = buildCompletion(OnlineDataType.Void, TransactionRegisterEntry.CompletionDetailsType.Void);
            }
        }
        if (details != null) {
            completionDetails = details;
            completeTransaction(details);
            notifyCompletion(details);
        }
    }

    /** Saves the details of the transaction just ended and sends its result to the app. */
    protected void notifyCardResult() {
        TransactionDetails transactionDetails = buildTransactionDetails(null);
        try {
            properties.setLastCompletedTransactionDetails(transactionDetails);
        } catch (ChipDnaMobileException ignored) {
        }
        StandaloneTransactionResult result = new StandaloneTransactionResult(transactionResult,
                transactionState,
                getAuthCode(),
                transactionType,
                getReference(),
                getMaskedPan(),
                authResponse != null ? authResponse.getPAR() : null,
                TransactionUtils.getTotalAmountMinor(amount, tipAmount),
                getAuthorisedAmount(),
                TransactionUtils.getDateTime((RequestResponse) authResponse, transactionDate),
                TransactionUtils.getDateTimeUTC((RequestResponse) authResponse),
                ReceiptData.getReceiptData(transactionDetails),
                getCardHash(),
                getCardReference(),
                properties.getCurrency(),
                expiryDate);
        result.setCardSchemeId(getCardSchemeIdEnum());
        result.setAcquirerResponseCode(authResponse != null ? authResponse.getAcquirerResponseCode() : null);
        result.setUserReference(userReference);
        notifyTransactionResult(result, transactionDetails, errorSet);
    }

    private CompletionDetails buildCompletion(OnlineDataType dataType, TransactionRegisterEntry.CompletionDetailsType type) {
        CompletionDetails details = new CompletionDetails();
        OnlineData data = buildOnlineData(dataType);
        details.setType(type);
        details.setTerminalProperties(terminalProperties);
        details.setMaskedPan(maskedPan);
        details.setIccTags(data.getIccTags());
        details.setEncryptedTrack2(trackData);
        if (!data.getExtendedProperties().isEmpty()) {
            details.setExtendedProperties(data.getExtendedProperties());
        }
        return details;
    }

    /**
     * Updates the transaction state and result after a completion request.
     */
    void notifyCompletion(CompletionDetails completionDetails){

        // Account verification always stays UnCommitted, whatever the response.
        if (transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION){

            transactionState = TransactionStateEnum.UnCommitted;
        }
        else if(completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.DelayOnline){

            // A delayed completion succeeds when it was not declined and the auth request was
            // encoded, giving DelayedAuth and Approved; otherwise the approval is invalidated and
            // the result set to Declined.
            if (requestResponse.getOnlineResultCode() != OnlineResult.Declined && encodedRequest != null){

                transactionState = TransactionStateEnum.DelayedAuth;
                transactionResult = TransactionResultEnum.Approved;
            }
            else {
                checkList.approvalValid = false;
                transactionState = TransactionStateEnum.UnCommitted;
                transactionResult = TransactionResultEnum.Declined;
            }
        }
        else if(completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Void){

            // For a void, an Approved answer, or no answer with the request stored offline (which
            // clears the errors), gives Void; any other outcome leaves UnCommittedVoid and, under
            // auto-confirm, adds VoidRequestFailed.
            if(requestResponse.getOnlineResultCode() == OnlineResult.Approved){

                transactionState = TransactionStateEnum.Void;
            }
            else if (requestResponse.getOnlineResultCode() == OnlineResult.Empty && checkList.storedOffline) {

                transactionState = TransactionStateEnum.Void;
                errorSet.clear();
            }
            else {

                if (checkList.autoConfirm) {
                    errorSet.add(TransactionErrorCode.VoidRequestFailed);
                }

                transactionState = TransactionStateEnum.UnCommittedVoid;
            }
        }
        else if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.VoiceReferral) {

            // A voice referral commits only under auto-confirm with an approved referral that was
            // either answered Approved or stored offline; the completion response's reference,
            // when present, then replaces the auth response's.
            if ((checkList.autoConfirm && ((checkList.storedOffline && checkList.voiceReferralApproved) ||
                    (checkList.voiceReferralApproved && requestResponse.getOnlineResultCode() == OnlineResult.Approved)))) {

                errorSet.clear();
                transactionState = TransactionStateEnum.Committed;

                if(requestResponse.getCardEaseReference() != null && requestResponse.getCardEaseReference().length() > 0){

                    authResponse.setCardEaseReference(requestResponse.getCardEaseReference());
                }
            }
            else {

                if (checkList.autoConfirm) {
                    checkList.approvalValid = false;
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        }
        else if(completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Conf) {
            // A confirmation commits under auto-confirm when answered Approved or stored offline;
            // otherwise it stays UnCommitted, with ConfirmRequestFailed added under auto-confirm.
            if (checkList.autoConfirm && (requestResponse.getOnlineResultCode() == OnlineResult.Approved || checkList.storedOffline)) {

                errorSet.clear();
                transactionState = TransactionStateEnum.Committed;
            }
            else {

                if(checkList.autoConfirm) {
                    errorSet.add(TransactionErrorCode.ConfirmRequestFailed);
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        }
        else if (completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.Offline ||
                completionDetails.getType() == TransactionRegisterEntry.CompletionDetailsType.DeferredAuth)
        {

            // Offline and deferred completions commit on the same terms; on failure, auto-confirm
            // invalidates the approval, while without auto-confirm the errors are cleared and the
            // transaction stays UnCommitted.
            if (checkList.autoConfirm && (requestResponse.getOnlineResultCode() == OnlineResult.Approved || checkList.storedOffline)) {
                errorSet.clear();
                transactionState = TransactionStateEnum.Committed;
            }
            else {

                if(checkList.autoConfirm) {
                    checkList.approvalValid = false;
                } else {
                    errorSet.clear();
                }
                transactionState = TransactionStateEnum.UnCommitted;
            }
        }
    }

    protected void resolveProcessType(){

        // Only a magstripe read without PIN is considered. A signature is required for sales or
        // refunds when the matching property asks for it, and for account verification when
        // isCvmExempt holds for the interface; this method never clears signatureRequired.
        if (this.interfaceType == InterfaceType.ContactMag && !this.checkList.pinEntered) {

            if (transactionType == TransactionTypeEnum.SALE && this.properties.isSignatureCheckRequired() ||
                    transactionType == TransactionTypeEnum.REFUND && this.properties.isMagRefundSignatureRequired() ||
                    transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && this.isCvmExempt()) {
                this.checkList.signatureRequired = true;
            }
        }
    }

    protected void applyTagRules(Hashtable<String, ArrayList<Integer>> tagValues) {

        // Keys here are bare lowercase IDs without the 0x prefix. The first byte of the 9F34 value
        // is masked to its low six bits and compared with three codes, and a match requires a
        // signature.
        if (tagValues.containsKey("9f34")) {

            int cvmCode = tagValues.get("9f34").get(0) & 0x3f;

            if (cvmCode == 0x1e || cvmCode == 0x5 || cvmCode == 0x03) {
                this.checkList.signatureRequired = true;
            }
        }

        // Refund settings then override the tag's decision: a required-signature setting for the
        // interface wins, otherwise the suppression setting clears it, and with neither set the
        // tag's decision stands.
        if (this.transactionType == TransactionTypeEnum.REFUND) {

            if (this.interfaceType.isContactless()) {

                if (this.properties.isContactlessRefundSignatureRequired()) {

                    this.checkList.signatureRequired = true;
                }
                else if (this.properties.isRefundSignatureSuppressed()) {
                    this.checkList.signatureRequired = false;
                }
            }
            else {

                if (this.properties.isContactRefundSignatureRequired()) {

                    this.checkList.signatureRequired = true;
                }
                else if (this.properties.isRefundSignatureSuppressed()) {
                    this.checkList.signatureRequired = false;
                }
            }
        }
        else if (this.transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION){

            // For account verification, exempt interfaces always require a signature, and others
            // keep the tag's decision only when CVM is allowed for verification.
            checkList.signatureRequired = isCvmExempt() || properties.isAccountVerificationCvmAllowed() && checkList.signatureRequired;
        }
    }

    private boolean isCvmExempt(){

        // Same bit layout as the amount confirmation mask, read from the account verification
        // rules; PAN key entry and Unknown are never exempt.
        switch (interfaceType){

            case ContactEMV:
                return (properties.getAccountVerificationRules().inputCapability & InputCapability.EMV) == InputCapability.EMV;
            case ContactMag:
                return (properties.getAccountVerificationRules().inputCapability & InputCapability.MAGSTRIPE) == InputCapability.MAGSTRIPE;
            case ContactlessEMV:
                return (properties.getAccountVerificationRules().inputCapability & InputCapability.CONTACTLESS_EMV) == InputCapability.CONTACTLESS_EMV;
            case ContactlessMag:
                return (properties.getAccountVerificationRules().inputCapability & InputCapability.CONTACTLESS_MAG) == InputCapability.CONTACTLESS_MAG;
            default:
                return false;
        }
    }

    protected boolean isSignatureSuppressed(){
        // Sales are never suppressed; refunds follow the suppression setting, and account
        // verification is suppressed when CVM is not allowed.
        return (transactionType == TransactionTypeEnum.REFUND && properties.isRefundSignatureSuppressed() ||
                transactionType == TransactionTypeEnum.ACCOUNT_VERIFICATION && !properties.isAccountVerificationCvmAllowed());
    }

    protected String getReference() {

        String txnId = null;

        // The auth response, when present, is used even if its reference is null; the completion
        // response is checked only when there is no auth response.
        if (authResponse != null){

            txnId = authResponse.getCardEaseReference();
        }
        else if (requestResponse != null){

            txnId = requestResponse.getCardEaseReference();
        }

        return txnId;
    }

    protected String getCardReference(){

        String token = null;
        // Same precedence as getReference: the auth response first, then the completion response.
        if (authResponse != null){
            token = authResponse.getCardReference();
        }
        else if (requestResponse != null){

            token = requestResponse.getCardReference();
        }

        return token;
    }

    // If the online authorization happens return the vault id.
    protected String getCustomerVaultId(){

        // Returns the first gw-customer-vault-id property, or null with no auth response, no
        // properties or no match.
        String id = null;

        if(authResponse == null){

            id = null;
        }
        else {

            if (authResponse.getExtendedProperties() == null || authResponse.getExtendedProperties().isEmpty()) {

                id = null;
            }
            else {

                for (ExtendedProperty ep : authResponse.getExtendedProperties()) {

                    if (ep.getName().equals("gw-customer-vault-id")) {

                        id = ep.getValue();
                        break;
                    }
                }
            }
        }

        return id;
    }

    boolean isMasterCardContactless() {
        // Contact EMV qualifies as well as contactless, despite the name. True means the scheme
        // check passed and no 0x9F53 tag is present, which is when addMandatoryTags tries to add
        // 9F53 from terminal configuration.
        CardSchemeID cardScheme = TransactionUtils.getCardSchemeFromTagData(this.cardTags, (String) null);
        if (cardScheme != CardSchemeID.MasterCard && cardScheme != CardSchemeID.Maestro) {
            return false;
        }

        if (!this.interfaceType.isContactless() && this.interfaceType != InterfaceType.ContactEMV) {
            return false;
        }

        for (ICCTag tag : this.cardTags) {
            if (tag.getID().equalsIgnoreCase("0x9f53")) {
                return false;
            }
        }
        return true;
    }

    void checkSurchargeAndAuthorise() {

        // With delayed processing, no request is sent now: an empty AuthResponse is stored and
        // onlineAuthAttempted stays false.
        if (checkList.delayOnlineProcessing) {
            Timber.i("Delaying online processing");
            this.authResponse = new AuthResponse();
        } else {
            // Resolve surcharge before going online.
            if (this.checkList.surchargeRequested && this.surchargeConfig != null) {
                // The surcharge is resolved only when requested and a surcharge configuration is
                // set; resolveSurcharge blocks until the operator answers.
                this.resolveSurcharge();
            }
            // Skip online authorisation when surcharge was declined via operator PIN failure.
            if (this.checkList.surchargeDeclined){
                Timber.i("Surcharge declined after operator PIN retries exhausted; skipping online authorisation, completing declined");
                // An operator PIN failure during surcharge confirmation yields a locally built
                // Declined response and no server call.
                this.authResponse = new AuthResponse();
                this.authResponse.setOnlineResultCode(OnlineResult.Declined);
                return;
            }
            notifyTransactionUpdate(TransactionUpdate.OnlineAuthorisation);
            // onlineAuthAttempted is set after the call returns, whatever the result;
            // isDeferredAuthAllowed requires it.
            this.authResponse = this.requestSender.performAuth(this.buildAuthRequest());
            this.checkList.onlineAuthAttempted = true;
        }
    }

    void resolveSurcharge() {
        // A cancelled transaction gets no surcharge prompt.
        if (checkList.cancelled) {
            return;
        }

        SurchargeConfig.SurchargeEligibility eligibility;
        // A transaction address takes precedence over the merchant address; its two lines are
        // joined into one before evaluation.
        if (checkList.surchargeAddressLine1 != null && !checkList.surchargeAddressLine1.isEmpty()) {
            // Merchant provided a separate transaction address — use it
            String fullAddress = SurchargeConfig.joinAddressLines(checkList.surchargeAddressLine1, checkList.surchargeAddressLine2);
            eligibility = new SurchargeConfig.SurchargeEligibility(fullAddress, checkList.surchargeCity, checkList.surchargeState, checkList.surchargeZip, checkList.surchargeCountry);
        } else {
            eligibility = this.surchargeConfig.getMerchantAddress();
        }
        // The BIN comes from the masked PAN; when none can be extracted, the operator is still
        // prompted, but with zero maximums.
        String bin = SurchargeConfig.extractBin(maskedPan);
        Timber.v("Surcharge BIN extraction: maskedPan=%s bin=%s", maskedPan, bin);

        if (bin == null) {
            // Cannot determine BIN — offer no surcharge
            Parameters params = new Parameters();
            params.add("RESPONSE_REQUIRED", "True");
            params.add("SURCHARGE_MAXIMUM_AMOUNT", "0");
            params.add("SURCHARGE_MAXIMUM_PERCENTAGE", "0");
            params.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");
            // authLock is held from setting the flag through the wait, so onSurchargeConfirmed
            // cannot clear the flag and notify before this thread waits, and wait releases the
            // lock for it. Cancellation is rechecked inside the lock.
            synchronized (authLock) {
                if (checkList.cancelled) return;
                this.wrongPinCount = 0;
                this.surchargeWaiting = true;
                notifySurcharge(params);
                waitForSurcharge();
            }
            return;
        }

        int baseAmount;
        try {
            // Parsed as an int here, so a non-numeric value or one outside the int range becomes
            // 0.
            baseAmount = Integer.parseInt(this.amount);
        } catch (NumberFormatException e) {
            baseAmount = 0;
        }

        // The read mode tells the evaluation whether the card was keyed or present.
        String readMode = this.panKeyEntry ? "keyed" : "card_present";
        SurchargeConfig.SurchargeEvaluation evaluation = surchargeConfig.evaluate(
                bin, eligibility, baseAmount, readMode);

        Parameters params = new Parameters();
        params.add("RESPONSE_REQUIRED", "True");
        params.add("OPERATOR_PIN_REQUIRED", properties.isOperatorPinRequired() ? "True" : "False");

        // Maximums are offered only when isSurchargeEligible accepts them for this amount;
        // otherwise zeros are offered, and a server error during evaluation is passed on as
        // ServerCommunicationError.
        if (TransactionUtils.isSurchargeEligible(baseAmount, evaluation.maximumPercentage, evaluation.maximumAmount)) {
            params.add("SURCHARGE_MAXIMUM_AMOUNT", String.valueOf(evaluation.maximumAmount));
            params.add("SURCHARGE_MAXIMUM_PERCENTAGE", evaluation.maximumPercentage);
            params.add("SURCHARGE_CURRENCY", evaluation.currency);
        } else {
            params.add("SURCHARGE_MAXIMUM_AMOUNT", "0");
            params.add("SURCHARGE_MAXIMUM_PERCENTAGE", "0");
            if (evaluation.serverError) {
                params.addError(TransactionErrorCode.ServerCommunicationError.getErrorString());
            }
        }

        // The evaluated maximums are kept even when zeros were offered; onSurchargeConfirmed
        // checks the operator's amount against these, and buildTransactionDetails reports them.
        checkList.surchargeMaximumAmount = evaluation.maximumAmount;
        checkList.surchargeMaximumPercentage = evaluation.maximumPercentage;

        synchronized (authLock) {
            if (checkList.cancelled) return;
            this.wrongPinCount = 0;
            this.surchargeWaiting = true;
            notifySurcharge(params);
            waitForSurcharge();
        }
    }

    /** Builds the online data lists used to send online authorisation requests
     *
     * @param onlineDataType the type of request being created.
     * @return the generated online data.
     */
    protected OnlineData buildOnlineData(OnlineDataType onlineDataType) {

        // Tags go to onlineTags and key and PIN material to onlineProperties; cardTagHashMap
        // records the IDs the card supplied, so stage 2 adds only the mandatory tags that are
        // missing.
        ArrayList<ICCTag> onlineTags = new ArrayList<>();
        ArrayList<ExtendedProperty> onlineProperties = new ArrayList<>();

        HashMap<String, ICCTag> cardTagHashMap = new HashMap<>();

        // stage 1: add card tags to both lists.
        if(cardTags != null && !cardTags.isEmpty()) {

            for (ICCTag cardTag : cardTags){

                // getTagNames maps a subclass-specific lowercase tag ID to one of the
                // DataMapIdentifiers names, and that name decides how the tag is handled.
                if (getTagNames().containsKey(cardTag.getID().toLowerCase(Locale.US)))
                {
                    if(getTagNames().get(cardTag.getID().toLowerCase(Locale.US)).equals("ENCRYPTEDCARDDETAILS")){
                        // The card tag object itself is renamed, so cardTags show
                        // EncryptedCardDetails afterwards too, and buildTransactionDetails leaves
                        // it out of the details.
                        cardTag.setID("EncryptedCardDetails");
                    }
                    else if (getTagNames().get(cardTag.getID().toLowerCase(Locale.US)).equals("dukptksn")){
                        // KSN tags become extended properties, with the key version when known,
                        // and are not sent as tags.
                        if (getKeyVersion() != null){
                            onlineProperties.add(new ExtendedProperty("dukptproduct", getKeyVersion()));
                        }
                        onlineProperties.add(new ExtendedProperty("dukptksn", cardTag.getValue().toUpperCase(Locale.US)));
                        continue;
                    }else if (getTagNames().get(cardTag.getID().toLowerCase(Locale.US)).equals("onlinepin-block") && this.hasOnlinePinKey()){
                        // Handled only when the device has an online PIN key; onlinePinPresent is
                        // then set, and notifyDeferredAuthorization and buildTransactionDetails
                        // read it later.
                        checkList.onlinePinPresent = true;
                        if (getEncryptionScheme() != null){
                            onlineProperties.add(new ExtendedProperty("onlinepin-type", getEncryptionScheme()));
                        }
                        if (getPinKeyVersion() != null){
                            onlineProperties.add(new ExtendedProperty("onlinepin-product", getPinKeyVersion()));
                        }

                        onlineProperties.add(new ExtendedProperty("onlinepin-block", cardTag.getValue().toUpperCase(Locale.US)));
                        continue;
                    }
                    else if (getTagNames().get(cardTag.getID().toLowerCase(Locale.US)).equals("onlinepin-dukptksn")){

                        onlineProperties.add(new ExtendedProperty("onlinepin-dukptksn", cardTag.getValue().toUpperCase(Locale.US)));
                        continue;
                    }
                    else if (getTagNames().get(cardTag.getID().toLowerCase(Locale.US)).equals("icc-masked-track2")){

                        // Masked track2 tags are not sent; their text (the tag holds its bytes as hex)
                        // becomes accountNumber, which feeds getMaskedPan and the auth request.
                        this.accountNumber = TransactionUtils.hexToAscii(cardTag.getValue());
                        continue;
                    }
                    else if (getTagNames().get(cardTag.getID().toLowerCase(Locale.US)).equals("msd-masked-track2")){

                        this.accountNumber = TransactionUtils.hexToAscii(cardTag.getValue());
                        continue;
                    }
                }
                else if (cardTag.getID().equalsIgnoreCase("0x9f5b") && authResponse != null && authResponse.hasIssuerScripts()) {

                    // Tag 9F5B is renamed only when the auth response carried issuer scripts; like
                    // the other renames, this changes the object held in cardTags.
                    cardTag.setID("ISSUERSCRIPTRESULTS");
                }
                else
                {
                    // Skip tags flagged by the device.
                    if (getTagFlags().containsKey(cardTag.getID().toLowerCase(Locale.US)))
                    {
                        // Unmapped tags flagged by the subclass are left out of the online data.
                        continue;
                    }
                }
                // Mapped tags without special handling, renamed tags and ordinary tags reach this
                // point; the map key is the lowercased ID and the list receives a normalised copy.
                cardTagHashMap.put(cardTag.getID().toLowerCase(Locale.getDefault()), cardTag);
                onlineTags.add(normaliseTag(cardTag));
            }


            // stage 2: add the tags that are always required
            if (this.interfaceType != InterfaceType.ContactMag) {

                // Magstripe reads get no mandatory EMV tags and no 9F33, and both steps run only
                // when the card supplied tags.
                onlineTags = this.addMandatoryTags(cardTagHashMap, onlineTags);

                // stage 3: add the terminal capabilities (tag 9F33)
                addDynamicCapabilities(onlineTags, this.properties);
            }
        }


        if (onlineDataType == OnlineDataType.Offline && checkList.forceAccepted){
            // Force-accept is flagged only in offline data, and only when the operator forced
            // acceptance.
            onlineProperties.add(new ExtendedProperty("force-accept", "true"));
        }

        // stage 4: mag stripe and PAN key entry data.

        if ((this.interfaceType == InterfaceType.ContactMag || this.interfaceType == InterfaceType.PanKeyEntry) && onlineDataType != OnlineDataType.VoiceReferral){

            // Magstripe and keyed entry carry their KSN and PIN data in fields rather than tags;
            // voice referral data leaves them out.
            if(this.dukptKsn !=null && this.dukptKsn.length() > 0) {

                onlineProperties.add(new ExtendedProperty("dukptproduct", getKeyVersion()));
                onlineProperties.add(new ExtendedProperty("dukptksn", this.dukptKsn.toUpperCase(Locale.US)));

            }
            // The PIN block is sent only when onlinePinPresent was set, and pinKsn must then be
            // non-null.
            if(this.pinBlock != null && this.pinBlock.length() > 0 && checkList.onlinePinPresent){

                onlineProperties.add(new ExtendedProperty("onlinepin-block", this.pinBlock.toUpperCase(Locale.US)));
                onlineProperties.add(new ExtendedProperty("onlinepin-dukptksn", this.pinKsn.toUpperCase(Locale.US)));
                if (this.getEncryptionScheme() != null){
                    onlineProperties.add(new ExtendedProperty("onlinepin-type", this.getEncryptionScheme()));
                }
                if (this.getPinKeyVersion() != null){
                    onlineProperties.add(new ExtendedProperty("onlinepin-product", this.getPinKeyVersion()));
                }
            }
        }


        if (signature != null){
            // A captured signature is attached as a PNG image property.
            onlineProperties.add(new ExtendedProperty("signature-image", signature.getImageData()));
            onlineProperties.add(new ExtendedProperty("signature-image-media-type", "image/png"));
        }


        if (customerVaultId != null)
        {
            onlineProperties.add(new ExtendedProperty("gw-customer-vault-id", customerVaultId));
        }

        if (customerVaultCommand != null){
            onlineProperties.add(new ExtendedProperty("gw-customer-vault", customerVaultCommand));
        }
        return new OnlineData(onlineTags, onlineProperties);
    }

    /**
     * Adds the required tags to the tag list if they haven't been provided
     * @param emvTagsHashMap
     * @param emvTags
     * @return the completed list of tags
     */
    private ArrayList<ICCTag> addMandatoryTags(HashMap<String, ICCTag> emvTagsHashMap, ArrayList<ICCTag> emvTags){

        ICCTag tag;

        // Lookups use lowercase 0x IDs, matching the keys buildOnlineData stores, while added tags
        // use upper-case IDs; missing 0x95 and 0x9F03 are filled with zero digits of fixed length.
        if (!emvTagsHashMap.containsKey("0x95")){
            tag = new ICCTag("0x95", "0000000000");
            emvTags.add(tag);
        }
        if (!emvTagsHashMap.containsKey("0x9f03")){
            tag = new ICCTag("0x9F03", "000000000000");
            emvTags.add(tag);
        }
        // 9F53 is added from terminal configuration when isMasterCardContactless finds it missing;
        // an empty or missing configuration value only logs a warning.
        if(isMasterCardContactless()) {
            String configValue = this.properties.getTerminalConfiguration().getTagValue("9f53");
            if (configValue != null && configValue.length() > 0) {
                Timber.i("Adding missing TransactionCategoryCode (9F53) to ICCTags from terminal configuration");
                tag = new ICCTag("0x9F53", configValue.toUpperCase(Locale.US));
                emvTags.add(tag);
            } else {
                Timber.w("TerminalCategoryCode (9F53) is not available in terminal configuration");
            }
        }

        // Contactless reads without 0x9F34 get a value of zeros.
        if (this.interfaceType.isContactless() && !emvTagsHashMap.containsKey("0x9f34")){

            tag = new ICCTag("0x9F34", "000000");
            emvTags.add(tag);
        }

        return emvTags;
    }

    /** Adds or updates the terminal capabilities in the online data list.
     *
     * @param onlineTags
     * @param properties
     */
    private void addDynamicCapabilities(ArrayList<ICCTag> onlineTags, ChipDnaMobileProperties properties) {
        // The value comes first from the terminal configuration for the card's AID, interface and
        // transaction type, where every type other than SALE is looked up as REFUND, then from
        // defaultTerminalCapabilities; with neither, the list is left unchanged.
        String dynamicCapabilities = "0x9F33";
        String dynamicCapabilitiesName = "DynamicTerminalCapabilities";
        // Obtain the terminal capabilities from the terminal configuration
        String dynamicCapabilitiesValue = this.properties.getTerminalConfiguration()
                .getTagValueForIdentiferOfConfig(TransactionUtils.getApplicationId(this.cardTags),
                        "9f33",
                        TransactionUtils.toConfigInterfaceType(interfaceType),
                        (this.transactionType == TransactionTypeEnum.SALE)
                                ? TerminalConfigurationApplication.TransactionType.SALE
                                : TerminalConfigurationApplication.TransactionType.REFUND);
        // Otherwise calculate it from the tags and properties
        if (dynamicCapabilitiesValue == null) {
            dynamicCapabilitiesValue = TransactionUtils.getTerminalCapabilitiesFromTerminalConfiguration(onlineTags, properties);
        }
        if (dynamicCapabilitiesValue == null) {
            return;
        }
        // either add or update the terminal capabilities
        boolean nfraTagsContainsDynamic = false;
        boolean containsCapabilities = false;
        String capabilitiesValue = null;
        int tagIndex = 0;
        // Every 0x9F33 tag is overwritten with the computed value while the last original value is
        // remembered, and the loop notes whether a DynamicTerminalCapabilities tag already exists.
        while (tagIndex < onlineTags.size()) {
            if (onlineTags.get(tagIndex).getID().equalsIgnoreCase(dynamicCapabilities)) {
                containsCapabilities = true;
                capabilitiesValue = onlineTags.get(tagIndex).getValue();
                onlineTags.get(tagIndex).setValue(dynamicCapabilitiesValue.toUpperCase());
            } else if (onlineTags.get(tagIndex).getID().equalsIgnoreCase(dynamicCapabilitiesName)) {
                nfraTagsContainsDynamic = true;
            }
            tagIndex++;
        }
        // The card's original 9F33 is kept under the DynamicTerminalCapabilities name unless such
        // a tag exists. For example, tag 0x9F33 holding aaaa with a computed value bbbb ends as
        // 0x9F33 = BBBB plus DynamicTerminalCapabilities = AAAA; without any 9F33 tag only 0x9F33
        // = BBBB is appended.
        if (nfraTagsContainsDynamic == false && containsCapabilities) {
            onlineTags.add(new ICCTag(dynamicCapabilitiesName, capabilitiesValue.toUpperCase(Locale.US)));
        }
        if (!containsCapabilities) {
            onlineTags.add(new ICCTag(dynamicCapabilities, dynamicCapabilitiesValue.toUpperCase(Locale.US)));
        }
    }

    OnlineAuthRequest buildAuthRequest() {
        // Online data is rebuilt on each call, so tag renames and accountNumber updates from
        // buildOnlineData happen again before the request is formed.
        OnlineData onlineData = buildOnlineData(OnlineDataType.Auth);
        // The amount sent is amount plus tip as formatted by totalAmount, and the tip is also sent
        // on its own.
        String txnAmount = TransactionUtils.getTotalAmountMinor(amount, tipAmount);
        String txnTipAmount = TransactionUtils.getAmountMinor(tipAmount);
        TerminalCapabilities terminalCapabilities = new TerminalCapabilitiesManager().build(this.properties, terminalProperties);
        OnlineAuthRequest request =
                new OnlineAuthRequest(transactionType,
                        txnAmount, amountType, txnTipAmount,
                        userReference, null, trackData, accountNumber,
                        null,
                        interfaceType, onlineData.getIccTags(), onlineData.getExtendedProperties(),
                        merchantDefinedFields, checkList.fallback, authReference, checkList.autoConfirm, billingInformation, purchaseLevel2Data,
                        terminalCapabilities, this.transactionLinks, credentialOnFile, initiatorReference, schemeReference, featureTokens);
        // A surcharge is attached only when positive, so a zero or declined surcharge sends none.
        if (this.checkList.surchargeAmount > 0) {
            request.setSurchargeAmount(String.valueOf(this.checkList.surchargeAmount));
        }
        return request;
    }

    protected void linkContactlessTransaction() {
        TransactionLink link = new TransactionLink();
        // Only the online PIN and fall-forward-to-contact outcomes create a link, to the reference
        // of the current auth response, which must then be non-null. The new list replaces any
        // previous links, and the next buildAuthRequest sends it.
        if (contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredOnlinePIN
        || contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredFallforwardToContact) {
            link.setGuid(authResponse.getCardEaseReference());
            if (contactlessScaRequired == ContactlessSCARequired.ContactlessSCARequiredOnlinePIN)
            {
                link.setTransactionLinkType(TransactionLinkType.OnlinePinRequiredInitiator);
            }
            else
            {
                link.setTransactionLinkType(TransactionLinkType.FallForwardToContactInitiator);
            }

            transactionLinks = new ArrayList<>();
            transactionLinks.add(link);
        }
    }

    protected TransactionDetails buildTransactionDetails(UniqueTagProcessor uniqueTagProcessor){
        // Result and state come from the fields notifyCompletion sets, so this belongs after
        // completion; the other values are read through the getters with their fallback rules.
        TransactionDetails details = new TransactionDetails(amount, tipAmount,
                properties.getCurrency(),
                getAuthCode(),
                getReference(),
                getMaskedPan(),
                getPinBlock(),
                getCardSchemeName(),
                TransactionUtils.getDateTime(authResponse, transactionDate),
                transactionResult,
                transactionState,
                null,
                transactionType,
                getAuthorisedAmount());
        if(authResponse != null) {
            details.setResponseCode(authResponse.getAcquirerResponseCode());
            details.setVoiceReferral(authResponse.getOnlineResultCode() == OnlineResult.VoiceReferralRequired);
            if (authResponse.getDateTimeUTC() != null){
                details.setResponseTimestamp(authResponse.getDateTimeUTC());
            }

            if (this.useResponseMaskedPan()) {
                details.setResponseMaskedPan(authResponse.getMaskedPan());
            }
        }

        details.setCardReference(getCardReference());
        details.setCustomerVaultId(getCustomerVaultId());

        details.setDelayOnlineProcessing(checkList.delayOnlineProcessing);
        details.setTippingSupported(ChipDnaMobileLocalProperties.INSTANCE.getTippingSupported());
        details.setInterfaceType(interfaceType);
        details.setAmountType(amountType);
        details.setSignatureCaptured(checkList.signatureVerificationDone);
        details.setUserReference(userReference);

        // Surcharge fields are set only when a surcharge was applied, and surchargeApplied in the
        // details is true only for a positive amount.
        if(checkList.surchargeApplied) {
            int surchargeAmount = checkList.surchargeAmount;
            details.setSurchargeAmount(String.valueOf(surchargeAmount));
            details.setSurchargeApplied(surchargeAmount > 0);
            details.setSurchargeMaximumPercentage(checkList.surchargeMaximumPercentage);
            details.setSurchargeMaximumAmount(checkList.surchargeMaximumAmount);
        }

        if (merchantDefinedFields != null){
            details.setMerchantDefinedFields(merchantDefinedFields);
        }
        if (this.getCardHash() != null){
            details.setCardHashes(Collections.singletonList(this.getCardHash()));
        }
        if (this.getCardSchemeReference() != null){
            details.setCardSchemeReference(this.getCardSchemeReference());
        }

        if (credentialOnFile != null){
            details.setCredentialOnFile(credentialOnFile);
        }

        // pinVerifiedFlag is set by onSignatureVerified, so this marks the signature as verified.
        if(pinVerifiedFlag) {
            details.markSignatureVerified();
        }

        if (this.purchaseLevel2Data != null){
            details.setPurchaseLevel2Data(this.purchaseLevel2Data);
        }

        if (interfaceType == InterfaceType.ContactEMV || interfaceType == InterfaceType.ContactlessEMV) {
            
            if (interfaceType == InterfaceType.ContactlessEMV) {

                details.setProcessType(ProcessTypeEnum.CONTACTLESS);

                // A contactless online PIN counts as verified only when the online result was
                // approved or partially approved.
                if (checkList.onlinePinPresent && authResponse != null && (authResponse.getOnlineResultCode() == OnlineResult.Approved || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)){
                    details.markPinVerified();
                }
            }
            else {
                details.setProcessType(ProcessTypeEnum.ICC);
            }

            String issuerCodeTableIndex = null;
            String preferredName = null;
            String applicationLabel = null;

            // Walks the raw cardTags, including any renames by buildOnlineData, collecting the
            // application name sources and PIN verification evidence; every tag except 0x5F20 and
            // EncryptedCardDetails is then offered to uniqueTagProcessor.
            for (ICCTag tag : cardTags) {

                if (tag.getID().equalsIgnoreCase("0x50")) {

                    applicationLabel = tag.getValue();
                }
                else if (tag.getID().equalsIgnoreCase("0x9f12")) {

                    preferredName = tag.getValue();
                }
                else if (tag.getID().equalsIgnoreCase("0x9f11")) {

                    issuerCodeTableIndex = tag.getValue();
                }
                else if (tag.getID().equalsIgnoreCase("0x5f20") || tag.getID().equalsIgnoreCase("EncryptedCardDetails")){

                    continue;
                }
                else if(tag.getID().equalsIgnoreCase("0x5f34")) {

                    details.setPanSequenceNumber(tag.getValue());
                }
                else if (tag.getID().equalsIgnoreCase("0x9f34")){

                    ICCTag newTag = tag;
                    // cardTagOverride, when set, is read instead of the card's 0x9F34 value, while
                    // the card's own tag is still what gets added to the details.
                    if(this.cardTagOverride != null) {

                        newTag = this.cardTagOverride;
                    }
                    byte[] cvmr = Tlv.hexToBytes(newTag.getValue());
                    // Only three-byte values are read: the low six bits of the first byte give the
                    // method code and the third byte the result. Contactless code 1 with result 2
                    // marks offline PIN; contact reads use the listed code and result pairs; code
                    // 2 marks PIN verified only with an approved or partially approved online
                    // response.
                    if(cvmr.length == 3) {

                        int value1 = cvmr[0] & 0x3F;
                        byte result = cvmr[2];

                        if (interfaceType.isContactless()) {

                            if (value1 == 1 && result == 2) {

                                details.markOfflinePinVerified();
                            }
                        }
                        else {

                            if (((value1 == 1 || value1 == 4) && result == 2) || ((value1 == 3 || value1 == 5) && result != 1)) {

                                details.markPinVerified();
                            }
                        }

                        if (value1 == 2 && this.authResponse != null && (authResponse.getOnlineResultCode() == OnlineResult.Approved || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)){
                            details.markPinVerified();
                        }
                    }
                }

                if (uniqueTagProcessor == null || uniqueTagProcessor.processUniqueTags(details, tag)) {
                    details.addTag(tag);
                }
            }

            // Use the preferred name when the issuer code table index is 01, otherwise the application label.
            if (issuerCodeTableIndex != null && issuerCodeTableIndex.equalsIgnoreCase("01") && preferredName != null && preferredName.length() > 0) {

                // An issuer code table index of 01 selects the preferred name, otherwise the
                // application label is used; either is hex-decoded and turned into a String with
                // the platform default charset.
                byte[] nameBytes = Tlv.hexToBytes(preferredName);
                details.setApplicationName(new String(nameBytes));

            } else if (applicationLabel != null && applicationLabel.length() > 0) {

                byte[] nameBytes = Tlv.hexToBytes(applicationLabel);
                details.setApplicationName(new String(nameBytes));
            }

            if (interfaceType == InterfaceType.ContactlessEMV){

                // Form factor is read from the card tags only for contactless EMV.
                details.setFormFactor(TransactionUtils.getFormFactorIndicator(cardTags));
            }

            details.setVerificationFailed(checkList.verificationFailed);
        }
        else if (interfaceType == InterfaceType.ContactMag){
            details.setProcessType(ProcessTypeEnum.MAG);

            if (checkList.pinEntered && authResponse != null && (authResponse.getOnlineResultCode() == OnlineResult.Approved || authResponse.getOnlineResultCode() == OnlineResult.PartialApproval)){
                details.markPinVerified();
            }
            details.setFallback(checkList.fallback);
            details.setVerificationFailed(checkList.verificationFailed);
        }
        else if (interfaceType == InterfaceType.PanKeyEntry){

            details.setProcessType(ProcessTypeEnum.KEYED);
        }

        // A missing response timestamp is filled with a default derived from the details and the
        // properties.
        if (details.getResponseTimestamp() == null) {
            details.setResponseTimestamp(TransactionUtils.defaultResponseTimestamp(details, this.properties));
        }
        details.setTagString(details.buildTagString(this.cardTags));
        details.setTerminalIdentifier(properties.getCardEaseTerminalId());
        return details;
    }

    /**
     * Maps lowercase tag IDs to DataMapIdentifiers names for buildOnlineData; IDs not in the map
     * are handled as ordinary tags.
     */
    abstract protected HashMap<String, String> getTagNames();

    /**
     * Keys are lowercase tag IDs; buildOnlineData checks only whether a key is present, not the
     * Boolean value.
     */
    abstract protected HashMap<String, Boolean> getTagFlags();

    abstract protected String getKeyVersion();

    abstract protected String getPinKeyVersion();

    abstract protected String getEncryptionScheme();

    /**
     * Decides whether an onlinepin-block tag is turned into extended properties in
     * buildOnlineData.
     */
    abstract protected boolean hasOnlinePinKey();

    /**
     * startTransaction calls this to check support for account verification and delayed online
     * processing.
     */
    abstract protected DeviceCapabilities getDeviceCapabilities();

    /**
     * Object used for storing and transmitting terminal data about the PinPad object
     */
    protected static class PinPadTerminalProperties implements Serializable  {

        /**
         * Plain serialisable holder: startTransaction checks the model against the tipping
         * pattern, and buildAuthRequest passes the object to TerminalCapabilitiesManager.
         */
        private String make;
        private String model;
        private boolean screen;
        private boolean printer;
        private boolean digitalSignature;
        private boolean onDeviceTipping;

        public String getMake(){
            return this.make;
        }
        public void setMake(String value){
            this.make = value;
        }

        public String getModel(){
            return this.model;
        }
        public void setModel(String value){
            this.model = value;
        }

        public boolean getScreen(){
            return this.screen;
        }
        public void setScreen(boolean value){
            this.screen = value;
        }

        public boolean getPrinter(){
            return this.printer;
        }
        public void setPrinter(boolean value){
            this.printer = value;
        }

        public boolean getDigitalSignature(){
            return this.digitalSignature;
        }
        public void setDigitalSignature(boolean value){
            this.digitalSignature = value;
        }

        public boolean getOnDeviceTipping() { return this.onDeviceTipping; }
        public void setOnDeviceTipping(boolean value) { this.onDeviceTipping = value; }
    }

    /**
     * Identifiers for card data entries used to compile online data for authorisation requests.
     */
    protected static class DataMapIdentifiers {
        /**
         * These values must match exactly what buildOnlineData compares getTagNames values and
         * property names against; it uses the same literals rather than these constants, so
         * changing a value here alone does not change its behaviour.
         */
        static final String ENCRYPTED_CARD_DETAILS = "ENCRYPTEDCARDDETAILS";
        static final String DUKPT_PRODUCT = "dukptproduct";
        static final String DUKPT_KSN = "dukptksn";
        static final String ICC_MASKED_TRACK2 = "icc-masked-track2";
        static final String MSD_MASKED_TRACK2 = "msd-masked-track2";
        static final String MASKED_PAN = "masked-pan";
        static final String ONLINE_PIN_BLOCK = "onlinepin-block";
        static final String ONLINE_PIN_TYPE = "onlinepin-type";
        static final String ONLINE_PIN_PRODUCT = "onlinepin-product";
        static final String ONLINE_PIN_DUKPT_KSN = "onlinepin-dukptksn";
    }

}
