/*
 * Holds the SDK's persisted settings as one master object read from a key-value "properties"
 * table, and hands callers private copies to read and change. Configuration text enters through
 * the parse* methods. Each one validates a single value, often comma-separated, and throws
 * ConfigurationException with its own error code. The set* methods take values from the
 * integrating app and raise configDirty or soapSettingsDirty when a change affects the downloaded
 * configuration or transaction history access. A copy reaches the master and the database only
 * through saveInternalProperties() for the non-live fields and save() for the live ones, and
 * larger settings stay as raw strings that getters parse and cache on first use.
 */
package com.tellalix.chipdnamobile;

import Base64.Base64;

import com.tellalix.PointOfInteraction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Holds all SDK settings. One static master instance is loaded from the database; callers work on
 * copies from fetch() and write them back with saveInternalProperties() or save(), which
 * copy into the master and then persist.
 */
class ChipDnaMobileProperties {
    /**
     * The product name and version are shared by every instance and never persisted.
     */
    private static final String PRODUCT_NAME = "ChipDna Mobile";
    private static final String VERSION_NAME = "4.0.5";
    private static final String VERSION = VERSION_NAME + "." + VcsStatus.VcsBuildNumber;
    /**
     * Returned only by getStarfishName(), and never stored in the database or compared anywhere in
     * this class.
     */
    private static final String STARFISH_NAME = "Starfish";

    /**
     * These receipt-source codes match the 0..3 values that getReceiptSourceSms() and
     * getReceiptSourceEmail() map to enum constants.
     */
    private static final int RECEIPT_SOURCE_NEITHER = 0;
    /**
     * Device (1) is the default for both receipt sources in setDefaults(). It is also what either
     * receipt-source parser stores for an empty value, and what the getters return for any code
     * they do not recognise.
     */
    private static final int RECEIPT_SOURCE_DEVICE = 1;
    private static final int RECEIPT_SOURCE_CENTRAL = 2;
    /**
     * The two parsers use NEITHER and BOTH as inclusive bounds, so only 0, 1, 2 or 3 can be stored
     * by parsing. A value of "4" or "9" throws a format error instead.
     */
    private static final int RECEIPT_SOURCE_BOTH = 3;

    /**
     * Only the static methods below, all synchronized on the class, assign or read this reference
     * directly.
     */
    private static ChipDnaMobileProperties instance;

    /**
     * Stored in the database as an object. A null value means no registration type is recorded,
     * which setRegisterRequired(true) enforces.
     */
    enum RegistrationType {
        /**
         * Set and read through setRegistrationType() and getRegistrationType().
         * setRegisterRequired(true) resets it to null, so every change that forces registration
         * also drops the recorded type.
         */
        PaymentDevice,
        TapToMobile
    }

    /**
     * unknown is the fallback when nothing is stored or parsed yet. parseRkiKeyAvailable() only
     * ever sets available or unavailable.
     */
    enum RKIKeyAvailableStatus{
        /**
         * Stored through insertObjectIntoDb(). Both loadFromDatabase() and setDefaults() replace a
         * missing value with unknown, so the field is non-null once construction has finished.
         */
        unknown,
        available,
        unavailable
    }

    /**
     * Resolved by getPinPadType() from the pin pad name and the POI model reported by the device.
     * Empty means no match.
     */
    enum PINPadType {
        /**
         * getPinPadType() starts from Empty and moves off it only for a recognised family and
         * model. The file methods therefore pass Empty to the database when the model is unknown.
         */
        Empty,
        MIURA_020,
        MIURA_021,
        DATECS,
        DATECS_CTLS,
        CHB_20,
        CHB_22,
        CHB_29,
        CHB_30,
        VP_3350
    }

    /*****************************************************************************
     * Live settings, copied by copyLiveSettings() and saved by save().
     ****************************************************************************/

    private boolean liveMode;
    /**
     * Turning this on also turns liveMode off in setRedirectToDev(). Turning it off leaves
     * liveMode false until setLiveMode(true) runs.
     */
    private boolean redirectToDev;
    /**
     * Starts as "" and is reset to "" by setApiKey() whenever a different non-empty API key is
     * installed. getDefaultTerminalId() returns this value.
     */
    private String cardEaseTerminalId;
    private String transactionKey;
    /**
     * The tap-to-mobile terminal ID and key are also cleared by setApiKey(). Their own setters
     * change neither dirty flag nor any registration state.
     */
    private String tapToMobileTerminalId;
    private String tapToMobileTransactionKey;
    private String clientIdOverride;
    private String clientSecretOverride;
    private String apiKey;
    /**
     * Null until set. setPosGuid() calls equals() on its argument and forces registration on a
     * change.
     */
    private String posGuid;
    private String ttmPoiIdentifier;
    /**
     * The WebMIS username and password count toward isTransactionHistorySupported() only when SOAP
     * credentials also exist. A change to either marks the SOAP settings dirty.
     */
    private String webMisUsername;
    private String webMisPassword;
    /**
     * Null means no registration URL. setRegistrationUrl() checks the syntax with java.net.URL
     * before storing a value and forces both registrations on any change.
     */
    private String registrationUrl;
    /**
     * The working transaction currency. setCurrency() stores an instance taken from the merchant
     * accounts, and tryToSetDefaultCurrency() may pick one. getMaximumAmount(), getMinimumAmount()
     * and isNonZeroCardReadAmount() read its exponent.
     */
    private Currency currency;
    /**
     * Set together with the connection details by setPinPad() and cleared to null by
     * clearPinPad(). The file lookups return null while it is null or empty, and getPinPadType()
     * uses it to pick the device family.
     */
    private String pinPadName;
    private String bluetoothDeviceId;
    private String applicationIdentifier;
    /**
     * Keeps the caller's own spelling of one of the four connection-type strings that setPinPad()
     * accepts. Comparisons ignore case, so "usb_connection_type" is stored exactly as given.
     */
    private String connectionType;
    /**
     * The address and port are checked and written by setPinPad() only for the TCP/IP connection
     * type. Other types leave whatever was stored before.
     */
    private String pinPadIpAddress;
    private int pinPadPort;
    /**
     * Starts true. setRegisterRequired(true) also clears registrationType and sets
     * tapToMobileRegisterRequired, while setting it false changes only this field.
     */
    private boolean registerRequired;
    private boolean tapToMobileRegisterRequired;
    private RegistrationType registrationType;
    /**
     * Saved with the live settings. setCertificateFingerprint() accepts only 32 colon-separated
     * hex pairs and throws on null or empty input.
     */
    private String certificateFingerprint;

    /*****************************************************************************
     * Other settings, copied by copyOtherSettings() and saved by saveInternalProperties().
     ****************************************************************************/

    private String serverUrl;
    /**
     * Default 45. parseServerTimeout() replaces it with any non-negative integer, and
     * setDefaults() restores 45.
     */
    private int serverTimeout;
    private String receiptHeader;
    private String receiptFooter;
    /**
     * Null until parsed. parseReceiptCopyEmails() always builds a new Vector, so copies that
     * shared the previous list keep it unchanged.
     */
    private Vector<String> receiptCopyEmails;
    /**
     * The email and SMS sources are stored as raw codes 0 to 3 and mapped to ReceiptSourceEnum
     * only when read through their getters.
     */
    private int receiptSourceEmail;
    private int receiptSourceSms;
    /**
     * Three numeric characters once parsed, e.g. "826", and null until then.
     */
    private String countryCode;
    /**
     * Built by parseConfigurationCurrency() from the configuration text. It is kept apart from the
     * working currency field, which setCurrency() and tryToSetDefaultCurrency() control.
     */
    private Currency configurationCurrency;
    private String merchantNameAddress;
    private String terminalSerialNumber;
    private String terminalLanguage;
    /**
     * The trunk prefix defaults to "0" and may become empty after parsing. The calling code
     * defaults to "44" and is 1 to 7 digits after a successful parse.
     */
    private String phoneNumberTrunkPrefix;
    private String phoneNumberInternationalCallingCode;
    private String testReceiptSelectorAcquirerOverride;
    private String testReceiptSelectorProviderOverride;
    /**
     * The three signature flags start false in setDefaults(). For an empty value,
     * parseSignatureCheckRequired() gives true, while the other two parsers give false.
     */
    private boolean signatureCaptureSupported;
    private boolean signatureCheckRequired;
    private boolean signatureCheckRequiredWhenNoCvm;
    private boolean noCvmRefundsSupported;
    private boolean autoConfirmSupported;
    private String lastTmsKernelVersion;
    /**
     * Empty or four characters that pass isNumeric(), stored exactly as parsed. It stays null
     * until parseOperatorPin() runs or a stored value is loaded.
     */
    private String operatorPin;
    private boolean operatorPinRequiredForVerification;
    /**
     * Read from the second field of the verification setting, and only when its first field is
     * "Y". An "N" setting leaves the previous count in place.
     */
    private int operatorPinVerificationRetries;
    private boolean operatorPinRequiredForRefunds;
    private boolean cashSupported;
    /**
     * Bit set: parseSignatureFlags() maps four or five comma-separated fields to bits 0x1, 0x2,
     * 0x4, 0x8 and 0x10.
     */
    InputCapability cardDataInputCapability = new InputCapability();
    /**
     * Set together by parseMagstripeAccountTypes(). isMagstripeSupported() is true when either of
     * the two is set.
     */
    private boolean magstripeCreditSupported;
    private boolean magstripeDebitSupported;
    private boolean partialApprovalsSupported;
    private boolean partialApprovalsAutoconfirmSupported;
    private boolean chequeSupported;
    private boolean linkedRefundsSupported;
    private boolean standaloneRefundsSupported;
    /**
     * This flag and requireIccAppsUpdate are only defaulted, loaded, copied and saved in this
     * class. No method here changes them after setDefaults().
     */
    private boolean requireCaKeysUpdate;
    private boolean requireIccAppsUpdate;
    /**
     * Null until set. hasSoapCredentials() needs both to be non-null, and an empty string would
     * count as present.
     */
    private String soapUsername;
    private String soapPassword;
    private boolean offlineProcessingSupported;
    /**
     * All bits are clear by default. parseRefundSignatureCheckRequired() replaces the whole
     * object, while setDefaults() and loadFromDatabase() write its bits in place.
     */
    private InputCapability refundSignatureCheck = new InputCapability();
    /**
     * Taken from the second of the four floor-limit fields. The other three fields are only
     * checked to be numeric.
     */
    private int magstripeFloorLimit;
    private int offlineStoredRequestsLimit;
    private int offlineAmountLimit;
    /**
     * Read through getOfflineRequestRetryMaximumPeriod() rather than a getter named after the
     * field, and set by parseOfflineStorageLimit().
     */
    private int offlineStorageLimit;
    private int offlineRequestRetryPeriod;
    private boolean offlineAuthsSupported;
    private boolean forcedAcceptanceSupported;
    /**
     * Both amounts stay as the configured text, or "-1" for no limit. They are converted to minor
     * units with the working currency's exponent only when read.
     */
    private String maximumAmount;
    private String minimumAmount;
    /**
     * The only persisted form of the merchant accounts. The parsed merchantAccounts object is
     * rebuilt from this text whenever its cache is empty.
     */
    private String merchantAccountsString;
    private boolean onDeviceTippingSupported;
    private boolean endOfDayTippingSupported;
    private boolean backlightKeyboardEnabled;
    private boolean backlightScreenEnabled;
    private boolean lowPowerModeEnabled;
    /**
     * Defaults 60 and 180. parseLowPowerMode() resets whichever timer the value leaves out to
     * these same numbers.
     */
    private int lowPowerModeStandbyTime;
    private int lowPowerModeSleepTime;
    private boolean binRangeWhitelistSupported;
    /**
     * Changed only when the tipping setting has a third field.
     */
    private boolean merchantTippingSupported;
    /**
     * Each *String field in this group holds raw configuration text. The matching getter parses it
     * into one of the cache fields further down on first use.
     */
    private String terminalConfigurationString;
    private String bbposTmsConfigurationString;
    private String cardRemovalNotificationString;
    private String defaultAmountString;
    private String firmwareUpdateConfigurationString;
    private String terminalCAPublicKeysString;
    /**
     * pinPadConnectionTimeout and connectToPinPadTimeout are both filled from one config value by
     * parsePinPadConnectionTimeout().
     */
    private int pinPadConnectionTimeout, connectToPinPadTimeout;
    /**
     * Saved with insertObjectIntoDb(), like poiInformation and registrationType, so it is read
     * back by selectObjectFromDb() rather than a typed select.
     */
    private RKIKeyAvailableStatus rkiKeyAvailable;
    /**
     * getCommonDebitMode() maps 0, 1 and 2. Any other parsed value is kept as is but read back as
     * application selection.
     */
    private int usCommonDebitMode;
    private boolean deferredAuthsSupported;
    /**
     * The request period and the decline retry period default to 86400 and 28800. Their parsers
     * restore the same values for an empty input.
     */
    private int deferredAuthRequestPeriod;
    private int deferredAuthDeclineRetryPeriod;
    /**
     * Default true, and parseMobilePos() also gives true for an empty value.
     */
    private boolean mobilePos;
    /**
     * pinPadConnectionTimeoutEnabled defaults true and comes from the second field of the
     * connection timeout setting. deviceTippingAmountConfirmationEnabled defaults false and is
     * returned by isAmountConfirmationEnabled().
     */
    private boolean pinPadConnectionTimeoutEnabled, deviceTippingAmountConfirmationEnabled;
    /**
     * The three request queue intervals hold what ChipDnaMobileUtils.timeSpanToSeconds() returns
     * for the first field of each setting. Their defaults are 60, 60 and 7200.
     */
    private int requestQueueRandomTimeInterval;
    private int requestQueueMinimumTimeInterval;
    private int requestQueueMaximumTimeInterval;
    /**
     * Each of these three is set by its own parse method from the first field only, and is
     * restored to its default for an empty value.
     */
    private int operationHeadTimeout;
    private int operationPostTimeout;
    private int transferModePullIntervalTimeout;
    /**
     * The P2PE flag and the P2PE configuration string are parsed separately. The configuration
     * object is built from the string by getPciP2PEConfiguration().
     */
    private boolean pciP2PESupported;
    private String pciP2PEConfigurationString;
    /**
     * Default 60. An empty parsePaymentPlatformStatusInterval() value restores it.
     */
    private int paymentPlatformStatusInterval;
    /**
     * Saved as toSettingsString() and rebuilt from that text by loadFromDatabase(), so the string
     * form must parse back into the same settings.
     */
    private RegisterMaintenanceSettings registerMaintenanceSettings;
    /**
     * Defaults to 0xc in setDefaults() and is replaced as a whole by
     * parseManualCardDataInputCapability().
     */
    private InputCapability manualCardDataInputCapability = new InputCapability();
    /**
     * Bits are set by field position. Bit 0x1, from the first field, is what
     * arePANKeyTransactionsSupported() tests.
     */
    private PanKeyEntryFlags panKeyEntry = new PanKeyEntryFlags();
    /**
     * Default 90, the value parseLogFileStoreCountLimit() also restores for an empty input.
     */
    private int logFileStoreCountLimit;
    /**
     * Returned by isAccountVerificationCvmAllowed(). An empty config value sets it false.
     */
    private boolean accountVerificationCvmRequired;
    private InputCapability accountVerificationSignatureCheck = new InputCapability();
    /**
     * Returned by isAccountVerificationEnabled() rather than by a getter of its own name.
     */
    private boolean preAuthsSupported;
    /**
     * Between 0 and 10000 once parsed, with a default of 1.
     */
    private int accountVerificationAmount;
    /**
     * Holds the Base64 certificate text. getXmlEncryptionCertificate() decodes it again on every
     * call.
     */
    private String xmlEncryptionCertificateString;
    private boolean delayOnlineProcessingSupported;
    /**
     * Default 30. The parser accepts 1 to 2147483 and restores 30 only for a null value.
     */
    private int pinPadIdleMessageTimeout;
    private boolean voiceReferralsSupported;
    private String certificationIdentifier;
    /**
     * A boxed Boolean, and it must never be null: load and save call booleanValue() on it.
     * setDefaults() sets it to false.
     */
    private Boolean speedOptimisationFeaturesSupported;
    /**
     * Default 0. parseCollisionDetectionRate() takes the first field, which must pass isNumeric().
     */
    private int collisionDetectionRate;
    /**
     * A boxed Boolean with the same non-null requirement as speedOptimisationFeaturesSupported.
     */
    private Boolean tapToMobileSupported;
    /**
     * The tap-to-mobile server URL and the JWT authentication URL are both stored stripped of
     * surrounding whitespace, once they parse as URLs.
     */
    private String tapToMobileServerUrl;
    private String jwtAuthenticationUrl;
    /**
     * Default 180. An empty config value restores it.
     */
    private int jwtExpiryPadding;
    /**
     * The tap-to-mobile client ID and secret are stripped when set. A null or empty argument
     * stores null.
     */
    private String ttmClientId;
    private String ttmClientSecret;
    /**
     * Two uppercase letters taken from the second field of its setting, e.g. "GB" from "826,GB".
     */
    private String terminalCountryAlpha2Code;
    /**
     * Default 0, which is also the value for an empty config setting.
     */
    private int jwtExpiryTime;
    /**
     * Persisted under its own table and key by setLastCompletedTransactionDetails().
     * getLastTransactionDetails() reads it lazily while it is null.
     */
    private TransactionDetails lastTransactionDetails;
    /**
     * Cache of the parsed accounts. Unlike the other caches it is copied between instances, and
     * parseMerchantAccounts() clears it.
     */
    private MerchantAccounts merchantAccounts;
    /**
     * Has no default. It is null until loaded or set with setPoiInformation(), and setPinPad()
     * resets it to null on any change.
     */
    private PointOfInteraction poiInformation;
    /**
     * Part of the live settings, so only save() writes it. The accessors box and unbox it as a
     * Boolean.
     */
    private boolean tapToMobileOnly;

    /*****************************************************************************
     * Dirty flags and cached parsed values, not copied between instances
     ****************************************************************************/

    private boolean configDirty;
    /**
     * Set when credentials or the environment change. The save methods then dispose of
     * SOAPTransactionHistory so it is rebuilt with the new settings.
     */
    private boolean soapSettingsDirty;

    /**
     * These are lazy caches built from the matching *String fields. They are not copied to new
     * instances, so each copy re-parses on first use.
     */
    private TerminalConfiguration terminalConfiguration;
    /**
     * The terminal configuration, BBPOS TMS, card removal, default amounts and firmware caches are
     * cleared by their parse methods when new text is accepted. The CA public keys and P2PE
     * configuration are instead filled immediately.
     */
    private BBPOSTmsConfiguration bbposTmsConfiguration;
    private IdTechCardRemovalNotification cardRemovalNotification;
    private DefaultAmountsConfiguration defaultAmounts;
    private FirmwareUpdateConfiguration firmwareUpdateConfiguration;
    private TerminalCAPublicKeys terminalCAPublicKeys;
    private P2PEConfiguration pciP2PEConfiguration;

    /**
     * Replaces any existing master instance with a fresh one read from the database.
     */
    static synchronized void initialise() {
        // The constructor reads every stored key, so this database work runs while the class lock
        // is held. During that time it blocks fetch() and the copy step of both save methods.
        instance = new ChipDnaMobileProperties();
    }

    /**
     * Synchronized like the other static methods, so it sees the reference set by the most recent
     * initialise() or dispose().
     */
    static synchronized boolean isInitialised() {
        return (instance != null);
    }

    /**
     * Throws if initialise() has not run, and after dispose().
     */
    static synchronized ChipDnaMobileProperties fetch() {
        // isInitialised() is itself synchronized on the class. The lock is reentrant, so calling
        // it while already holding the lock does not block.
        if (isInitialised() == false) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }

        //We do not return a reference to the static instance, otherwise using
        //setters would lead to changes directly to the static instance without
        //having to persist/set them in a meaningful way.
        return new ChipDnaMobileProperties(instance);
    }

    static synchronized void dispose() {
        // After this, fetch() throws until initialise() runs again. Both save methods skip the
        // copy into the master but still write to the database.
        instance = null;
    }

    /**
     * Order matters here. Defaults are set first because every database read in loadFromDatabase()
     * uses the current field value as its fallback.
     */
    private ChipDnaMobileProperties() {
        // setDefaults() runs before setLiveDefaults(). The two touch different fields, so their
        // order does not change the result.
        setDefaults();
        setLiveDefaults();
        // Runs last, so every key found in the database overrides its default, while keys never
        // written keep it.
        loadFromDatabase();
    }

    /**
     * Reads each persisted key. A key that is absent keeps the default already in the field. The
     * keys must match the ones written in saveInternalProperties() and save(), including the
     * differing spellings such as "webMISUsername", "pinpadName", "defaultAmountsString" and
     * "USCommonDebitMode".
     */
    private void loadFromDatabase() {
        // One DatabaseHelper reference is fetched here and reused for all the reads below.
        DatabaseHelper db = DatabaseHelper.fetch();

        // Each typed select takes the table, the key and the value to return when the key is
        // absent. That value is the field's current default.
        liveMode = db.selectBoolean("properties", "liveMode", liveMode);
        redirectToDev = db.selectBoolean("properties", "redirectToDev", redirectToDev);
        cardEaseTerminalId = db.selectString("properties", "cardEaseTerminalId", cardEaseTerminalId);
        transactionKey = db.selectString("properties", "transactionKey", transactionKey);
        tapToMobileTerminalId = db.selectString("properties", "tapToMobileTerminalId", tapToMobileTerminalId);
        tapToMobileTransactionKey = db.selectString("properties", "tapToMobileTransactionKey", tapToMobileTransactionKey);
        clientIdOverride = db.selectString("properties", "clientIdOverride", clientIdOverride);
        clientSecretOverride = db.selectString("properties", "clientSecretOverride", clientSecretOverride);
        // tapToMobileOnly is a live setting, read here among the credentials.
        tapToMobileOnly = db.selectBoolean("properties", "tapToMobileOnly", tapToMobileOnly);
        apiKey = db.selectString("properties", "apiKey", apiKey);
        posGuid = db.selectString("properties", "posGuid", posGuid);
        ttmPoiIdentifier = db.selectString("properties", "ttmPoiIdentifier", ttmPoiIdentifier);
        webMisUsername = db.selectString("properties", "webMISUsername", webMisUsername);
        webMisPassword = db.selectString("properties", "webMISPassword", webMisPassword);
        registrationUrl = db.selectString("properties", "registrationUrl", registrationUrl);
        serverUrl = db.selectString("properties", "serverUrl", serverUrl);
        // serverTimeout keeps 45 from setDefaults() when no stored value exists.
        serverTimeout = db.selectInteger("properties", "serverTimeout", serverTimeout);
        receiptHeader = db.selectString("properties", "receiptHeader", receiptHeader);
        receiptFooter = db.selectString("properties", "receiptFooter", receiptFooter);
        // The copy-to email list is read by its own helper, which takes only the table and the
        // fallback, with no key name.
        receiptCopyEmails = db.selectReceiptCopyToEmailAddresses("properties", receiptCopyEmails);
        countryCode = db.selectString("properties", "countryCode", countryCode);
        // Currencies have their own select and insert helpers. They are used here for the working
        // currency and further down for configurationCurrency.
        currency = db.selectCurrency("properties", "currency", currency);
        merchantNameAddress = db.selectString("properties", "merchantNameAddress", merchantNameAddress);
        terminalSerialNumber = db.selectString("properties", "terminalSerialNumber", terminalSerialNumber);
        terminalLanguage = db.selectString("properties", "terminalLanguage", terminalLanguage);
        signatureCaptureSupported = db.selectBoolean("properties", "signatureCaptureSupported",
                signatureCaptureSupported);
        signatureCheckRequired = db.selectBoolean("properties", "signatureCheckRequired", signatureCheckRequired);
        signatureCheckRequiredWhenNoCvm = db.selectBoolean("properties", "signatureCheckRequiredWhenNoCvm",
                signatureCheckRequiredWhenNoCvm);
        noCvmRefundsSupported = db.selectBoolean("properties", "noCvmRefundsSupported", noCvmRefundsSupported);
        pinPadName = db.selectString("properties", "pinpadName", pinPadName);
        bluetoothDeviceId = db.selectString("properties", "bluetoothDeviceId", bluetoothDeviceId);
        lastTmsKernelVersion = db.selectString("properties", "lastTmsKernelVersion", lastTmsKernelVersion);
        operatorPin = db.selectString("properties", "operatorPin", operatorPin);
        linkedRefundsSupported = db.selectBoolean("properties", "linkedRefundsSupported", linkedRefundsSupported);
        standaloneRefundsSupported = db.selectBoolean("properties", "standaloneRefundsSupported",
                standaloneRefundsSupported);
        requireCaKeysUpdate = db.selectBoolean("properties", "requireCaKeysUpdate", requireCaKeysUpdate);
        requireIccAppsUpdate = db.selectBoolean("properties", "requireIccAppsUpdate", requireIccAppsUpdate);
        // Receipt source codes are read as the stored integers and are mapped only when read
        // through the getters.
        receiptSourceEmail = db.selectInteger("properties", "receiptSourceEmail", receiptSourceEmail);
        receiptSourceSms = db.selectInteger("properties", "receiptSourceSms", receiptSourceSms);
        phoneNumberTrunkPrefix =  db.selectString("properties", "phoneNumberTrunkPrefix", phoneNumberTrunkPrefix);
        phoneNumberInternationalCallingCode = db.selectString("properties", "phoneNumberInternationalCallingCode", phoneNumberInternationalCallingCode);
        // Flag objects keep their identity here: only their inputCapability is overwritten with
        // the stored integer.
        refundSignatureCheck.inputCapability = db.selectInteger("properties", "refundSignatureCheckRequired", refundSignatureCheck.inputCapability);
        operatorPinRequiredForVerification = db.selectBoolean("properties", "operatorPinRequiredForVerification", operatorPinRequiredForVerification);
        operatorPinRequiredForRefunds = db.selectBoolean("properties", "operatorPinRequiredForRefunds", operatorPinRequiredForRefunds);
        // The key name differs from the field name. saveInternalProperties() writes the same key,
        // so the two must change together.
        operatorPinVerificationRetries = db.selectInteger("properties", "operatorPinForVerificationNumberOfRetries", operatorPinVerificationRetries);
        cashSupported= db.selectBoolean("properties", "cashSupported", cashSupported);
        chequeSupported= db.selectBoolean("properties", "chequeSupported", chequeSupported);
        soapUsername = db.selectString("properties", "soapUsername", soapUsername);
        soapPassword = db.selectString("properties", "soapPassword", soapPassword);
        offlineProcessingSupported = db.selectBoolean("properties", "offlineProcessingSupported", offlineProcessingSupported);
        magstripeFloorLimit = db.selectInteger("properties", "magstripeFloorLimit", magstripeFloorLimit);
        offlineStoredRequestsLimit = db.selectInteger("properties", "offlineStoredRequestsLimit", offlineStoredRequestsLimit);
        offlineAmountLimit = db.selectInteger("properties", "offlineAmountLimit", offlineAmountLimit);
        offlineStorageLimit = db.selectInteger("properties", "offlineStorageLimit", offlineStorageLimit);
        offlineRequestRetryPeriod = db.selectInteger("properties", "offlineRequestRetryPeriod", offlineRequestRetryPeriod);
        offlineAuthsSupported = db.selectBoolean("properties", "offlineAuthsSupported", offlineAuthsSupported);
        forcedAcceptanceSupported = db.selectBoolean("properties", "forcedAcceptanceSupported", forcedAcceptanceSupported);
        // The amounts are read as text, so the "-1" from setDefaults() stays when nothing is
        // stored.
        maximumAmount = db.selectString("properties", "maximumAmount", maximumAmount);
        minimumAmount = db.selectString("properties", "minimumAmount", minimumAmount);
        // The stored integer replaces the 0x03 that setDefaults() wrote.
        cardDataInputCapability.inputCapability = db.selectInteger("properties", "cardDataInputCapability", cardDataInputCapability.inputCapability);
        magstripeCreditSupported = db.selectBoolean("properties", "magstripeCreditSupported", magstripeCreditSupported);
        magstripeDebitSupported = db.selectBoolean("properties", "magstripeDebitSupported", magstripeDebitSupported);
        partialApprovalsSupported = db.selectBoolean("properties", "partialApprovalsSupported", partialApprovalsSupported);
        partialApprovalsAutoconfirmSupported = db.selectBoolean("properties", "partialApprovalsAutoconfirmSupported",
                partialApprovalsAutoconfirmSupported);
        // Only the text is read here. The parsed accounts are built from it by the
        // getMerchantAccounts() call near the end of this method.
        merchantAccountsString = db.selectString("properties", "merchantAccountsString", merchantAccountsString);
        testReceiptSelectorAcquirerOverride = db.selectString("properties", "testReceiptSelectorAcquirerOverride",
                testReceiptSelectorAcquirerOverride);
        testReceiptSelectorProviderOverride = db.selectString("properties", "testReceiptSelectorProviderOverride",
                testReceiptSelectorProviderOverride);
        onDeviceTippingSupported = db.selectBoolean("properties", "onDeviceTippingSupported", onDeviceTippingSupported);
        endOfDayTippingSupported = db.selectBoolean("properties", "endOfDayTippingSupported", endOfDayTippingSupported);
        backlightKeyboardEnabled = db.selectBoolean("properties", "backlightKeyboardEnabled", backlightKeyboardEnabled);
        backlightScreenEnabled = db.selectBoolean("properties", "backlightScreenEnabled", backlightScreenEnabled);
        lowPowerModeEnabled = db.selectBoolean("properties", "lowPowerModeEnabled", lowPowerModeEnabled);
        lowPowerModeStandbyTime = db.selectInteger("properties", "lowPowerModeStandbyTime", lowPowerModeStandbyTime);
        lowPowerModeSleepTime = db.selectInteger("properties", "lowPowerModeSleepTime", lowPowerModeSleepTime);
        binRangeWhitelistSupported = db.selectBoolean("properties", "binRangeWhitelistSupported", binRangeWhitelistSupported);
        // Configuration strings are loaded as raw text. Their parsed caches stay null until the
        // matching getter runs.
        terminalConfigurationString = db.selectString("properties", "terminalConfigurationString", terminalConfigurationString);
        bbposTmsConfigurationString = db.selectString("properties", "bbposTmsConfigurationString", bbposTmsConfigurationString);
        cardRemovalNotificationString = db.selectString("properties", "cardRemovalNotificationString", cardRemovalNotificationString);
        defaultAmountString = db.selectString("properties", "defaultAmountsString", defaultAmountString);
        firmwareUpdateConfigurationString = db.selectString("properties", "firmwareUpdateConfigurationString", firmwareUpdateConfigurationString);
        terminalCAPublicKeysString = db.selectString("properties", "terminalCAPublicKeysString", terminalCAPublicKeysString);
        pinPadConnectionTimeout = db.selectInteger("properties", "pinPadConnectionTimeout", pinPadConnectionTimeout);
        // Both pin pad timeouts are stored under their own keys, even though one config value
        // fills them.
        connectToPinPadTimeout = db.selectInteger("properties", "connectToPinPadTimeout", connectToPinPadTimeout);
        // There is no fallback here, so poiInformation is null when nothing is stored.
        // getPinPadType() dereferences it for Miura, BBPOS and ID TECH models.
        poiInformation = (PointOfInteraction) db.selectObjectFromDb("properties", "poiInformation");
        // Stored as an object with no default, so a missing value is mapped back to unknown.
        rkiKeyAvailable = (RKIKeyAvailableStatus) db.selectObjectFromDb("properties", "rkiKeyAvailable");
        // A stored value replaces the one set by setDefaults(). Only a missing value is mapped
        // back to unknown.
        if (rkiKeyAvailable == null) {
            rkiKeyAvailable = RKIKeyAvailableStatus.unknown;
        }
        usCommonDebitMode = db.selectInteger("properties", "USCommonDebitMode", usCommonDebitMode);
        // The value is written in place into the flag objects created by the field initialisers.
        // Those initialisers run before the constructor body, even though the fields are declared
        // further down.
        refundAmountConfirmationRequired.inputCapability = db.selectInteger("properties", "refundAmountConfirmationRequired",
                refundAmountConfirmationRequired.inputCapability);
        saleAmountConfirmationRequired.inputCapability = db.selectInteger("properties", "saleAmountConfirmationRequired",
                saleAmountConfirmationRequired.inputCapability);
        deferredAuthsSupported = db.selectBoolean("properties", "deferredAuthsSupported", deferredAuthsSupported);
        deferredAuthRequestPeriod = db.selectInteger("properties", "deferredAuthRequestPeriod", deferredAuthRequestPeriod);
        deferredAuthDeclineRetryPeriod = db.selectInteger("properties", "deferredAuthDeclineRetryPeriod",
                deferredAuthDeclineRetryPeriod);
        mobilePos = db.selectBoolean("properties", "mobilePos", mobilePos);
        pinPadConnectionTimeoutEnabled = db.selectBoolean("properties", "pinPadConnectionTimeoutEnabled", pinPadConnectionTimeoutEnabled);
        requestQueueRandomTimeInterval = db.selectInteger("properties", "requestQueueRandomTimeInterval", requestQueueRandomTimeInterval);
        requestQueueMinimumTimeInterval = db.selectInteger("properties", "requestQueueMinimumTimeInterval", requestQueueMinimumTimeInterval);
        requestQueueMaximumTimeInterval = db.selectInteger("properties", "requestQueueMaximumTimeInterval", requestQueueMaximumTimeInterval);
        operationHeadTimeout = db.selectInteger("properties", "operationHeadTimeout", operationHeadTimeout);
        operationPostTimeout = db.selectInteger("properties", "operationPostTimeout", operationPostTimeout);
        transferModePullIntervalTimeout = db.selectInteger("properties", "transferModePullIntervalTimeout", transferModePullIntervalTimeout);
        pciP2PESupported = db.selectBoolean("properties", "pciP2PESupported", pciP2PESupported);
        pciP2PEConfigurationString = db.selectString("properties", "pciP2PEConfigurationString", pciP2PEConfigurationString);
        // Belongs to the live settings, so save() writes it, although it is read in this one
        // combined pass.
        applicationIdentifier = db.selectString("properties", "applicationIdentifier", applicationIdentifier);
        connectionType = db.selectString("properties", "connectionType", connectionType);
        paymentPlatformStatusInterval = db.selectInteger("properties", "paymentPlatformStatusInterval", paymentPlatformStatusInterval);
        manualCardDataInputCapability.inputCapability =  db.selectInteger("properties", "manualCardDataInputCapability", manualCardDataInputCapability.inputCapability);
        // PanKeyEntryFlags keeps its bits in value, not inputCapability, and its key name ends in
        // "Supported".
        panKeyEntry.value = db.selectInteger("properties", "panKeyEntrySupported", panKeyEntry.value);
        pinPadIpAddress = db.selectString("properties", "pinPadIpAddress", pinPadIpAddress);
        pinPadPort = db.selectInteger("properties", "pinPadPort", pinPadPort);
        logFileStoreCountLimit = db.selectInteger("properties", "logFileStoreCountLimit", logFileStoreCountLimit);
        autoConfirmSupported = db.selectBoolean("properties", "autoConfirmSupported", autoConfirmSupported);
        accountVerificationCvmRequired = db.selectBoolean("properties", "accountVerificationCvmRequired", accountVerificationCvmRequired);
        accountVerificationSignatureCheck.inputCapability = db.selectInteger("properties", "accountVerificationSignatureCheckRequired", accountVerificationSignatureCheck.inputCapability);
        preAuthsSupported = db.selectBoolean("properties", "preAuthsSupported", preAuthsSupported);
        accountVerificationAmount = db.selectInteger("properties", "accountVerificationAmount", accountVerificationAmount);
        pinPadIdleMessageTimeout = db.selectInteger("properties", "pinPadIdleMessageTimeout", pinPadIdleMessageTimeout);
        // The two registration flags and registrationType below are live settings, written by
        // save().
        registerRequired = db.selectBoolean("properties", "registerRequired", registerRequired);
        tapToMobileRegisterRequired = db.selectBoolean("properties", "tapToMobileRegisterRequired", tapToMobileRegisterRequired);
        // This becomes null when no registration has been recorded.
        registrationType = (RegistrationType) db.selectObjectFromDb("properties", "registrationType");
        try {
            // The fallback is the current settings string, which setDefaults() has already set to
            // "EN=N". This read therefore needs setDefaults() to have run first.
            registerMaintenanceSettings = new RegisterMaintenanceSettings(db.selectString("properties", "registerMaintenanceSettingsString",
                    registerMaintenanceSettings.toSettingsString()));
        } catch (ConfigurationException ex) {
            Timber.w(ex);
            try {
                // A stored string that cannot be parsed falls back to the same "EN=N" settings
                // that setDefaults() uses.
                registerMaintenanceSettings = new RegisterMaintenanceSettings("EN=N");
            } catch (ConfigurationException e) {
                Timber.w(e);
            }
        }
        // The configured currency is read separately from the working currency near the top, under
        // its own key.
        this.configurationCurrency = db.selectCurrency("properties", "configurationCurrency", configurationCurrency);
        xmlEncryptionCertificateString = db.selectString("properties", "xmlEncryptionCertificateString", xmlEncryptionCertificateString);
        delayOnlineProcessingSupported = db.selectBoolean("properties", "delayOnlineProcessingSupported", delayOnlineProcessingSupported);
        voiceReferralsSupported = db.selectBoolean("properties", "voiceReferralsSupported", voiceReferralsSupported);
        // Called only to warm the parsed merchant accounts cache from merchantAccountsString.
        getMerchantAccounts();
        deviceTippingAmountConfirmationEnabled = db.selectBoolean("properties", "deviceTippingAmountConfirmationEnabled", deviceTippingAmountConfirmationEnabled);
        certificationIdentifier = db.selectString("properties", "certificationIdentifier", certificationIdentifier);
        // booleanValue() is used because the field is a boxed Boolean. setDefaults() guarantees it
        // is non-null at this point.
        speedOptimisationFeaturesSupported = db.selectBoolean("properties", "speedOptimisationFeaturesSupported", speedOptimisationFeaturesSupported.booleanValue());
        collisionDetectionRate = db.selectInteger("properties", "collisionDetectionRate", collisionDetectionRate);
        tapToMobileSupported = db.selectBoolean("properties", "tapToMobileSupported", tapToMobileSupported.booleanValue());
        // Both URLs are read as stored. They were already stripped when parsed.
        tapToMobileServerUrl = db.selectString("properties", "tapToMobileServerUrl", tapToMobileServerUrl);
        jwtAuthenticationUrl = db.selectString("properties", "jwtAuthenticationUrl", jwtAuthenticationUrl);
        jwtExpiryPadding = db.selectInteger("properties", "jwtExpiryPadding", jwtExpiryPadding);
        ttmClientId = db.selectString("properties", "ttmClientId", ttmClientId);
        ttmClientSecret = db.selectString("properties", "ttmClientSecret", ttmClientSecret);
        terminalCountryAlpha2Code = db.selectString("properties", "terminalCountryAlpha2Code", terminalCountryAlpha2Code);
        jwtExpiryTime = db.selectInteger("properties", "jwtExpiryTime", jwtExpiryTime);
        // Read here with the other fields, although it is a live setting written by save().
        certificateFingerprint = db.selectString("properties", "certificateFingerprint", certificateFingerprint);
        merchantTippingSupported = db.selectBoolean("properties", "merchantTippingSupported", merchantTippingSupported);

    }

    /**
     * Copy constructor used by fetch(). The dirty flags start false and the parsed caches
     * start null, so changes made on the copy are tracked on their own.
     */
    private ChipDnaMobileProperties(ChipDnaMobileProperties properties) {
        // Live fields are copied first and the rest second. The two sets share no field, so the
        // order does not change the copy.
        copyLiveSettings(properties, this);
        copyOtherSettings(properties, this);
    }

    /**
     * A shallow copy. Strings, InputCapability, Vector and the other object fields are shared by
     * reference between src and dst. The parse methods install new flag objects rather than
     * changing the shared ones.
     */
    private static void copyOtherSettings(ChipDnaMobileProperties src, ChipDnaMobileProperties dst) {
        // Fields are assigned one by one. A new non-live field needs a line here, a read in
        // loadFromDatabase() and a write in saveInternalProperties(), or a copy and a save will
        // lose it.
        dst.serverUrl = src.serverUrl;
        dst.serverTimeout = src.serverTimeout;
        dst.receiptHeader = src.receiptHeader;
        dst.receiptFooter = src.receiptFooter;
        // The Vector is shared with src. Only parseReceiptCopyEmails(), which assigns a new one,
        // gives dst a list of its own.
        dst.receiptCopyEmails = src.receiptCopyEmails;
        dst.receiptSourceEmail = src.receiptSourceEmail;
        dst.receiptSourceSms = src.receiptSourceSms;
        dst.countryCode = src.countryCode;
        dst.merchantNameAddress = src.merchantNameAddress;
        dst.terminalSerialNumber = src.terminalSerialNumber;
        dst.terminalLanguage = src.terminalLanguage;
        dst.signatureCaptureSupported = src.signatureCaptureSupported;
        dst.signatureCheckRequired = src.signatureCheckRequired;
        dst.signatureCheckRequiredWhenNoCvm = src.signatureCheckRequiredWhenNoCvm;
        dst.noCvmRefundsSupported = src.noCvmRefundsSupported;
        dst.lastTmsKernelVersion = src.lastTmsKernelVersion;
        dst.operatorPin = src.operatorPin;
        dst.linkedRefundsSupported = src.linkedRefundsSupported;
        dst.standaloneRefundsSupported = src.standaloneRefundsSupported;
        dst.requireCaKeysUpdate = src.requireCaKeysUpdate;
        dst.requireIccAppsUpdate = src.requireIccAppsUpdate;
        // lastTransactionDetails travels with the copy but is persisted separately, by
        // setLastCompletedTransactionDetails().
        dst.lastTransactionDetails = src.lastTransactionDetails;
        dst.phoneNumberTrunkPrefix = src.phoneNumberTrunkPrefix;
        dst.phoneNumberInternationalCallingCode = src.phoneNumberInternationalCallingCode;
        dst.refundSignatureCheck = src.refundSignatureCheck;
        dst.operatorPinRequiredForVerification = src.operatorPinRequiredForVerification;
        dst.operatorPinRequiredForRefunds = src.operatorPinRequiredForRefunds;
        dst.operatorPinVerificationRetries = src.operatorPinVerificationRetries;
        dst.cashSupported = src.cashSupported;
        dst.chequeSupported = src.chequeSupported;
        dst.soapUsername = src.soapUsername;
        dst.soapPassword = src.soapPassword;
        dst.offlineProcessingSupported = src.offlineProcessingSupported;
        dst.magstripeFloorLimit = src.magstripeFloorLimit;
        dst.offlineStoredRequestsLimit = src.offlineStoredRequestsLimit;
        dst.offlineAmountLimit = src.offlineAmountLimit;
        dst.offlineStorageLimit = src.offlineStorageLimit;
        dst.offlineRequestRetryPeriod = src.offlineRequestRetryPeriod;
        dst.offlineAuthsSupported = src.offlineAuthsSupported;
        dst.forcedAcceptanceSupported = src.forcedAcceptanceSupported;
        dst.maximumAmount = src.maximumAmount;
        dst.minimumAmount = src.minimumAmount;
        // After this line dst and src hold the same InputCapability object. setDefaults() writes
        // its bits in place rather than replacing it.
        dst.cardDataInputCapability = src.cardDataInputCapability;
        dst.magstripeCreditSupported = src.magstripeCreditSupported;
        dst.magstripeDebitSupported = src.magstripeDebitSupported;
        dst.partialApprovalsSupported = src.partialApprovalsSupported;
        dst.partialApprovalsAutoconfirmSupported = src.partialApprovalsAutoconfirmSupported;
        // The parsed accounts object is shared here, so dst does not re-parse
        // merchantAccountsString, unlike the caches that start null.
        dst.merchantAccounts = src.merchantAccounts;
        dst.merchantAccountsString = src.merchantAccountsString;
        dst.testReceiptSelectorAcquirerOverride = src.testReceiptSelectorAcquirerOverride;
        dst.testReceiptSelectorProviderOverride = src.testReceiptSelectorProviderOverride;
        dst.onDeviceTippingSupported = src.onDeviceTippingSupported;
        dst.endOfDayTippingSupported = src.endOfDayTippingSupported;
        dst.backlightKeyboardEnabled = src.backlightKeyboardEnabled;
        dst.backlightScreenEnabled = src.backlightScreenEnabled;
        dst.lowPowerModeEnabled = src.lowPowerModeEnabled;
        dst.lowPowerModeStandbyTime = src.lowPowerModeStandbyTime;
        dst.lowPowerModeSleepTime = src.lowPowerModeSleepTime;
        dst.binRangeWhitelistSupported = src.binRangeWhitelistSupported;
        dst.terminalConfigurationString = src.terminalConfigurationString;
        dst.bbposTmsConfigurationString = src.bbposTmsConfigurationString;
        dst.cardRemovalNotificationString = src.cardRemovalNotificationString;
        dst.defaultAmountString = src.defaultAmountString;
        dst.firmwareUpdateConfigurationString = src.firmwareUpdateConfigurationString;
        dst.terminalCAPublicKeysString = src.terminalCAPublicKeysString;
        dst.pinPadConnectionTimeout = src.pinPadConnectionTimeout;
        // poiInformation is shared by reference. setPinPad() replaces it with null on the copy
        // without touching the master's field.
        dst.poiInformation = src.poiInformation;
        dst.rkiKeyAvailable = src.rkiKeyAvailable;
        dst.usCommonDebitMode = src.usCommonDebitMode;
        // The amount confirmation flag objects are shared with src until a parse method installs
        // new ones.
        dst.refundAmountConfirmationRequired = src.refundAmountConfirmationRequired;
        dst.saleAmountConfirmationRequired = src.saleAmountConfirmationRequired;
        dst.deferredAuthsSupported = src.deferredAuthsSupported;
        dst.deferredAuthRequestPeriod = src.deferredAuthRequestPeriod;
        dst.deferredAuthDeclineRetryPeriod = src.deferredAuthDeclineRetryPeriod;
        dst.mobilePos = src.mobilePos;
        dst.pinPadConnectionTimeoutEnabled = src.pinPadConnectionTimeoutEnabled;
        dst.requestQueueRandomTimeInterval = src.requestQueueRandomTimeInterval;
        dst.requestQueueMinimumTimeInterval = src.requestQueueMinimumTimeInterval;
        dst.requestQueueMaximumTimeInterval = src.requestQueueMaximumTimeInterval;
        dst.operationHeadTimeout = src.operationHeadTimeout;
        dst.operationPostTimeout = src.operationPostTimeout;
        dst.transferModePullIntervalTimeout = src.transferModePullIntervalTimeout;
        dst.pciP2PESupported = src.pciP2PESupported;
        dst.pciP2PEConfigurationString = src.pciP2PEConfigurationString;
        dst.paymentPlatformStatusInterval = src.paymentPlatformStatusInterval;
        // The settings object is shared. parseRegisterMaintenanceSettings() replaces it rather
        // than changing it.
        dst.registerMaintenanceSettings = src.registerMaintenanceSettings;
        dst.manualCardDataInputCapability = src.manualCardDataInputCapability;
        dst.panKeyEntry = src.panKeyEntry;
        dst.logFileStoreCountLimit = src.logFileStoreCountLimit;
        dst.autoConfirmSupported = src.autoConfirmSupported;
        dst.configurationCurrency = src.configurationCurrency;
        dst.accountVerificationCvmRequired = src.accountVerificationCvmRequired;
        dst.accountVerificationSignatureCheck = src.accountVerificationSignatureCheck;
        dst.preAuthsSupported = src.preAuthsSupported;
        dst.accountVerificationAmount = src.accountVerificationAmount;
        dst.xmlEncryptionCertificateString = src.xmlEncryptionCertificateString;
        dst.delayOnlineProcessingSupported = src.delayOnlineProcessingSupported;
        dst.pinPadIdleMessageTimeout = src.pinPadIdleMessageTimeout;
        dst.voiceReferralsSupported = src.voiceReferralsSupported;
        // Copied apart from pinPadConnectionTimeout above, but both belong to this set and are
        // saved by saveInternalProperties().
        dst.connectToPinPadTimeout = src.connectToPinPadTimeout;
        dst.deviceTippingAmountConfirmationEnabled = src.deviceTippingAmountConfirmationEnabled;
        dst.certificationIdentifier = src.certificationIdentifier;
        dst.speedOptimisationFeaturesSupported = src.speedOptimisationFeaturesSupported;
        dst.collisionDetectionRate = src.collisionDetectionRate;
        dst.tapToMobileSupported = src.tapToMobileSupported;
        dst.tapToMobileServerUrl = src.tapToMobileServerUrl;
        dst.jwtAuthenticationUrl = src.jwtAuthenticationUrl;
        dst.jwtExpiryPadding = src.jwtExpiryPadding;
        dst.ttmClientId = src.ttmClientId;
        dst.ttmClientSecret = src.ttmClientSecret;
        dst.terminalCountryAlpha2Code = src.terminalCountryAlpha2Code;
        dst.jwtExpiryTime = src.jwtExpiryTime;
        dst.merchantTippingSupported = src.merchantTippingSupported;
    }

    /**
     * Covers credentials, environment, pin pad connection and registration state, which
     * save() persists. The two copy methods must cover every field between them, or a
     * setting changed on a copy is lost on save.
     */
    private static void copyLiveSettings(ChipDnaMobileProperties src, ChipDnaMobileProperties dst) {
        // Every field here has a matching insert in save() and a matching read in
        // loadFromDatabase().
        dst.liveMode = src.liveMode;
        dst.redirectToDev = src.redirectToDev;
        dst.cardEaseTerminalId = src.cardEaseTerminalId;
        dst.transactionKey = src.transactionKey;
        dst.tapToMobileTerminalId = src.tapToMobileTerminalId;
        dst.tapToMobileTransactionKey = src.tapToMobileTransactionKey;
        dst.clientIdOverride = src.clientIdOverride;
        dst.clientSecretOverride = src.clientSecretOverride;
        // tapToMobileOnly sits in the live set, so only save() writes it.
        dst.tapToMobileOnly = src.tapToMobileOnly;
        dst.apiKey = src.apiKey;
        dst.posGuid = src.posGuid;
        dst.ttmPoiIdentifier = src.ttmPoiIdentifier;
        dst.registrationUrl = src.registrationUrl;
        dst.webMisUsername = src.webMisUsername;
        dst.webMisPassword = src.webMisPassword;
        // currency is live, while configurationCurrency belongs to the other set.
        dst.currency = src.currency;
        // setPinPad() changes fields in both sets: the name and connection here, and the kernel
        // version and POI information in the other set. Both save methods are needed to persist
        // all of it.
        dst.pinPadName = src.pinPadName;
        dst.bluetoothDeviceId = src.bluetoothDeviceId;
        dst.applicationIdentifier = src.applicationIdentifier;
        dst.connectionType = src.connectionType;
        dst.pinPadIpAddress = src.pinPadIpAddress;
        dst.pinPadPort = src.pinPadPort;

        // The registration state is live, so a save() after any setter that forces registration
        // persists the forced state.
        dst.registerRequired = src.registerRequired;
        dst.tapToMobileRegisterRequired = src.tapToMobileRegisterRequired;
        dst.registrationType = src.registrationType;
        dst.certificateFingerprint = src.certificateFingerprint;
    }

    /**
     * Live defaults: live mode on, registration required, and empty or null credentials.
     */
    private void setLiveDefaults() {
        // Called only from the constructor, between setDefaults() and the database load.
        liveMode = true;
        redirectToDev = false;
        // Terminal IDs, keys, the API key and the WebMIS credentials start as "". Optional
        // identifiers such as posGuid and registrationUrl start as null.
        cardEaseTerminalId = "";
        transactionKey = "";
        tapToMobileTerminalId = "";
        tapToMobileTransactionKey = "";
        clientIdOverride = null;
        clientSecretOverride = null;
        tapToMobileOnly = false;
        apiKey = "";
        posGuid = null;
        ttmPoiIdentifier = null;
        registrationUrl = null;
        webMisUsername = "";
        webMisPassword = "";
        currency = null;
        pinPadName = "";
        bluetoothDeviceId = null;
        applicationIdentifier = "";
        connectionType = "";
        pinPadIpAddress = "";
        // Port 0 means no port is set. setPinPad() writes a port only for the TCP/IP connection
        // type.
        pinPadPort = 0;
        registerRequired = true;
        tapToMobileRegisterRequired = true;
        // A null registration type marks the device as not yet registered for either flow.
        registrationType = null;
    }

    /**
     * Resets all non-live settings to their defaults. The fields left out here (rkiKeyAvailable,
     * registerMaintenanceSettings, the merchant accounts cache) keep any existing value.
     */
    public void setDefaults() {
        // Public, unlike the other instance methods, and first called from the constructor before
        // any stored value is loaded.
        serverUrl = null;
        serverTimeout = 45;
        receiptHeader = null;
        receiptFooter = null;
        receiptCopyEmails = null;
        countryCode = null;
        merchantNameAddress = null;
        terminalSerialNumber = null;
        terminalLanguage = null;
        signatureCaptureSupported = false;
        signatureCheckRequired = false;
        signatureCheckRequiredWhenNoCvm = false;
        noCvmRefundsSupported = true;
        lastTmsKernelVersion = "";
        operatorPin = null;
        linkedRefundsSupported = false;
        standaloneRefundsSupported = false;
        requireCaKeysUpdate = false;
        requireIccAppsUpdate = false;
        // Device (1) for both sources, the same code the receipt-source parsers store for an empty
        // value.
        receiptSourceEmail = RECEIPT_SOURCE_DEVICE;
        receiptSourceSms = RECEIPT_SOURCE_DEVICE;
        // The same "0" and "44" that parsePhoneNumberPrefixes() restores for an empty value.
        phoneNumberTrunkPrefix = "0";
        phoneNumberInternationalCallingCode = "44";
        refundSignatureCheck.inputCapability = 0;
        // Operator PIN verification defaults to on with 3 retries, and refunds default to needing
        // no PIN.
        operatorPinRequiredForVerification = true;
        operatorPinRequiredForRefunds = false;
        operatorPinVerificationRetries =  3;
        cashSupported = false;
        chequeSupported = false;
        soapUsername = null;
        soapPassword = null;
        offlineProcessingSupported = false;
        // These limits stay 0 until parseFloorLimits() and parseOfflineTransactionVolumeLimits()
        // supply values.
        magstripeFloorLimit = 0;
        offlineStoredRequestsLimit = 0;
        offlineAmountLimit = 0;
        // These values are in seconds: 2592000 is 30 days and 86400 is one day.
        offlineStorageLimit = 2592000;
        offlineRequestRetryPeriod = 86400;
        // Defaults to true, although parseOfflineAuthsSupported() turns an empty config value into
        // false.
        offlineAuthsSupported = true;
        forcedAcceptanceSupported = false;
        // "-1" is the sentinel for no limit, which getMaximumAmount() and getMinimumAmount()
        // return as -1.
        maximumAmount = "-1";
        minimumAmount = "-1";
        // 0x03 sets the first two flag bits, as the config string "1,1,0,0" would.
        cardDataInputCapability.inputCapability = 0x03;
        magstripeCreditSupported = false;
        magstripeDebitSupported = false;
        partialApprovalsSupported = false;
        partialApprovalsAutoconfirmSupported = false;
        merchantAccountsString = null;
        testReceiptSelectorAcquirerOverride = null;
        testReceiptSelectorProviderOverride = null;
        onDeviceTippingSupported = false;
        endOfDayTippingSupported = false;
        backlightKeyboardEnabled = false;
        // The screen backlight defaults to on and the keyboard backlight to off, which is what
        // parseBacklight() restores for an empty value.
        backlightScreenEnabled = true;
        lowPowerModeEnabled = false;
        // The same 60 and 180 that parseLowPowerMode() uses for omitted timers.
        lowPowerModeStandbyTime = 60;
        lowPowerModeSleepTime = 180;
        binRangeWhitelistSupported = false;
        terminalConfigurationString = null;
        bbposTmsConfigurationString = null;
        cardRemovalNotificationString = null;
        defaultAmountString = null;
        firmwareUpdateConfigurationString = null;
        terminalCAPublicKeysString =  null;
        // The same 300 that parsePinPadConnectionTimeout() restores for an empty value.
        pinPadConnectionTimeout = 300;
        // Kept if it is already set, so a reset does not lose a known RKI status.
        if (rkiKeyAvailable == null) {
            rkiKeyAvailable = RKIKeyAvailableStatus.unknown;
        }
        usCommonDebitMode = 0;
        // The default is written into the existing flag objects in place, so they are non-null
        // before loadFromDatabase() reads into them.
        refundAmountConfirmationRequired.inputCapability = 0x03;
        saleAmountConfirmationRequired.inputCapability = 0x03;
        deferredAuthsSupported = false;
        // 86400 seconds is one day and 28800 seconds is eight hours.
        deferredAuthRequestPeriod = 86400;
        deferredAuthDeclineRetryPeriod = 28800;
        mobilePos = true;
        pinPadConnectionTimeoutEnabled = true;
        // The same three values that the request queue parsers restore for an empty input.
        requestQueueRandomTimeInterval = 60;
        requestQueueMinimumTimeInterval = 60;
        requestQueueMaximumTimeInterval = 7200;
        // These three timeouts are whole numbers parsed directly from config, with no unit
        // conversion in this class.
        operationHeadTimeout = 10000;
        operationPostTimeout = 10000;
        transferModePullIntervalTimeout = 5000;
        pciP2PESupported = false;
        pciP2PEConfigurationString = null;
        // Also restored by an empty parsePaymentPlatformStatusInterval() value.
        paymentPlatformStatusInterval = 60;
        // 0xc sets bits 0x4 and 0x8, as "0,0,1,1" would.
        manualCardDataInputCapability.inputCapability = 0xc;
        // No PAN key entry bits are set, so arePANKeyTransactionsSupported() is false by default.
        panKeyEntry.value = 0x0;
        logFileStoreCountLimit = 90;
        autoConfirmSupported = false;
        accountVerificationCvmRequired = false;
        accountVerificationSignatureCheck.inputCapability = 0x0;
        preAuthsSupported = false;
        // The same 1 that parseAccountVerificationAmount() uses for an empty value.
        accountVerificationAmount = 1;
        // The same 30 that parsePinPadIdleMessageTimeout() uses for a null value.
        pinPadIdleMessageTimeout = 30;
        configurationCurrency = null;
        xmlEncryptionCertificateString = null;
        delayOnlineProcessingSupported = false;
        voiceReferralsSupported = false;

        // Created only when absent. When loadFromDatabase() reads the stored string, it needs this
        // object as its fallback.
        if (registerMaintenanceSettings == null) {
            try {
                registerMaintenanceSettings = new RegisterMaintenanceSettings("EN=N");
            } catch (ConfigurationException e) {
                Timber.w(e);
            }
        }

        // This matches the fallback that parsePinPadConnectionTimeout() uses when no value is
        // given or it is under 1000.
        connectToPinPadTimeout = 15000;

        // Rebuilds the merchant accounts cache from merchantAccountsString if it is not cached
        // yet. After the reset above the string is null, so this leaves the cache as it was.
        getMerchantAccounts();

        deviceTippingAmountConfirmationEnabled = false;
        certificationIdentifier = null;
        // Assigning the literal autoboxes it, which makes the field non-null before
        // loadFromDatabase() calls booleanValue() on it. tapToMobileSupported below is handled the
        // same way.
        speedOptimisationFeaturesSupported = false;
        collisionDetectionRate = 0;
        tapToMobileSupported = false;
        tapToMobileServerUrl = null;
        jwtAuthenticationUrl = null;
        // The same 180 that parseJwtExpiryPadding() restores for an empty value.
        jwtExpiryPadding = 180;
        ttmClientId = null;
        ttmClientSecret = null;
        terminalCountryAlpha2Code = null;
        jwtExpiryTime = 0;
    }

    /**
     * Copies the live fields into the master instance first, so later fetch() copies see
     * them even before the database write ends.
     */
    void save() throws ChipDnaMobileException {
        // Only the copy into the master is locked. The TMS and database work below runs outside
        // the class lock.
        synchronized (ChipDnaMobileProperties.class) {
            if (instance != null) {
                // Copies only the live set. Non-live changes on this copy reach the master only
                // through saveInternalProperties().
                copyLiveSettings(this, instance);
            }
        }

        TmsUpdateProperty store = TmsUpdateProperty.fetch();
        // The TMS configuration is marked for a full update only when a setting that invalidates
        // it changed. The TMS properties are saved on every save.
        if (configDirty) {
            // configDirty belongs to this copy, so clearing it here does not affect another copy's
            // flag.
            store.setRequireFullConfigUpdate();
            configDirty = false;
        }
        // The TMS properties are saved before the database transaction below begins, so a failed
        // insert does not undo that save.
        store.save();

        //Transaction history must be reloaded if the SOAP settings get changed
        if (soapSettingsDirty) {
            // The flag stays set after this, so every later save on the same copy disposes the
            // history again.
            SOAPTransactionHistory.dispose();
        }

        DatabaseHelper db = DatabaseHelper.fetch();

        // All live keys are written in one database transaction, so they are stored together or
        // not at all.
        db.beginTransaction();

        try {
            // The insert helpers mirror the select helpers in loadFromDatabase(): boolean, string,
            // integer, currency and object.
            db.insertBoolean("properties", "liveMode", liveMode);
            db.insertBoolean("properties", "redirectToDev", redirectToDev);
            db.insertString("properties", "cardEaseTerminalId", cardEaseTerminalId);
            db.insertString("properties", "transactionKey", transactionKey);
            db.insertString("properties", "tapToMobileTerminalId", tapToMobileTerminalId);
            db.insertString("properties", "tapToMobileTransactionKey", tapToMobileTransactionKey);
            db.insertString("properties", "clientIdOverride", clientIdOverride);
            db.insertString("properties", "clientSecretOverride", clientSecretOverride);
            db.insertBoolean("properties", "tapToMobileOnly", tapToMobileOnly);
            db.insertString("properties", "apiKey", apiKey);
            db.insertString("properties", "posGuid", posGuid);
            db.insertString("properties", "ttmPoiIdentifier", ttmPoiIdentifier);
            db.insertString("properties", "registrationUrl", registrationUrl);
            db.insertString("properties", "webMISUsername", webMisUsername);
            db.insertString("properties", "webMISPassword", webMisPassword);
            db.insertCurrency("properties","currency", currency);
            db.insertString("properties", "pinpadName", pinPadName);
            db.insertString("properties", "bluetoothDeviceId", bluetoothDeviceId);
            db.insertString("properties", "applicationIdentifier", applicationIdentifier);
            db.insertString("properties", "connectionType", connectionType);
            db.insertString("properties", "pinPadIpAddress", pinPadIpAddress);
            // Written for every connection type. For types other than TCP/IP, it holds whatever
            // setPinPad() last left.
            db.insertInteger("properties", "pinPadPort", pinPadPort);
            db.insertBoolean("properties", "registerRequired", registerRequired);
            db.insertBoolean("properties", "tapToMobileRegisterRequired", tapToMobileRegisterRequired);
            // Written with the object helper to match selectObjectFromDb() in the load.
            db.insertObjectIntoDb("properties", "registrationType", registrationType);
            db.insertString("properties", "certificateFingerprint", certificateFingerprint);

            // Reached only when every insert above has returned. An exception skips this call
            // before endTransaction() closes the transaction.
            db.setTransactionSuccessful();
        } finally {
            // In a finally block, so the transaction is ended on both the normal path and the
            // exception path.
            db.endTransaction();
        }
    }

    /**
     * Persists the non-live settings. When saveLiveSettings is true, the live settings are saved
     * afterwards, so the TMS properties may be marked and saved a second time.
     */
    void saveInternalProperties(boolean saveLiveSettings) throws ChipDnaMobileException {
        // Copies only the non-live set into the master. Live changes on this copy need save(),
        // which runs at the end when saveLiveSettings is true.
        synchronized (ChipDnaMobileProperties.class) {
            if (instance != null) {
                copyOtherSettings(this, instance);
            }
        }

        // Handles the TMS store and SOAP history as save() does, so both methods react to the
        // dirty flags whichever one is called.
        TmsUpdateProperty store = TmsUpdateProperty.fetch();
        if (configDirty) {
            store.setRequireFullConfigUpdate();
            configDirty = false;
        }
        store.save();

        //Transaction history must be reloaded if the SOAP settings get changed
        if (soapSettingsDirty) {
            SOAPTransactionHistory.dispose();
        }

        DatabaseHelper db = DatabaseHelper.fetch();

        db.beginTransaction();

        try {
            db.insertString("properties", "serverUrl", serverUrl);
            db.insertInteger("properties", "serverTimeout", serverTimeout);
            db.insertString("properties", "receiptHeader", receiptHeader);
            db.insertString("properties", "receiptFooter", receiptFooter);
            // The copy-to email list has its own insert helper, which takes no key name.
            db.insertCopyToEmailAddresses("properties", receiptCopyEmails);
            db.insertString("properties", "countryCode", countryCode);
            db.insertString("properties", "merchantNameAddress", merchantNameAddress);
            db.insertString("properties", "terminalSerialNumber", terminalSerialNumber);
            db.insertString("properties", "terminalLanguage", terminalLanguage);
            db.insertBoolean("properties", "signatureCaptureSupported", signatureCaptureSupported);
            db.insertBoolean("properties", "signatureCheckRequired", signatureCheckRequired);
            db.insertBoolean("properties", "signatureCheckRequiredWhenNoCvm", signatureCheckRequiredWhenNoCvm);
            db.insertBoolean("properties", "noCvmRefundsSupported", noCvmRefundsSupported);
            db.insertString("properties", "lastTmsKernelVersion", lastTmsKernelVersion);
            db.insertString("properties", "operatorPin", operatorPin);
            db.insertBoolean("properties", "linkedRefundsSupported", linkedRefundsSupported);
            db.insertBoolean("properties", "standaloneRefundsSupported", standaloneRefundsSupported);
            db.insertBoolean("properties", "requireCaKeysUpdate", requireCaKeysUpdate);
            db.insertBoolean("properties", "requireIccAppsUpdate", requireIccAppsUpdate);
            db.insertInteger("properties", "receiptSourceEmail", receiptSourceEmail);
            db.insertInteger("properties", "receiptSourceSms", receiptSourceSms);
            db.insertString("properties", "phoneNumberTrunkPrefix", phoneNumberTrunkPrefix);
            db.insertString("properties", "phoneNumberInternationalCallingCode", phoneNumberInternationalCallingCode);
            // The key ends in "Required" to match the read in loadFromDatabase(), not the field
            // name.
            db.insertInteger("properties", "refundSignatureCheckRequired", refundSignatureCheck.inputCapability);
            db.insertBoolean("properties", "operatorPinRequiredForVerification", operatorPinRequiredForVerification);
            db.insertBoolean("properties", "operatorPinRequiredForRefunds", operatorPinRequiredForRefunds);
            db.insertInteger("properties", "operatorPinForVerificationNumberOfRetries", operatorPinVerificationRetries);
            db.insertBoolean("properties","cashSupported", cashSupported);
            db.insertBoolean("properties", "chequeSupported", chequeSupported);
            db.insertString("properties", "soapUsername", soapUsername);
            db.insertString("properties", "soapPassword", soapPassword);
            db.insertBoolean("properties", "offlineProcessingSupported", offlineProcessingSupported);
            db.insertInteger("properties", "magstripeFloorLimit", magstripeFloorLimit);
            db.insertInteger("properties", "offlineStoredRequestsLimit", offlineStoredRequestsLimit);
            db.insertInteger("properties", "offlineAmountLimit", offlineAmountLimit);
            db.insertInteger("properties", "offlineStorageLimit", offlineStorageLimit);
            db.insertInteger("properties", "offlineRequestRetryPeriod", offlineRequestRetryPeriod);
            db.insertBoolean("properties", "offlineAuthsSupported", offlineAuthsSupported);
            db.insertBoolean("properties", "forcedAcceptanceSupported", forcedAcceptanceSupported);
            db.insertString("properties", "maximumAmount", maximumAmount);
            db.insertString("properties", "minimumAmount", minimumAmount);
            db.insertInteger("properties", "cardDataInputCapability", cardDataInputCapability.inputCapability);
            db.insertBoolean("properties", "magstripeCreditSupported", magstripeCreditSupported);
            db.insertBoolean("properties", "magstripeDebitSupported", magstripeDebitSupported);
            db.insertBoolean("properties", "partialApprovalsSupported", partialApprovalsSupported);
            db.insertBoolean("properties", "partialApprovalsAutoconfirmSupported", partialApprovalsAutoconfirmSupported);
            // Only the raw text is stored. The parsed accounts are rebuilt from it after loading.
            db.insertString("properties", "merchantAccountsString", merchantAccountsString);
            db.insertString("properties", "testReceiptSelectorAcquirerOverride", testReceiptSelectorAcquirerOverride);
            db.insertString("properties", "testReceiptSelectorProviderOverride", testReceiptSelectorProviderOverride);
            db.insertBoolean("properties", "endOfDayTippingSupported", endOfDayTippingSupported);
            db.insertBoolean("properties", "onDeviceTippingSupported", onDeviceTippingSupported);
            db.insertBoolean("properties", "backlightKeyboardEnabled", backlightKeyboardEnabled);
            db.insertBoolean("properties", "backlightScreenEnabled", backlightScreenEnabled);
            db.insertBoolean("properties", "lowPowerModeEnabled", lowPowerModeEnabled);
            db.insertInteger("properties", "lowPowerModeStandbyTime", lowPowerModeStandbyTime);
            db.insertInteger("properties", "lowPowerModeSleepTime", lowPowerModeSleepTime);
            db.insertBoolean("properties", "binRangeWhitelistSupported", binRangeWhitelistSupported);
            db.insertString("properties", "terminalConfigurationString", terminalConfigurationString);
            db.insertString("properties", "bbposTmsConfigurationString", bbposTmsConfigurationString);
            db.insertString("properties", "cardRemovalNotificationString", cardRemovalNotificationString);
            db.insertString("properties", "defaultAmountsString", defaultAmountString);
            db.insertString("properties", "firmwareUpdateConfigurationString", firmwareUpdateConfigurationString);
            db.insertString("properties", "terminalCAPublicKeysString", terminalCAPublicKeysString);
            db.insertInteger("properties", "pinPadConnectionTimeout", pinPadConnectionTimeout);
            // Object fields use insertObjectIntoDb() to match selectObjectFromDb() in the load.
            db.insertObjectIntoDb("properties", "poiInformation", poiInformation);
            db.insertObjectIntoDb("properties", "rkiKeyAvailable", rkiKeyAvailable);
            db.insertInteger("properties", "USCommonDebitMode", usCommonDebitMode);
            // The amount confirmation flags are saved as their integer bits, matching the in-place
            // reads in loadFromDatabase().
            db.insertInteger("properties", "refundAmountConfirmationRequired", refundAmountConfirmationRequired.inputCapability);
            db.insertInteger("properties", "saleAmountConfirmationRequired", saleAmountConfirmationRequired.inputCapability);
            db.insertBoolean("properties", "deferredAuthsSupported", deferredAuthsSupported);
            db.insertInteger("properties", "deferredAuthRequestPeriod", deferredAuthRequestPeriod);
            db.insertInteger("properties", "deferredAuthDeclineRetryPeriod", deferredAuthDeclineRetryPeriod);
            db.insertBoolean("properties", "mobilePos", mobilePos);
            db.insertBoolean("properties", "pinPadConnectionTimeoutEnabled", pinPadConnectionTimeoutEnabled);
            db.insertInteger("properties", "requestQueueRandomTimeInterval", requestQueueRandomTimeInterval);
            db.insertInteger("properties", "requestQueueMinimumTimeInterval", requestQueueMinimumTimeInterval);
            db.insertInteger("properties", "requestQueueMaximumTimeInterval", requestQueueMaximumTimeInterval);
            db.insertInteger("properties", "operationHeadTimeout", operationHeadTimeout);
            db.insertInteger("properties", "operationPostTimeout", operationPostTimeout);
            db.insertInteger("properties", "transferModePullIntervalTimeout", transferModePullIntervalTimeout);
            db.insertBoolean("properties", "pciP2PESupported", pciP2PESupported);
            db.insertString("properties", "pciP2PEConfigurationString", pciP2PEConfigurationString);
            db.insertInteger("properties", "paymentPlatformStatusInterval", paymentPlatformStatusInterval);
            // registerMaintenanceSettings must be non-null here. Both of its initialisation paths fall
            // back to "EN=N".
            db.insertString("properties", "registerMaintenanceSettingsString", registerMaintenanceSettings.toSettingsString());
            db.insertInteger("properties", "manualCardDataInputCapability", manualCardDataInputCapability.inputCapability);
            // PanKeyEntryFlags is saved from value under the "panKeyEntrySupported" key, the same
            // key the load reads.
            db.insertInteger("properties", "panKeyEntrySupported", panKeyEntry.value);
            db.insertInteger("properties", "logFileStoreCountLimit", logFileStoreCountLimit);
            db.insertBoolean("properties", "autoConfirmSupported", autoConfirmSupported);
            db.insertCurrency("properties", "configurationCurrency", configurationCurrency);
            db.insertBoolean("properties", "accountVerificationCvmRequired", accountVerificationCvmRequired);
            db.insertInteger("properties", "accountVerificationSignatureCheckRequired", accountVerificationSignatureCheck.inputCapability);
            db.insertBoolean("properties", "preAuthsSupported", preAuthsSupported);
            db.insertInteger("properties", "accountVerificationAmount", accountVerificationAmount);
            db.insertString("properties", "xmlEncryptionCertificateString", xmlEncryptionCertificateString);
            db.insertBoolean("properties", "delayOnlineProcessingSupported", delayOnlineProcessingSupported);
            db.insertInteger("properties", "pinPadIdleMessageTimeout", pinPadIdleMessageTimeout);
            db.insertBoolean("properties", "voiceReferralsSupported", voiceReferralsSupported);
            db.insertInteger("properties", "connectToPinPadTimeout", connectToPinPadTimeout);
            db.insertBoolean("properties", "deviceTippingAmountConfirmationEnabled", deviceTippingAmountConfirmationEnabled);
            db.insertString("properties", "certificationIdentifier", certificationIdentifier);
            // booleanValue() fails on null, so both boxed Boolean fields must stay non-null.
            db.insertBoolean("properties", "speedOptimisationFeaturesSupported", speedOptimisationFeaturesSupported.booleanValue());
            db.insertInteger("properties", "collisionDetectionRate", collisionDetectionRate);
            db.insertBoolean("properties", "tapToMobileSupported", tapToMobileSupported.booleanValue());
            db.insertString("properties", "tapToMobileServerUrl", tapToMobileServerUrl);
            db.insertString("properties", "jwtAuthenticationUrl", jwtAuthenticationUrl);
            db.insertInteger("properties", "jwtExpiryPadding", jwtExpiryPadding);
            db.insertString("properties", "ttmClientId", ttmClientId);
            db.insertString("properties", "ttmClientSecret", ttmClientSecret);
            db.insertString("properties", "terminalCountryAlpha2Code", terminalCountryAlpha2Code);
            db.insertInteger("properties", "jwtExpiryTime", jwtExpiryTime);
            // The last key written in this transaction. A new non-live key needs a matching read
            // in loadFromDatabase().
            db.insertBoolean("properties", "merchantTippingSupported", merchantTippingSupported);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // save() runs after this transaction has ended, so the two sets commit separately. A
        // failure in save() leaves these writes in place.
        if (saveLiveSettings) {
            save();
        }
    }

    /**
     * The result comes from the shared TMS update properties, not from this copy's fields.
     */
    boolean isConfigurationValid() {
        return !TmsUpdateProperty.fetch().isConfigUpdateCritical();
    }

    /**
     * Read lazily from the database on first access and cached on this instance only.
     */
    TransactionDetails getLastTransactionDetails() {
        // A null result is not cached, so each call reads the database again until a value has
        // been stored.
        if (lastTransactionDetails == null) {
            lastTransactionDetails = (TransactionDetails)DatabaseHelper.fetch().selectObjectFromDb("transaction_details", "last_transaction_details");
        }
        return lastTransactionDetails;
    }

    /**
     * This is persisted immediately, without waiting for a save call.
     */
    void setLastCompletedTransactionDetails(TransactionDetails transactionDetails) throws ChipDnaMobileException {
        // The field is set before the insert, so this copy holds the new details even if the
        // insert throws.
        lastTransactionDetails = transactionDetails;
        // Written under the "transaction_details" table and key, not "properties", and never
        // copied into the master instance.
        DatabaseHelper.fetch().insertObjectIntoDb("transaction_details", "last_transaction_details", transactionDetails);
    }

    /**
     * Any change of application identifier invalidates the configuration, the SOAP session and
     * both registrations. When the current value is null, the block runs even if the new value is
     * also null.
     */
    void setApplicationIdentifier(String applicationIdentifier) throws ChipDnaMobileException {
        if (applicationIdentifier == null || applicationIdentifier.isEmpty()) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ApplicationIdentifierInvalid);
        }
        // A null current value counts as a change, as does any difference in case.
        if (this.applicationIdentifier == null || !this.applicationIdentifier.equals(applicationIdentifier)) {
            configDirty = true;
            // setRegisterRequired(true) already sets the tap-to-mobile flag, so the next call
            // leaves it unchanged.
            setRegisterRequired(true);
            setTapToMobileRegisterRequired(true);
            soapSettingsDirty = true;

            this.applicationIdentifier = applicationIdentifier;
        }
    }

    /**
     * Returns "" until setApplicationIdentifier() or a stored value provides an identifier.
     */
    String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    /*****************************************************************************
     * Return the product name
     ****************************************************************************/
    static String getSoftwareName(){
        return PRODUCT_NAME;
    }

    /*****************************************************************************
     * Return the product version
     ****************************************************************************/
    static String getSoftwareVersion(){
        return VERSION;
    }

    /**
     * The product version without the build number.
     */
    static String getSoftwareVersionName(){
        return VERSION_NAME;
    }

    static String getStarfishName(){
        return STARFISH_NAME;
    }

    /**
     * True by default from setLiveDefaults(), unless a stored value or setRedirectToDev(true) has
     * changed it.
     */
    boolean isLiveMode() {
        return liveMode;
    }

    /**
     * Switching mode marks the configuration and SOAP settings dirty and forces both registrations
     * again. Setting the same value changes nothing.
     */
    void setLiveMode(boolean liveMode) {
        if (this.liveMode != liveMode) {
            configDirty = true;
            setRegisterRequired(true);
            setTapToMobileRegisterRequired(true);
            soapSettingsDirty = true;
        }

        this.liveMode = liveMode;
    }

    boolean redirectToDevEnabled() {
        return redirectToDev;
    }

    void setRedirectToDev(boolean redirectToDev) {
        // The same invalidation as setLiveMode(), triggered here by a change of the redirect flag.
        if (this.redirectToDev != redirectToDev) {
            configDirty = true;
            setRegisterRequired(true);
            setTapToMobileRegisterRequired(true);
            soapSettingsDirty = true;
        }
        // Enabling redirectToDev also forces liveMode off. The flag set here is written directly,
        // not through setLiveMode().
        if (redirectToDev) {
            // Turning redirectToDev off does not turn liveMode back on.
            liveMode = false;
        }
        this.redirectToDev = redirectToDev;
    }

    /**
     * Null until parseCountryCode() succeeds or a stored value is loaded.
     */
    String getCountryCode() {
        return countryCode;
    }

    /**
     * The value must be exactly three numeric characters, e.g. "826".
     */
    void parseCountryCode(String value) throws ConfigurationException {
        if (value.length() != 3) {
            throw new ConfigurationException(ConfigurationErrorCode.CountryCodeFormatError);
        }

        // isNumeric() runs after the length check, so "82a" fails here, while "8260" has already
        // failed above.
        if (ChipDnaMobileUtils.isNumeric(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.CountryCodeFormatError);
        }

        countryCode = value;
    }

    /**
     * May be null, since setLiveDefaults() leaves it unset until setCurrency(),
     * tryToSetDefaultCurrency() or a stored value supplies one.
     */
    Currency getCurrency() {
        return currency;
    }

    /**
     * Returns null when no merchant accounts are configured, and callers must handle that.
     */
    Map<PaymentMethod, ArrayList<Currency>> getAvailableCurrencies() {
        // Goes through getMerchantAccounts(), so this call may parse and cache the accounts.
        MerchantAccounts merchantAccounts = getMerchantAccounts();
        if (merchantAccounts == null) {
            return null;
        }
        return merchantAccounts.getAcceptedCurrencies();
    }

    /**
     * Looks for the currency by character code in the Card, then Cash, then Cheque lists. It
     * stores the matching instance from the merchant accounts, not the argument.
     */
    void setCurrency(Currency currency) throws ConfigurationException {
        Map<PaymentMethod, ArrayList<Currency>> currencies = getAvailableCurrencies();
        // A null argument and a missing merchant-account set report the same CurrencyNotFound
        // code.
        if (currency == null || currencies == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
        }
        // Matching uses only getCharCode(), so any Currency carrying a listed code is accepted. A
        // payment method absent from the map is passed to findCurrency() as a null list.
        Currency acceptedCurrency = ChipDnaMobileUtils.findCurrency(currency.getCharCode(), currencies.get(PaymentMethod.Card));
        if (acceptedCurrency == null) {
            acceptedCurrency = ChipDnaMobileUtils.findCurrency(currency.getCharCode(), currencies.get(PaymentMethod.Cash));
        }
        if (acceptedCurrency == null) {
            acceptedCurrency = ChipDnaMobileUtils.findCurrency(currency.getCharCode(), currencies.get(PaymentMethod.Cheque));
        }
        if (acceptedCurrency == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyNotFound);
        }
        // No dirty flag is set. The new currency reaches the master on the next save().
        this.currency = acceptedCurrency;
    }

    /**
     * A currency is chosen only when each enabled payment method lists exactly one. For example,
     * Card [GBP] with cash enabled and Cash [GBP] selects GBP, while Cash [EUR] returns false.
     * Card is always checked; Cash and Cheque only when supported.
     */
    boolean tryToSetDefaultCurrency() {
        // A null map makes every findSingleCurrency() call return null, so the method then returns
        // false.
        Map<PaymentMethod, ArrayList<Currency>> acceptedCurrencies = getAvailableCurrencies();
        Currency selectedCurrency = findSingleCurrency(acceptedCurrencies, PaymentMethod.Card);
        if (areCashTransactionsSupported()){
            Currency acceptedCurrency = findSingleCurrency(acceptedCurrencies, PaymentMethod.Cash);
            // A mismatch between two single-currency lists stops the search instead of picking
            // one. Codes are compared ignoring case.
            if ((selectedCurrency != null && acceptedCurrency != null) && !selectedCurrency.getCharCode().equalsIgnoreCase(acceptedCurrency.getCharCode())) {
                return false;
            }
            // Cash supplies the currency only when Card did not.
            if (selectedCurrency == null) {
                selectedCurrency = acceptedCurrency;
            }
        }
        // Cheque gets the same check, against whichever currency Card or Cash supplied.
        if (areChequeTransactionsSupported()){
            Currency acceptedCurrency = findSingleCurrency(acceptedCurrencies, PaymentMethod.Cheque);
            if ((selectedCurrency != null && acceptedCurrency != null) && !selectedCurrency.getCharCode().equalsIgnoreCase(acceptedCurrency.getCharCode())) {
                return false;
            }
            if (selectedCurrency == null) {
                selectedCurrency = acceptedCurrency;
            }
        }
        // The choice is written straight to the working currency, without the lookup that
        // setCurrency() performs.
        if (selectedCurrency != null) {
            currency = selectedCurrency;
            return true;
        }
        return false;
    }
    /**
     * Returns the single entry only when the method has exactly one currency. An absent or
     * multi-currency list gives null.
     */
    private Currency findSingleCurrency(Map<PaymentMethod, ArrayList<Currency>> acceptedCurrencies, PaymentMethod paymentMethod) {
        // Example: {Card: [GBP, EUR]} gives null for Card, which leaves the choice to Cash or
        // Cheque when they are enabled.
        if (acceptedCurrencies != null && acceptedCurrencies.get(paymentMethod) != null && acceptedCurrencies.get(paymentMethod).size() == 1) {
            return acceptedCurrencies.get(paymentMethod).get(0);
        }
        return null;
    }

    /**
     * Expected format is "code,ALPHA,exponent,description", e.g. "826,GBP,2,Pound Sterling". The
     * description is everything after the third comma, so it may itself contain commas.
     */
    void parseConfigurationCurrency(String value) throws ConfigurationException {
        // start and end walk the value field by field. Each substring stops just before the next
        // comma.
        try {
            int start = 0;
            int end = value.indexOf(',');
            // A missing comma makes indexOf return -1 and substring throw
            // IndexOutOfBoundsException. That exception is mapped to CurrencyFormatError below.
            String charCode = value.substring(start, end);

            // The first field must be exactly three characters and then pass isNumeric(), e.g.
            // "826".
            if (charCode.length() != 3) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }

            if (ChipDnaMobileUtils.isNumeric(charCode) == false) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }

            // The second field starts just after the first comma.
            start = end + 1;
            end = value.indexOf(',', start);
            String alphaCode = value.substring(start, end);

            if (alphaCode.length() != 3) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }

            // The alpha code accepts only the uppercase ASCII letters A to Z.
            for (int i = 0; i < 3; i++) {
                char c = alphaCode.charAt(i);
                if (c < 'A' || c > 'Z') {
                    throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
                }
            }

            start = end + 1;
            end = value.indexOf(',', start);
            String eStr = value.substring(start, end);

            // The exponent must be a single character that passes isNumeric().
            if (eStr.length() != 1) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }
            if (ChipDnaMobileUtils.isNumeric(eStr) == false) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }

            String description = value.substring(end + 1);

            // An empty description, as in "826,GBP,2,", is rejected.
            if (description.length() == 0) {
                throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
            }

            // Trace for "826,GBP,2,Pound Sterling": the fields give "826", "GBP", 2 and "Pound
            // Sterling". They are passed to the constructor in the order numeric code,
            // description, alpha code, exponent.
            configurationCurrency = new Currency(charCode, description, alphaCode, Integer.parseInt(eStr));
        } catch (IndexOutOfBoundsException e) {
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
        } catch (NumberFormatException e) {
            // parseInt only sees a checked one-character field. Any failure is reported with the
            // same code as the other format errors.
            throw new ConfigurationException(ConfigurationErrorCode.CurrencyFormatError);
        }
    }

    /**
     * Null until parseConfigurationCurrency() succeeds or a stored value is loaded.
     */
    Currency getConfigurationCurrency() {
        return configurationCurrency;
    }

    String getMerchantNameAddress() {
        return merchantNameAddress;
    }

    /**
     * The text must be 1 to 100 characters long.
     */
    void parseMerchantNameAddress(String value) throws ConfigurationException {
        // Length counts Java chars, so the 100-character limit is measured in UTF-16 units.
        if ((value.length() < 1) || (value.length() > 100)) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantNameAddressFormatError);
        }

        merchantNameAddress = value;
    }

    String getReceiptHeader() {
        return receiptHeader;
    }

    void setReceiptHeader(String value) {
        // Stored without validation, and null is accepted. The footer setter below behaves the
        // same way.
        receiptHeader = value;
    }

    String getReceiptFooter() {
        return receiptFooter;
    }

    void setReceiptFooter(String value) {
        receiptFooter = value;
    }

    /**
     * Returns the stored Vector itself, so a caller that changes it changes this copy's list and
     * any copy sharing it.
     */
    Vector<String> getReceiptCopyToEmailAddresses() {
        return receiptCopyEmails;
    }

    /**
     * Splits on commas and keeps empty entries between commas, but not a trailing one. For
     * example, "a,,b," gives ["a", "", "b"] and "" gives an empty list.
     */
    void parseReceiptCopyEmails(String value) {
        // A new Vector replaces the old one, so a copy that shared the previous list keeps it
        // unchanged.
        receiptCopyEmails = new Vector<String>();
        String email;

        int start = 0;
        int end = value.indexOf(',');

        // Each comma ends one entry, so two commas in a row add an empty string.
        while (end != -1) {
            email = value.substring(start, end);
            receiptCopyEmails.addElement(email);

            start = end + 1;
            end = value.indexOf(',', start);
        }

        // Example: for "a,b" the loop adds "a" and this step adds "b". For "a,b," start reaches
        // the length, so nothing more is added.
        if (start < value.length()) {
            email = value.substring(start);
            receiptCopyEmails.addElement(email);
        }
    }

    String getCardEaseTerminalId() {
        return cardEaseTerminalId;
    }

    /**
     * Only a real change of value marks the configuration dirty.
     */
    void setCardEaseTerminalId(String value) throws ChipDnaMobileException {
        // Validation runs before the comparison, so an invalid value throws even when it equals
        // the stored one.
        if (!ChipDnaMobileUtils.isValidTerminalID(value)){
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.CardEaseTerminalId);
        }

        // A new terminal ID marks the configuration dirty but does not force registration.
        if (value.equals(cardEaseTerminalId) == false) {
            configDirty = true;
            cardEaseTerminalId = value;
        }
    }

    String getCardEaseTransactionKey() {
        return transactionKey;
    }

    void setTransactionKey(String transactionKey) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidTransactionKey(transactionKey)){
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TransactionKey);
        }

        // Same rule as the terminal ID: a change marks only the configuration dirty.
        if (transactionKey.equals(this.transactionKey) == false) {
            configDirty = true;
            this.transactionKey = transactionKey;
        }
    }

    String getTapToMobileTerminalId() {
        return tapToMobileTerminalId;
    }

    /**
     * Unlike the CardEase setters, this one does not mark the configuration dirty or force
     * registration. It reports a failure with the CardEaseTerminalId error code.
     */
    void setTapToMobileTerminalId(String terminalId) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidTerminalID(terminalId)){
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.CardEaseTerminalId);
        }

        if (!terminalId.equals(tapToMobileTerminalId)) {
            tapToMobileTerminalId = terminalId;
        }
    }

    String getTapToMobileTransactionKey() {
        return tapToMobileTransactionKey;
    }

    void setTapToMobileTransactionKey(String transactionKey) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidTransactionKey(transactionKey)){
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.TransactionKey);
        }

        // Validated like setTransactionKey(), but a change sets no dirty flag.
        if (!transactionKey.equals(tapToMobileTransactionKey)) {
            tapToMobileTransactionKey = transactionKey;
        }
    }

    String getClientIdOverride(){
        return clientIdOverride;
    }

    /**
     * The argument must be non-null, because equals() is called on it.
     */
    void setClientIdOverride(String clientIdOverride){
        if (!clientIdOverride.equals(this.clientIdOverride)) {
            this.clientIdOverride = clientIdOverride;
        }
    }

    String getClientSecretOverride(){
        return clientSecretOverride;
    }

    void setClientSecretOverride(String clientSecretOverride){
        // Same rules as setClientIdOverride(): the argument must be non-null, and no dirty flag is
        // set.
        if (!clientSecretOverride.equals(this.clientSecretOverride)) {
            this.clientSecretOverride = clientSecretOverride;
        }
    }

    /**
     * Returns "" when no key has been set.
     */
    String getApiKey() {
        return apiKey;
    }


    /**
     * A new non-empty key invalidates the configuration and both registrations, and clears all
     * terminal IDs and transaction keys, which belong to the old key. A null or empty key only
     * clears a previously set key.
     */
    void setApiKey(String apiKey) throws ChipDnaMobileException {
        // Only a non-empty key is validated. Null and empty go to the else branch without
        // validation.
        if (apiKey != null && !apiKey.isEmpty()) {
            if (!ChipDnaMobileUtils.isValidApiKey(apiKey)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.ApiKey);
            }

            if (!apiKey.equals(this.apiKey)) {
                configDirty = true;
                setRegisterRequired(true);
                setTapToMobileRegisterRequired(true);

                this.apiKey = apiKey;
                // These fields are written directly, not through their setters, so no validation
                // runs on the empty values.
                this.cardEaseTerminalId = "";
                this.transactionKey = "";
                this.tapToMobileTerminalId = "";
                this.tapToMobileTransactionKey = "";
            }
        } else if (this.apiKey != null && !this.apiKey.isEmpty()) {
            configDirty = true;
            this.apiKey = "";
        }
    }

    String getPosGuid() {
        return posGuid;
    }

    /**
     * The argument must be non-null. A change forces registration, which also forces tap-to-mobile
     * registration through setRegisterRequired().
     */
    void setPosGuid(String posGuid) {
        // Unlike setApiKey(), this setter does not clear any terminal ID or key.
        if (!posGuid.equals(this.posGuid)) {
            configDirty = true;
            setRegisterRequired(true);

            this.posGuid = posGuid;
        }
    }

    String getTtmPoiIdentifier() {
        return ttmPoiIdentifier;
    }

    void setTtmPoiIdentifier(String ttmPoiIdentifier) {
        // Stored without validation or dirty flags, and null is accepted.
        this.ttmPoiIdentifier = ttmPoiIdentifier;
    }

    String getWebMISUsername() {
        return webMisUsername;
    }

    /**
     * The username must pass email-address validation. Only a real change marks the SOAP settings
     * dirty.
     */
    void setWebMISUsername(String value) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidEmailAddress(value)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.WebMISUsername);
        }

        // A null current value counts as a change.
        if (webMisUsername == null || webMisUsername.equals(value) == false) {
            soapSettingsDirty = true;

            webMisUsername = value;
        }
    }

    String getWebMISPassword() {
        return webMisPassword;
    }

    void setWebMISPassword(String value) throws ChipDnaMobileException {
        if (!ChipDnaMobileUtils.isValidPassword(value)){
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.WebMISPassword);
        }

        if (webMisPassword == null || webMisPassword.equals(value) == false) {
            soapSettingsDirty = true;

            webMisPassword = value;
        }
    }

    /**
     * Null until a non-empty value is set or a stored value is loaded.
     */
    String getSoapUsername() {
        return soapUsername;
    }

    /**
     * A null value throws. An empty value marks the SOAP settings dirty but keeps the stored
     * username. The value may be at most 50 characters.
     */
    void setSoapUsername(String value) throws ConfigurationException {
        if (value == null) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPUsernameFormatError);
        }

        if (value.length() == 0) {
            soapSettingsDirty = true;
            return;
        }
        // 51 or more characters throw, while exactly 50 is accepted.
        if (value.length() > 50) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPUsernameFormatError);
        }

        // The dirty flag is set even when the new value equals the stored one.
        soapSettingsDirty = true;
        soapUsername = value;
    }

    String getSoapPassword() {
        return soapPassword;
    }

    /**
     * Like setSoapUsername(), an empty value marks the settings dirty and keeps the stored
     * password.
     */
    void setSoapPassword(String value) throws ConfigurationException {
        if (value == null) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPPasswordFormatError);
        }

        if (value.length() == 0) {
            soapSettingsDirty = true;
            return;
        }

        if (ChipDnaMobileUtils.isValidPassword(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.SOAPPasswordFormatError);
        }

        // As with the username, the dirty flag is set whenever a non-empty valid value arrives.
        soapSettingsDirty = true;
        soapPassword = value;
    }

    boolean hasSoapCredentials() {
        // Only null counts as missing. An empty string would count as present.
        return (soapUsername != null && soapPassword != null);
    }

    /**
     * WebMIS credentials count only when SOAP credentials exist as well, and both WebMIS fields
     * are non-empty.
     */
    boolean isTransactionHistorySupported() {
        if (!hasSoapCredentials()) {
            return false;
        }
        return (webMisUsername != null && webMisUsername.length() > 0 && webMisPassword != null && webMisPassword.length() > 0);
    }

    String getServerUrl() {
        return serverUrl;
    }

    void setServerUrl(String serverUrl) {
        // Stored without validation or dirty flags.
        this.serverUrl = serverUrl;
    }

    String getRegistrationUrl() {
        return registrationUrl;
    }

    /**
     * A non-null value must parse as a URL. Setting it or clearing it changes the configuration
     * and registration state only when the value actually differs.
     */
    void setRegistrationUrl(String registrationUrl) throws ChipDnaMobileException {
        if (registrationUrl != null) { // If we're setting an actual value
            try {
                // The URL object is built only to test the syntax and is then dropped. The string
                // is what gets stored.
                new URL(registrationUrl);
            } catch (MalformedURLException ex) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.RegistrationUrl);
            }
            if (!registrationUrl.equals(this.registrationUrl)) { // If the registration URL is changing
                this.registrationUrl = registrationUrl;
                configDirty = true;
                setRegisterRequired(true);
                setTapToMobileRegisterRequired(true);
            }
        } else { // If we're clearing the value, but only if it was set to start with
            if (this.registrationUrl != null) {
                this.registrationUrl = null;
                configDirty = true;
                setRegisterRequired(true);
                setTapToMobileRegisterRequired(true);
            }
        }
    }

    int getServerTimeout() {
        return serverTimeout;
    }

    /**
     * The value must be a non-negative integer, and 0 is accepted.
     */
    void parseServerTimeout(String value) throws ConfigurationException {
        // The initial 0 is never used: parseInt either returns a value or the catch throws.
        int v = 0;
        try {
            v = Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.ServerTimeoutFormatError);
        }
        if (v < 0) {
            throw new ConfigurationException(ConfigurationErrorCode.ServerTimeoutFormatError);
        }
        serverTimeout = v;
    }

    String getTerminalSerialNumber() {
        return terminalSerialNumber;
    }

    /**
     * The value must be exactly 8 characters and pass serial-number validation.
     */
    void parseTerminalSerialNumber(String value) throws ConfigurationException {
        if (value.length() != 8) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalSerialNumberFormatError);
        }

        // The length check runs first, so isValidSerialNumber() only sees 8-character values.
        if (ChipDnaMobileUtils.isValidSerialNumber(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalSerialNumberFormatError);
        }

        terminalSerialNumber = value;
    }

    String getTerminalLanguage() {
        return terminalLanguage;
    }

    /**
     * Expected format is "ll,ccc", a two-letter language and a three-character charset; only the
     * language is stored. An empty value clears the language. The language is assigned before the
     * charset is checked, so a charset error is thrown after the field has changed.
     */
    void parseTerminalLanguage(String value) throws ConfigurationException {
        // Empty stores "" rather than null, so the result differs from the null default.
        if (value.length() == 0) {
            terminalLanguage = "";
            return;
        }

        // split() drops trailing empty fields, so "en," gives one element and fails the next
        // check.
        String[] elements = value.split(",");

        if (elements.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }

        String lang = elements[0];

        if (lang.length() != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }

        if (ChipDnaMobileUtils.isValidLanguageCode(lang) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }

        terminalLanguage = lang;

        String charset = elements[1];

        if (charset.length() != 3) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }

        // The charset goes through the same isValidLanguageCode() check as the language. Only the
        // length rule differs.
        if (ChipDnaMobileUtils.isValidLanguageCode(charset) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalLanguageFormatError);
        }
    }

    String getPhoneNumberTrunkPrefix() {
        return phoneNumberTrunkPrefix;
    }

    String getPhoneNumberInternationalCallingCode() {
        return phoneNumberInternationalCallingCode;
    }

    /**
     * Expected format is "callingCode,trunkPrefix", e.g. "44,0". The calling code is 1 to 7 digits
     * and the trunk prefix is 0 to 2 digits. An empty value restores the defaults "44" and "0".
     */
    void parsePhoneNumberPrefixes(String value) throws ConfigurationException {
        if (value.length() == 0) {
            phoneNumberTrunkPrefix = "0";
            phoneNumberInternationalCallingCode = "44";
            return;
        }

        // The limit of -1 keeps a trailing empty field, so "44," is accepted and gives an empty
        // trunk prefix.
        String[] elements = value.split(",", -1);
        if (elements.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
        }

        String prefix = elements[0];
        if ((prefix.length() == 0) || (prefix.length() > 7)) {
            throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
        }
        if (ChipDnaMobileUtils.isNumeric(prefix) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
        }
        phoneNumberInternationalCallingCode = prefix;

        prefix = elements[1];

        // An empty trunk prefix is allowed and stored as "".
        if ((prefix.length() != 0)) {
            if ((prefix.length() > 2) || (ChipDnaMobileUtils.isNumeric(prefix) == false)) {
                throw new ConfigurationException(ConfigurationErrorCode.InternationalDiallingCodeFormatError);
            }
        }

        // Example: "353,0" stores calling code "353" and prefix "0", while "1," stores "1" and an
        // empty prefix.
        phoneNumberTrunkPrefix = prefix;
    }

    String getDefaultTerminalId() {
        // Returns the value of getCardEaseTerminalId(). The tap-to-mobile terminal ID is never
        // returned here.
        return this.getCardEaseTerminalId();
    }

    /**
     * The value is parsed only to reject bad formats. The cache is cleared so that
     * getMerchantAccounts() re-parses the stored string.
     */
    void parseMerchantAccounts(String value) throws ConfigurationException {
        if (value == null || value.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantAccountsFormatError);
        }

        //This code is simply to test the format of the value.
        MerchantAccounts merchantAccounts = MerchantAccounts.parse(value);
        if (merchantAccounts == null) {
            throw new ConfigurationException(ConfigurationErrorCode.MerchantAccountsFormatError);
        }
        this.merchantAccounts = null;
        merchantAccountsString = value;
    }

    /**
     * Parsed lazily and cached. If the stored string cannot be parsed, it is dropped and null is
     * returned.
     */
    /**
     * The merchant identifier of the first merchant account, or null without merchant accounts.
     */
    String getMerchantId() {
        MerchantAccounts accounts = getMerchantAccounts();
        // Each step is checked, so a null accounts object, an empty list or missing merchant
        // details all give null.
        if (accounts == null || accounts.merchantAccounts.isEmpty() || accounts.merchantAccounts.get(0).getMerchantDetails() == null) {
            return null;
        }
        // Only the first account is used. Identifiers of later accounts are not read.
        return accounts.merchantAccounts.get(0).getMerchantDetails().getMerchantIdentifier();
    }

    MerchantAccounts getMerchantAccounts() {
        // The cache is built only when it is empty and the text is non-empty. Otherwise the
        // current cache is returned, which may be null.
        if (merchantAccounts == null && merchantAccountsString != null && merchantAccountsString.length() > 0) {
            merchantAccounts = MerchantAccounts.parse(merchantAccountsString);
            if (merchantAccounts == null) {
                merchantAccountsString = null; //This should never happen - it's parsed during config file read so the format must be correct
                return null;
            }
        }
        return merchantAccounts;
    }

    boolean getSignatureCaptureSupported() {
        return signatureCaptureSupported;
    }

    /**
     * A single "Y" or "N" is accepted. An empty value means false, and longer values or other
     * characters throw. Many of the flag parsers below follow the same pattern.
     */
    void parseSignatureCaptureSupported(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SignatureCaptureSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                signatureCaptureSupported = true;
            }
            else if (ch == 'N') {
                signatureCaptureSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.SignatureCaptureSupportedFormatError);
            }
        }
        else {
            signatureCaptureSupported = false;
        }
    }

    boolean isSignatureCheckRequired() {
        return signatureCheckRequired;
    }

    /**
     * Unlike the other Y/N flags, an empty value here means true.
     */
    void parseSignatureCheckRequired(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredFormatError);
        }
        if (value.length() == 1) {
            char ch = value.charAt(0);
            if (ch == 'Y') {
                signatureCheckRequired = true;
            }
            else if (ch == 'N') {
                signatureCheckRequired = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredFormatError);
            }
        }
        else {
            signatureCheckRequired = true;
        }
    }

    /**
     * Combines the on-device and end-of-day flags. The merchant tipping flag plays no part.
     */
    ChipDnaMobileTippingEnum isGratuitySupportAvailable() {
        // Example: on-device only gives OnDevice, both flags give Both, and neither gives None.
        if (onDeviceTippingSupported && endOfDayTippingSupported) {
            return ChipDnaMobileTippingEnum.Both;
        }
        if (onDeviceTippingSupported) {
            return ChipDnaMobileTippingEnum.OnDevice;
        }
        if (endOfDayTippingSupported) {
            return ChipDnaMobileTippingEnum.EndOfDay;
        }
        return ChipDnaMobileTippingEnum.None;
    }

    boolean isSignatureCheckRequiredWhenNoCvm() {
        return signatureCheckRequiredWhenNoCvm;
    }

    void parseSignatureCheckRequiredWhenNoCvm(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredNoCvmFormatError);
        }
        if (value.length() == 1) {
            char ch = value.charAt(0);
            if (ch == 'Y') {
                signatureCheckRequiredWhenNoCvm = true;
            }
            else if (ch == 'N') {
                signatureCheckRequiredWhenNoCvm = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.SignatureCheckRequiredNoCvmFormatError);
            }
        }
        else {
            signatureCheckRequiredWhenNoCvm = false;
        }
    }

    boolean isNoCvmRefundsSupported() {
        return noCvmRefundsSupported;
    }

    /**
     * An empty value means false, although the default in setDefaults() is true.
     */
    void parseNoCvmRefundsSupported(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.NoCvmRefundsSupportedFormatError);
        }
        if (value.length() == 1) {
            char ch = value.charAt(0);
            if (ch == 'Y') {
                noCvmRefundsSupported = true;
            }
            else if (ch == 'N') {
                noCvmRefundsSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.NoCvmRefundsSupportedFormatError);
            }
        }
        else {
            noCvmRefundsSupported = false;
        }
    }

    /**
     * The value must hold four or five comma-separated flags; see parseSignatureFlags().
     */
    void parseRefundSignatureCheckRequired(String value) throws ConfigurationException {
        // A null result means there were fewer than four fields or a non-numeric field.
        InputCapability f = parseSignatureFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.RefundSignatureCheckRequiredFormatError);
        }
        // A new object is assigned, so copies that shared the old InputCapability keep their bits.
        refundSignatureCheck = f;
    }

    /**
     * This is true when either bit 0x4 or bit 0x8 is set.
     */
    boolean isContactlessRefundSignatureRequired() {
        return ((refundSignatureCheck.inputCapability & InputCapability.CONTACTLESS_EMV) == InputCapability.CONTACTLESS_EMV) || ((refundSignatureCheck.inputCapability & InputCapability.CONTACTLESS_MAG) == InputCapability.CONTACTLESS_MAG);
    }

    boolean isMagRefundSignatureRequired() {
        // Tests the bit that the second field of the refund setting sets.
        return ((refundSignatureCheck.inputCapability & InputCapability.MAGSTRIPE) == InputCapability.MAGSTRIPE);
    }

    /**
     * The optional fifth refund signature flag (0x10).
     */
    boolean isRefundSignatureSuppressed() {
        return ((refundSignatureCheck.inputCapability & 0x10) == 0x10);
    }

    boolean isContactRefundSignatureRequired() {
        // Tests the bit that the first field of the refund setting sets.
        return ((refundSignatureCheck.inputCapability & InputCapability.EMV) == InputCapability.EMV);
    }

    /**
     * May be "", may be null after clearPinPad(), or may hold a name that setPinPad() accepted.
     */
    String getPinPadName() {
        return pinPadName;
    }

    /**
     * The Bluetooth address of the chosen pin pad, kept with the live settings like its name.
     */
    String getBluetoothDeviceId() {
        return bluetoothDeviceId;
    }

    void setBluetoothDeviceId(String bluetoothDeviceId) {
        this.bluetoothDeviceId = bluetoothDeviceId;
    }

    /**
     * This clears the connection only in memory; it is persisted on the next save().
     */
    void clearPinPad() {
        // The name and connection type become null, unlike the "" they start as in
        // setLiveDefaults().
        pinPadName = null;
        connectionType = null;
        pinPadIpAddress = null;
        // Nothing else changes here: no dirty flag, registration flag or POI information is
        // touched.
        pinPadPort = 0;
    }

    /**
     * Validates the model, then the connection type allowed for that model family, then the IPv4
     * address and port for TCP/IP only. Any real change clears the TMS kernel version and POI
     * information, requests a pin pad check and forces registration.
     */
    void setPinPad(String pinPadName, String connectionType, String pinPadIpAddress, String pinPadPort) throws ChipDnaMobileException {
        boolean changed = false;

        //Validate the model/connection type
        //Check pin pad is supported
        if (!PinPadUtils.isValidPinPadName(pinPadName)) {
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadNameInvalid);
        }

        // Connection types are compared without regard to case.
        if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
            //Only Miuras can use TCPIP
            if (!PinPadUtils.isMiuraPinPad(pinPadName)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
        } else if ("USB_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
            //Only Miura and ID TECH devices can use USB
            if( !PinPadUtils.isMiuraPinPad(pinPadName) &&
                !PinPadUtils.isIdTechPinPad(pinPadName)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
        } else if ("BLUETOOTH_LE_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
            //Only BBPOS and ID TECH devices can use Bluetooth LE
            if( !PinPadUtils.isChipperPinPad(pinPadName) &&
                !PinPadUtils.isIdTechPinPad(pinPadName)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
        } else if ("BLUETOOTH_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
            //Only Miura and Datecs devices can use Bluetooth
            if( !PinPadUtils.isMiuraPinPad(pinPadName) &&
                !PinPadUtils.isBluepad50PinPad(pinPadName)) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
            }
        } else {
            //Unsupported connection type
            throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadConnectionTypeInvalid);
        }

        if ("TCPIP_CONNECTION_TYPE".equalsIgnoreCase(connectionType)) {
            //Validate IP address and port
            if (pinPadIpAddress == null || pinPadIpAddress.length() < 1 || pinPadIpAddress.length() > 15) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadIpAddressInvalid);
            }

            //Ensure the IP address is a valid IPv4 address
            if (!pinPadIpAddress.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadIpAddressInvalid);
            }

            // Only 1 to 5 numeric characters are accepted here; the range is checked after parsing.
            if (pinPadPort.length() < 1 || pinPadPort.length() > 5 || ChipDnaMobileUtils.isNumeric(pinPadPort) == false) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadPortInvalid);
            }

            int intPinPadPort;
            try {
                // At most five digits cannot overflow an int, and the range check comes next. A
                // port of "0" passes these checks.
                intPinPadPort = Integer.parseInt(pinPadPort);
            } catch (NumberFormatException e) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadPortInvalid);
            }
            // Example: "65535" is accepted and "65536" throws.
            if (intPinPadPort > 65535) {
                throw new ChipDnaMobileException(ChipDnaMobileErrorCode.PinPadPortInvalid);
            }

            // The IP address and port are compared and stored only for TCP/IP. Other types leave
            // the previous values in place.
            if (this.pinPadPort != intPinPadPort || this.pinPadIpAddress == null || !this.pinPadIpAddress.equals(pinPadIpAddress)) {
                changed = true;
                this.pinPadPort = intPinPadPort;
                this.pinPadIpAddress = pinPadIpAddress;
            }
        }

        // A null current name counts as a change.
        if (this.pinPadName == null || !this.pinPadName.equals(pinPadName)) {
            changed = true;
            this.pinPadName = pinPadName;
        }

        // The connection type is compared without regard to case, so a change of case alone does
        // not count as a change.
        if (this.connectionType == null || !this.connectionType.equalsIgnoreCase(connectionType)) {
            changed = true;
            this.connectionType = connectionType;
        }

        if (changed) {
            configDirty = true;
            // These two fields belong to the non-live set, so saveInternalProperties() is needed
            // to persist their reset, while the name and connection need save().
            lastTmsKernelVersion = "";
            poiInformation = null;

            // A separate shared singleton flag, set at once and outside both save flows.
            ChipDnaMobileLocalProperties.INSTANCE.setPinPadCheckRequired(true);
            setRegisterRequired(true);
        }
    }

    /**
     * Returned with the same case the caller gave to setPinPad().
     */
    String getPinPadConnectionType() {
        return connectionType;
    }

    String getPinPadIpAddress() {
        return pinPadIpAddress;
    }

    /**
     * 0 when no TCP/IP port has been set.
     */
    int getPinPadPort() {
        return pinPadPort;
    }

    String getFriendlyPinPadName() {
        // Returns the same stored pinPadName as getPinPadName().
        return pinPadName;
    }

    /**
     * Reset to "" by setPinPad() whenever the pin pad changes.
     */
    String getLastTmsKernelVersion() {
        return lastTmsKernelVersion;
    }

    /**
     * Stored without validation and persisted by saveInternalProperties().
     */
    void setLastTmsKernelVersion(String value) {
        lastTmsKernelVersion = value;
    }

    String getOperatorPin() {
        return operatorPin;
    }

    /**
     * The PIN is stored as given, and must be empty or exactly four characters that pass the
     * numeric check.
     */
    void parseOperatorPin(String value) throws ConfigurationException {
        // Example: "" and "1234" pass the length check, while "123" and "12345" throw.
        if ((value.length() != 0) && (value.length() != 4)) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinFormatError);
        }

        if (ChipDnaMobileUtils.isNumeric(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinFormatError);
        }

        operatorPin = value;
    }

    boolean isOperatorPinRequiredForRefunds() {
        return operatorPinRequiredForRefunds;
    }

    boolean isOperatorPinRequired() {
        return operatorPinRequiredForVerification;
    }

    /**
     * Default 3. Only a "Y" verification setting that includes a count replaces it.
     */
    int getOperatorPinMaxAttempts() {
        return operatorPinVerificationRetries;
    }

    /**
     * Only the first comma-separated field is read, and it must be "Y" or "N".
     */
    void parseOperatorPinRequiredForRefunds(String value) throws ConfigurationException {
        if(value.length() < 1){
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        // Extra fields, as in "Y,5", are split off and ignored.
        String[] values = value.split(",");

        if(values.length <1){
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        String refundsRequiredPin = values[0];

        if((refundsRequiredPin.length() != 1)){
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        if(!(refundsRequiredPin.equals("Y")) && !(refundsRequiredPin.equals("N"))){
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForRefundsFormatError);
        }

        operatorPinRequiredForRefunds = (refundsRequiredPin.equals("Y"));
    }

    /**
     * Expected format is "Y,retries" or "N", e.g. "Y,3". The retry count is required and parsed
     * only when the first field is "Y".
     */
    void parseOperatorPinRequiredForVerification(String value) throws ConfigurationException {
        if(value.length() < 1){
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        String[] values = value.split(",");

        if(values.length < 1){
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        //mandatory portion
        String verificationRequiredPin = values[0];

        if(verificationRequiredPin.length() != 1){
           throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        if(!(verificationRequiredPin.equals("Y")) && !(verificationRequiredPin.equals("N"))) {
            throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
        }

        // The flag is stored before the retry count is checked, so "Y" alone throws after
        // verification has already been enabled.
        operatorPinRequiredForVerification = (verificationRequiredPin.equals("Y"));

        //optional portion
        if(operatorPinRequiredForVerification){
            // Three characters is the shortest "Y,n" form.
            if(value.length() < 3){
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }

            // A value such as "Y,," passes the length check but splits to a single element and
            // throws here.
            if(values.length < 2){
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }

            String verificationPinRetries = values[1];

            if(verificationPinRetries.length() < 1){
               throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }

            try {
                // Example: "Y,3" stores 3. The count is not range-checked, so "Y,-1" stores -1.
                operatorPinVerificationRetries = Integer.parseInt(verificationPinRetries);
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(ConfigurationErrorCode.OperatorPinRequiredForVerificationFormatError);
            }
        }
    }

    void parseLinkedRefundsSupported(String value) throws ConfigurationException {
        // The same one-character Y/N rule as parseSignatureCaptureSupported(), where empty means
        // false.
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.LinkedRefundsSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                linkedRefundsSupported = true;
            }
            else if (ch == 'N') {
                linkedRefundsSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.LinkedRefundsSupportedFormatError);
            }
        }
        else {
            linkedRefundsSupported = false;
        }
    }

    boolean areLinkedRefundsSupported() {
        return linkedRefundsSupported;
    }

    void parseStandaloneRefundsSupported(String value) throws ConfigurationException {
        // The same Y/N rule, reported with the standalone refunds error code.
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundsSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                standaloneRefundsSupported = true;
            }
            else if (ch == 'N') {
                standaloneRefundsSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.StandaloneRefundsSupportedFormatError);
            }
        }
        else {
            standaloneRefundsSupported = false;
        }
    }

    boolean areStandaloneRefundsSupported() {
        return standaloneRefundsSupported;
    }

    void parseCashSupported(String value) throws ConfigurationException{
        // The same Y/N rule for cash. tryToSetDefaultCurrency() reads the result.
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.CashSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                cashSupported = true;
            }
            else if (ch == 'N') {
                cashSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.CashSupportedFormatError);
            }
        }
        else {
            cashSupported = false;
        }
    }

    boolean areCashTransactionsSupported() {
        return cashSupported;
    }

    void parseChequeSupported(String value) throws ConfigurationException {
        // The same Y/N rule for cheques. tryToSetDefaultCurrency() reads the result.
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ChequeSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                chequeSupported = true;
            }
            else if (ch == 'N'){
                chequeSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.ChequeSupportedFormatError);
            }
        }
        else {
            chequeSupported = false;
        }
    }

    boolean areChequeTransactionsSupported() {
        return chequeSupported;
    }

    /**
     * Codes 0 to 3 map to Neither, Device, Central and Both. Any other stored value is treated as
     * Device.
     */
    ReceiptSourceEnum getReceiptSourceSms() {
        if (receiptSourceSms == RECEIPT_SOURCE_NEITHER) {
            return ReceiptSourceEnum.Neither;
        }
        if (receiptSourceSms == RECEIPT_SOURCE_DEVICE) {
            return ReceiptSourceEnum.Device;
        }
        if (receiptSourceSms == RECEIPT_SOURCE_CENTRAL) {
            return ReceiptSourceEnum.Central;
        }
        if (receiptSourceSms == RECEIPT_SOURCE_BOTH) {
            return ReceiptSourceEnum.Both;
        }
        // An out-of-range code can only come from the database, because the parser accepts only 0
        // to 3.
        return ReceiptSourceEnum.Device;
    }

    /**
     * The value is a single digit from 0 to 3, and empty means 1 (Device).
     */
    void parseReceiptSourceSms(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceSmsFormatError);
        }

        if (value.length() == 1) {
            try {
                // A single non-digit character, such as "x", makes parseInt throw
                // NumberFormatException, which the catch below maps.
                int v = Integer.parseInt(value);

                if ((v < RECEIPT_SOURCE_NEITHER) || (v > RECEIPT_SOURCE_BOTH)) {
                    throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceSmsFormatError);
                }

                receiptSourceSms = v;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceSmsFormatError);
            }
        }
        else {
            receiptSourceSms = RECEIPT_SOURCE_DEVICE;
        }
    }

    ReceiptSourceEnum getReceiptSourceEmail() {
        // The same mapping as getReceiptSourceSms(), applied to the email code.
        if (receiptSourceEmail == RECEIPT_SOURCE_NEITHER) {
            return ReceiptSourceEnum.Neither;
        }
        if (receiptSourceEmail == RECEIPT_SOURCE_DEVICE) {
            return ReceiptSourceEnum.Device;
        }
        if (receiptSourceEmail == RECEIPT_SOURCE_CENTRAL) {
            return ReceiptSourceEnum.Central;
        }
        if (receiptSourceEmail == RECEIPT_SOURCE_BOTH) {
            return ReceiptSourceEnum.Both;
        }
        return ReceiptSourceEnum.Device;
    }

    /**
     * The same rules as parseReceiptSourceSms(), reported with the email error code.
     */
    void parseReceiptSourceEmail(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceEmailFormatError);
        }

        if (value.length() == 1) {
            try {
                int v = Integer.parseInt(value);

                if ((v < RECEIPT_SOURCE_NEITHER) || (v > RECEIPT_SOURCE_BOTH)) {
                    throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceEmailFormatError);
                }

                receiptSourceEmail = v;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.ReceiptSourceEmailFormatError);
            }
        }
        else {
            receiptSourceEmail = RECEIPT_SOURCE_DEVICE;
        }
    }

    /**
     * If both data and version are empty, any existing file is deleted. A version without data
     * throws. Otherwise the Base64 data is decoded and stored.
     */
    void setFile(String fileName, FileCategory fileCategory, String fileData, String fileVersion,
                 String modelName, PINPadType pinPadType) throws ConfigurationException, ChipDnaMobileException {

        // Example: data "" and version "" delete any stored file with this name, category and pin
        // pad type.
        if ((fileData == null || fileData.length() < 1) && (fileVersion == null || fileVersion.length() < 1)) {
            // fileExists() is checked first, so deleteFile() is called only for a stored file.
            if (DatabaseHelper.fetch().fileExists(fileName, fileCategory, pinPadType)) {
                DatabaseHelper.fetch().deleteFile(fileName, fileCategory, pinPadType);
            }
            return;
        }

        if ((fileVersion != null && fileVersion.isEmpty() == false) && (fileData == null || fileData.isEmpty())) {
            throw new ConfigurationException(ConfigurationErrorCode.FileDataNotFound);
        }
        // From here fileData is non-empty: the both-empty case has returned and empty data with a
        // version has thrown.
        byte[] binaryFileData;
        try {
            // The 4 is a flag argument passed to this Base64 library's decode call.
            binaryFileData = Base64.decode(fileData, 4);
        } catch (IOException e) {
            throw new ConfigurationException(ConfigurationErrorCode.FileDecodeError);
        }

        // This limits the byte count to at most 8 decimal digits, so 99,999,999 bytes passes and
        // 100,000,000 throws.
        if (Long.toString(binaryFileData.length).length() > 8) {
            throw new ConfigurationException(ConfigurationErrorCode.FileSizeTooLarge);
        }

        // The model name and pin pad type come from the caller and are stored with the data and
        // version.
        DatabaseHelper.fetch().insertFile(fileName, fileCategory, binaryFileData, fileVersion, modelName, pinPadType);
        // Logs only the name and the decoded size in bytes.
        Timber.i(String.format("InsertFile [Name:%s] [Size:%d]", fileName, binaryFileData.length));
    }

    /**
     * Returns null when no pin pad model is set. The lookup itself uses the caller's model name
     * and the current pin pad type.
     */
    byte[] getFileData(String fileId, FileCategory fileCategory, String inUseModelName) {
        // Only the presence of a pin pad name matters. The name itself is not passed to the
        // database.
        String model = getFriendlyPinPadName();
        if (model == null || model.length() < 1) {
            return null;
        }

        return DatabaseHelper.fetch().selectFileData(fileId, fileCategory, inUseModelName, getPinPadType());
    }

    HashMap<String, String> getFileVersions(FileCategory fileCategory) {
        // The same null guard as getFileData(). The query is keyed by category and the current pin
        // pad type.
        String model = getFriendlyPinPadName();
        if (model == null || model.length() < 1) {
            return null;
        }
        return DatabaseHelper.fetch().selectFileIdentifierVersions(fileCategory, getPinPadType());
    }

    HashMap<String, String> getFileNameVersions(FileCategory fileCategory) {
        String model = getFriendlyPinPadName();
        if (model == null || model.length() < 1) {
            return null;
        }
        return DatabaseHelper.fetch().selectFileNameVersions(fileCategory, getPinPadType());
    }

    String getFileName(String identifier, FileCategory fileCategory) {
        String model = getFriendlyPinPadName();
        if (model == null || model.length() < 1) {
            return null;
        }

        // The model name argument is passed as null for this lookup.
        return DatabaseHelper.fetch().selectFilename(identifier, fileCategory, getPinPadType(), null);
    }

    /**
     * Miura, BBPOS and ID TECH are resolved from the POI model, so poiInformation must be set for
     * those. Datecs is resolved from the local contactless flag. An unrecognised model gives
     * Empty.
     */
    PINPadType getPinPadType() {
        PINPadType pinPadType = PINPadType.Empty;
        String pinpadName = this.getFriendlyPinPadName();
        if (PinPadUtils.isMiuraPinPad(pinpadName)) {
            // Model codes are compared ignoring case. An unlisted model of this family leaves
            // Empty.
            if (this.getPoiInformation().getModel().equalsIgnoreCase("M020")) {
                pinPadType = PINPadType.MIURA_020;
            } else if (this.getPoiInformation().getModel().equalsIgnoreCase("M021")) {
                pinPadType = PINPadType.MIURA_021;
            }
        } else if (PinPadUtils.isBluepad50PinPad(pinpadName)) {
            // This family reads the contactless flag from ChipDnaMobileLocalProperties rather than
            // from the POI model.
            if (ChipDnaMobileLocalProperties.INSTANCE.isContactlessDevice()){
                pinPadType = PINPadType.DATECS_CTLS;
            } else {
                pinPadType = PINPadType.DATECS;
            }
        } else if (PinPadUtils.isChipperPinPad(pinpadName)) {
            if (this.getPoiInformation().getModel().equalsIgnoreCase("CHB20")) {
                pinPadType = PINPadType.CHB_20;
            } else if (this.getPoiInformation().getModel().equalsIgnoreCase("CHB22")) {
                pinPadType = PINPadType.CHB_22;
            } else if (this.getPoiInformation().getModel().equalsIgnoreCase("CHB29")) {
                pinPadType = PINPadType.CHB_29;
            } else if (this.getPoiInformation().getModel().equalsIgnoreCase("CHB30")) {
                pinPadType = PINPadType.CHB_30;
            }
        } else if (PinPadUtils.isIdTechPinPad(pinpadName)) {
            // Only one model code is recognised for this family. Any other code returns Empty.
            String model = this.getPoiInformation().getModel();
            if (model.equalsIgnoreCase("VP3350"))
                pinPadType = PINPadType.VP_3350;
        }
        return pinPadType;
    }

    /**
     * Only "0" (off) and "2" (on) are accepted. Empty means off, and "1" throws.
     */
    void parseOfflineProcessingSupported(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
        }

        if (value.length() > 0 && ChipDnaMobileUtils.isNumeric(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
        }

        if (value.length() == 1) {
            try {
                int i = Integer.parseInt(value);

                // Example: "2" gives true and "0" gives false, while "1" or "3" throw.
                if ((i == 0) || (i == 2)) {
                    if(i == 0){
                        offlineProcessingSupported = false;
                    } else {
                        offlineProcessingSupported = true;
                    }
                }
                else {
                    throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
                }
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.OfflineSupportFormatError);
            }

        }
        else {
            offlineProcessingSupported = false;
        }
    }

    boolean isOfflineProcessingSupported() {
        return offlineProcessingSupported;
    }

    /**
     * Expects exactly four numeric fields, e.g. "0,0,0,0" (the 7-character minimum), and keeps
     * only the second field as the magstripe floor limit.
     */
    void parseFloorLimits(String value) throws ConfigurationException {
        if (value.length() < 7) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
        }

        String[] elements = value.split(",");

        // split() drops trailing empty fields, so "10,2,3," passes the length check but yields
        // three elements and throws.
        if (elements.length != 4) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
        }

        for (String element : elements) {

            if (ChipDnaMobileUtils.isNumeric(element) == false) {
                throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
            }
        }

        try {
            // Example: "0,500,0,0" stores 500. The other three fields are only checked to be
            // numeric.
            int i = Integer.parseInt(elements[1]);

            magstripeFloorLimit = i;
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.FloorLimitsFormatError);
        }
    }

    int getMagstripeFloorLimit() {
        return magstripeFloorLimit;
    }

    /**
     * Expects exactly two integers, which may be negative, e.g. "10,-1". They give the
     * stored-request limit and the amount limit.
     */
    void parseOfflineTransactionVolumeLimits(String value) throws ConfigurationException {
        // Three characters is the shortest two-field form, e.g. "1,2".
        if (value.length() < 3) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
        }

        String[] elements = value.split(",");

        if (elements.length != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
        }

        for (String element : elements) {

            // A leading minus is allowed on either field. The rest of the field must pass
            // isNumeric().
            if (element.startsWith("-")) {
                if (ChipDnaMobileUtils.isNumeric(element.substring(1)) == false) {
                    throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
                }
            }
            else if (ChipDnaMobileUtils.isNumeric(element) == false) {
                throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
            }
        }

        try {
            // The fields are stored one at a time, so a failure on the second leaves the first
            // already assigned.
            int i = Integer.parseInt(elements[0]);
            offlineStoredRequestsLimit = i;

            i = Integer.parseInt(elements[1]);
            offlineAmountLimit = i;
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineTransactionVolumeLimitsFormatError);
        }
    }

    int getOfflineStoredRequestsLimit() {
        return offlineStoredRequestsLimit;
    }

    int getOfflineAmountLimit() {
        return offlineAmountLimit;
    }

    /**
     * This error code is shared with the retry interval check. The value must be a non-negative
     * integer.
     */
    void parseOfflineStorageLimit(String value) throws ConfigurationException {
        // Empty is rejected here, unlike the many parsers that map empty to a default.
        if (value.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMaximumTimeIntervalFormatError);
        }

        if (ChipDnaMobileUtils.isNumeric(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMaximumTimeIntervalFormatError);
        }

        try {
            // A digit string too long for an int makes parseInt throw, which is reported with the
            // same code.
            int i = Integer.parseInt(value);

            offlineStorageLimit = i;
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMaximumTimeIntervalFormatError);
        }
    }

    int getOfflineRequestRetryMaximumPeriod() {
        return offlineStorageLimit;
    }

    void parseOfflineRequestRetryPeriod(String value) throws ConfigurationException {
        // The same rules as parseOfflineStorageLimit(), reported with the minimum-interval error
        // code.
        if (value.length() < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMinimumTimeIntervalFormatError);
        }

        if (ChipDnaMobileUtils.isNumeric(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMinimumTimeIntervalFormatError);
        }

        try {
            int i = Integer.parseInt(value);

            offlineRequestRetryPeriod = i;
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineRequestRetryMinimumTimeIntervalFormatError);
        }
    }

    int getOfflineRequestRetryPeriod() {
        return offlineRequestRetryPeriod;
    }

    void parseOfflineAuthsSupported(String value) throws ConfigurationException {
        // The same one-character Y/N rule, reported with the offline auths error code.
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.OfflineAuthsSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                offlineAuthsSupported = true;
            }
            else if (ch == 'N') {
                offlineAuthsSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.OfflineAuthsSupportedFormatError);
            }
        }
        else {
            offlineAuthsSupported = false;
        }
    }

    boolean isOfflineAuthsSupported() {
        return offlineAuthsSupported;
    }

    void parseForcedAcceptanceSupported(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ForcedAcceptanceSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                forcedAcceptanceSupported = true;
            }
            else if (ch == 'N') {
                forcedAcceptanceSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.ForcedAcceptanceSupportedFormatError);
            }
        }
        else {
            forcedAcceptanceSupported = false;
        }
    }

    boolean getForcedAcceptanceSupported() {
        return forcedAcceptanceSupported;
    }

    /**
     * Empty means no limit ("-1"). Otherwise the value must be a non-negative valid amount, kept
     * as text so it can be converted later with the currency exponent.
     */
    void parseMaximumAmount(String value) throws ConfigurationException {
        if (value.length() == 0) {
            maximumAmount = "-1";
            return;
        }

        if (ChipDnaMobileUtils.isValidAmount(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumAmountFormatError);
        }

        double d = 0.0;

        try {
            // parseDouble only confirms that the value is not negative. The original text is what
            // gets stored.
            d = Double.parseDouble(value);

            if (d < 0.0) {
                throw new ConfigurationException(ConfigurationErrorCode.MaximumAmountFormatError);
            }
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumAmountFormatError);
        }

        maximumAmount = value;
    }

    /**
     * -1 means no limit. Any other value is converted with the current currency's exponent, so a
     * currency must be set; for example, "12.50" with exponent 2 gives 1250.
     */
    int getMaximumAmount() {
        int amount;
        // Compared as text, so only the exact string "-1" means no limit.
        if (maximumAmount.equals("-1")) {
            amount = -1;
        }
        else {
            amount = ChipDnaMobileUtils.toMinorUnits(maximumAmount, currency.getExponent());
        }
        return amount;
    }

    /**
     * The same rules as parseMaximumAmount(), reported with the minimum-amount error code.
     */
    void parseMinimumAmount(String value) throws ConfigurationException {
        if (value.length() == 0) {
            minimumAmount = "-1";
            return;
        }

        if (ChipDnaMobileUtils.isValidAmount(value) == false) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumAmountFormatError);
        }

        double d = 0.0;

        try {
            d = Double.parseDouble(value);

            if (d < 0.0) {
                throw new ConfigurationException(ConfigurationErrorCode.MinimumAmountFormatError);
            }
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumAmountFormatError);
        }

        minimumAmount = value;
    }

    int getMinimumAmount() {
        int amount;
        if (minimumAmount.equals("-1")) {
            amount = -1;
        }
        else {
            // The same exponent conversion as getMaximumAmount().
            amount = ChipDnaMobileUtils.toMinorUnits(minimumAmount, currency.getExponent());
        }
        return amount;
    }

    /**
     * Shares parseSignatureFlags() with the refund signature, amount confirmation, manual input
     * and account verification settings.
     */
    void parseCardDataInputCapability(String value) throws ConfigurationException {
        InputCapability f = parseSignatureFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CardDataInputCapabilityFormatError);
        }
        cardDataInputCapability = f;
    }

    boolean isEmvEnabled() {
        // True when the first field of the capability setting was "1".
        return ((cardDataInputCapability.inputCapability & InputCapability.EMV) == InputCapability.EMV);
    }

    boolean isMagstripeEnabled() {
        // True when the second field of the capability setting was "1".
        return ((cardDataInputCapability.inputCapability & InputCapability.MAGSTRIPE) == InputCapability.MAGSTRIPE);
    }

    boolean hasCardDataInputFlag48() {
        // True when the third or fourth field of the capability setting was "1".
        return ((cardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_EMV) == InputCapability.CONTACTLESS_EMV) || ((cardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_MAG) == InputCapability.CONTACTLESS_MAG);
    }

    /**
     * This tests bit 0x4 alone, unlike hasCardDataInputFlag48(), which accepts either 0x4 or 0x8.
     */
    boolean hasCardDataInputFlag4() {
        return ((cardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_EMV) == InputCapability.CONTACTLESS_EMV);
    }

    /**
     * Expects two numeric fields, "credit,debit". Only "1" enables each; for example, "1,0" means
     * credit only.
     */
    void parseMagstripeAccountTypes(String value) throws ConfigurationException {
        // Three characters is the shortest two-field form, e.g. "1,0".
        if (value.length() < 3) {
            throw new ConfigurationException(ConfigurationErrorCode.MagstripeAccountTypesSupportedFormatError);
        }

        String[] elements = value.split(",");

        if (elements.length != 2) {
            throw new ConfigurationException(ConfigurationErrorCode.MagstripeAccountTypesSupportedFormatError);
        }

        for (String element : elements) {
            if (ChipDnaMobileUtils.isNumeric(element) == false) {
               throw new ConfigurationException(ConfigurationErrorCode.MagstripeAccountTypesSupportedFormatError);
            }
        }

        // Example: "2,1" gives credit false and debit true, because only "1" counts.
        magstripeCreditSupported = elements[0].equals("1");
        magstripeDebitSupported = elements[1].equals("1");
    }

    boolean isMagstripeSupported() {
        return magstripeCreditSupported || magstripeDebitSupported;
    }

    boolean isMagstripeCreditSupported() {
        return magstripeCreditSupported;
    }

    boolean isMagstripeDebitSupported() {
        return magstripeDebitSupported;
    }

    void parsePartialApprovalsSupported(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                partialApprovalsSupported = true;
            }
            else if (ch == 'N') {
                partialApprovalsSupported = false;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsSupportedFormatError);
            }
        }
        else {
            partialApprovalsSupported = false;
        }
    }

    boolean getPartialApprovalsSupported() {
        return partialApprovalsSupported;
    }

    /**
     * "1" means disabled and "2" means enabled. Empty means disabled.
     */
    void parsePartialApprovalsAutoconfirm(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsCompletionSupportFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);
            if (ch == '1') {
                //Autoconfirmation disabled
                partialApprovalsAutoconfirmSupported = false;
            }
            else if (ch == '2') {
                //Autoconfirmation enabled
                partialApprovalsAutoconfirmSupported = true;
            }
            else {
                throw new ConfigurationException(ConfigurationErrorCode.PartialApprovalsCompletionSupportFormatError);
            }
        }
        else {
            partialApprovalsAutoconfirmSupported = false;
        }
    }

    boolean isPartialApprovalsAutoconfirmSupported() {
        return partialApprovalsAutoconfirmSupported;
    }

    /**
     * Expects "acquirer,provider". Empty clears both, and any fields after the second are ignored.
     */
    void parseTestReceiptSelectorOverride(String value) throws ConfigurationException{
        // Unlike most parsers, null is handled here and clears both overrides.
        if(value == null || value.length() <= 0){
            testReceiptSelectorAcquirerOverride = null;
            testReceiptSelectorProviderOverride = null;
            return;
        }

        String[] elements = value.split(",");

        // A single field throws here, and so does "A,", whose trailing empty field split() drops.
        if (elements.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TestReceiptSelectorOverrideFormatError);
        }

        // Example: "A,B,C" stores acquirer "A" and provider "B".
        testReceiptSelectorAcquirerOverride = elements[0];
        testReceiptSelectorProviderOverride = elements[1];
    }

    String getTestReceiptSelectorAcquirerOverride(){
        return testReceiptSelectorAcquirerOverride;
    }

    String getTestReceiptSelectorProviderOverride(){
        return testReceiptSelectorProviderOverride;
    }

    /**
     * Expects "onDevice,endOfDay[,merchant]", where only "1" enables a field. Without the third
     * field, merchant tipping keeps its previous value.
     */
    void parseTippingSupported(String value) throws ConfigurationException {

        if(value == null || value.isEmpty()){
            throw new ConfigurationException(ConfigurationErrorCode.TippingSupportedFormatError);
        }

        String[] elements = value.split(",");

        if (elements.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.TippingSupportedFormatError);
        }

        // Example: "1,0" enables on-device tipping only, while "0,1,1" enables end-of-day and
        // merchant tipping.
        onDeviceTippingSupported = elements[0].equals("1");
        endOfDayTippingSupported = elements[1].equals("1");
        if (elements.length > 2) {
            merchantTippingSupported = elements[2].equals("1");
        }
    }

    boolean isEndOfDayTippingSupported() {
        return endOfDayTippingSupported;
    }

    boolean isOnDeviceTippingSupported() {
        return onDeviceTippingSupported;
    }

    /**
     * Returns merchantTippingSupported, which only the optional third tipping field changes.
     */
    boolean isTippingEnabled() {
        return merchantTippingSupported;
    }

    /**
     * Empty restores keyboard off and screen on. Otherwise the value must be two or more numeric
     * fields, and only the first two are used.
     */
    void parseBacklight(String value) throws ConfigurationException{
        if(value == null || value.length() <= 0){
            backlightKeyboardEnabled = false;
            backlightScreenEnabled = true;
            return;
        }

        String[] elements = value.split(",");

        // split() drops trailing empty fields, so "1," gives one element and throws.
        if (elements.length < 2) {
            throw new ConfigurationException(ConfigurationErrorCode.BacklightEnabledFormatError);
        }

        // Every field, including any beyond the second, must pass isNumeric().
        for (String element : elements) {
            if (ChipDnaMobileUtils.isNumeric(element) == false) {
                throw new ConfigurationException(ConfigurationErrorCode.BacklightEnabledFormatError);
            }
        }

        // Example: "0,1" keeps the keyboard backlight off and the screen on, the same as the empty
        // default.
        backlightKeyboardEnabled = elements[0].equals("1");
        backlightScreenEnabled = elements[1].equals("1");
    }

    boolean isBacklightKeyboardEnabled() {
        return backlightKeyboardEnabled;
    }

    boolean isBacklightScreenEnabled() {
        return backlightScreenEnabled;
    }

    void parseBinRangeWhitelistSupported(String value) throws ConfigurationException{
        if(value == null || value.length() < 1){
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

        String[] elements = value.split(",");
        // A value made only of commas, such as ",", splits to no elements and throws here.
        if (elements.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

        // The first field must be exactly one character. Later fields are ignored.
        if (elements[0].length() != 1){
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

        char ch = elements[0].charAt(0);

        if (ch == 'Y') {
            binRangeWhitelistSupported = true;
        }
        else if (ch == 'N') {
            binRangeWhitelistSupported = false;
        }
        else {
            throw new ConfigurationException(ConfigurationErrorCode.BinRangeWhitelistSupportedFormatError);
        }

    }

    boolean isBinRangeWhitelistSupported() {
        return binRangeWhitelistSupported;
    }

    /**
     * Every field must be numeric, but only the first is used: 0 = application selection, 1 =
     * common AID, 2 = global AID.
     */
    void parseUsCommonDebitMode(String value) throws ConfigurationException{
        if(value == null || value.length() < 1){
            throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
        }

        String[] elements = value.split(",");
        // A value made only of commas splits to no elements and throws here.
        if (elements.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
        }

        for (String element : elements) {
            if (ChipDnaMobileUtils.isNumeric(element) == false) {
                throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
            }
        }

        try {
            // Example: "1,0" stores 1, which getCommonDebitMode() reads back as CommonAid.
            int i = Integer.parseInt(elements[0]);
            usCommonDebitMode = i;
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.USCommonDebitModeFormatError);
        }
    }

    /**
     * An unknown code falls back to application selection.
     */
    ChipDnaMobileCommonDebitMode getCommonDebitMode() {
        // The switch reads the raw stored code, so a loaded value outside 0 to 2 also ends in the
        // default branch.
        switch(usCommonDebitMode){
            case 0:
                return ChipDnaMobileCommonDebitMode.ApplicationSelection;
            case 1:
                return ChipDnaMobileCommonDebitMode.CommonAid;
            case 2:
                return ChipDnaMobileCommonDebitMode.GlobalAid;
            default:
                return ChipDnaMobileCommonDebitMode.ApplicationSelection;
        }
    }

    /**
     * Each of the first four fields sets one bit when it equals "1", and any other numeric value
     * leaves the bit clear. For example, "0,1,1,0" gives 0x6, and an optional fifth "1" adds 0x10.
     * Fewer than four fields, or any non-numeric field, gives null.
     */
    private InputCapability parseSignatureFlags(String value) {
        // Flags are given as e.g. 0,0,1,1 where each index sets one bit
        String[] elements = value.split(",");

        if (elements.length < 4) {
            return null;
        }

        // All fields are checked, so a non-numeric fifth or later field still gives null.
        for (String element : elements) {
            if (ChipDnaMobileUtils.isNumeric(element) == false) {
                return null;
            }
        }

        // Starts with no bits set, and each field adds its bit by position.
        InputCapability flags = new InputCapability();
        if (elements[0].equals("1")) {
            flags.inputCapability |= InputCapability.EMV;
        }
        if (elements[1].equals("1")) {
            flags.inputCapability |= InputCapability.MAGSTRIPE;
        }
        if (elements[2].equals("1")) {
            flags.inputCapability |= InputCapability.CONTACTLESS_EMV;
        }
        if (elements[3].equals("1")) {
            flags.inputCapability |= InputCapability.CONTACTLESS_MAG;
        }
        // Fields after the fifth are validated but set no bit.
        if (elements.length > 4){
            if (elements[4].equals("1")) {
                flags.inputCapability |= 0x10;
            }
        }

        return flags;
    }

    /**
     * Only the first comma-separated field is read. Empty means false.
     */
    void parseDeferredAuthsSupported(String value) throws ConfigurationException{
        if(value != null && value.length() > 0){
            String[] elements = value.split(",");

            // Only the first field is read, so "Y,anything" is accepted.
            if(elements[0].length() > 1){
                throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthsSupportedFormatError);
            } else if (elements[0].equals("Y")) {
                deferredAuthsSupported = true;
            } else if (elements[0].equals("N")) {
                deferredAuthsSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthsSupportedFormatError);
            }

        }else {
            deferredAuthsSupported = false;
        }
    }

    boolean getDeferredAuthsSupported(){
        return deferredAuthsSupported;
    }

    /**
     * Only the first field is read, as an integer. Empty restores 86400.
     */
    void parseDeferredAuthRequestPeriod(String value) throws ConfigurationException{
        if(value.length() > 0) {
            String[] elements = value.split(",");

            try {
                // There is no range check, so "0" or "-5" are stored as given.
                int period = Integer.parseInt(elements[0]);
                deferredAuthRequestPeriod = period;
            } catch(NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthRequestPeriodFormatError);
            }

        } else {
            // An empty value restores the same 86400 that setDefaults() uses.
            deferredAuthRequestPeriod = 86400;
        }
    }

    int getDeferredAuthRequestPeriod(){
        return deferredAuthRequestPeriod;
    }

    void parseDeferredAuthDeclineRetryPeriod(String value) throws ConfigurationException{
        if(value.length() > 0) {
            String[] elements = value.split(",");

            try {
                int period = Integer.parseInt(elements[0]);
                deferredAuthDeclineRetryPeriod = period;
            } catch(NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.DeferredAuthDeclineRetryPeriodFormatError);
            }

        } else {
            deferredAuthDeclineRetryPeriod = 28800;
        }
    }


    int getDeferredAuthDeclineRetryPeriod(){
        return deferredAuthDeclineRetryPeriod;
    }


    /**
     * Parsed lazily with the current merchant accounts. If parsing fails, the stored string is
     * dropped and null is returned.
     */
    TerminalConfiguration getTerminalConfiguration() {
        // Parsed with the current merchant accounts, which getMerchantAccounts() may itself parse
        // first.
        if (terminalConfiguration == null && terminalConfigurationString != null && terminalConfigurationString.length() > 0) {
            terminalConfiguration = TerminalConfiguration.parse(terminalConfigurationString, this.getMerchantAccounts());
            if (terminalConfiguration == null){
                terminalConfigurationString = null; //This should never happen - it's parsed during config file read so the format must be correct
                return null;
            }
        }
        return terminalConfiguration;
    }

    /**
     * checkFormat() only validates the string. The object is built later by
     * getTerminalConfiguration(), because parse() needs the merchant accounts.
     */
    void parseTerminalConfiguration(String value) throws ConfigurationException {

        if (value == null || value.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
        }

        //This code is simply to test the format of the value.
        TerminalConfiguration terminalConfig = TerminalConfiguration.checkFormat(value);
        if (terminalConfig == null) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalConfigurationFormatError);
        }
        terminalConfiguration = null; //Important to null this here in case it has previously been queried
        terminalConfigurationString = value;
    }

    TerminalCAPublicKeys getTerminalCAPublicKeys() {
        if (terminalCAPublicKeys == null && terminalCAPublicKeysString != null && terminalCAPublicKeysString.length() > 0) {
            terminalCAPublicKeys = TerminalCAPublicKeys.parse(terminalCAPublicKeysString);
            if (terminalCAPublicKeys == null){
                terminalCAPublicKeysString = null; //This should never happen - it's parsed during config file read so the format must be correct
                return null;
            }
        }
        return terminalCAPublicKeys;
    }

    /**
     * Unlike the other lazily parsed values, this one caches the parsed keys straight away.
     */
    void parseTerminalCAPublicKeys(String value) throws ConfigurationException {

        if (value == null || value.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
        }

        // The cache is replaced before the null check, so a failed parse also clears any
        // previously cached keys.
        terminalCAPublicKeys = TerminalCAPublicKeys.parse(value);
        if (terminalCAPublicKeys == null) {
            throw new ConfigurationException(ConfigurationErrorCode.CAPublicKeysFormatError);
        }
        terminalCAPublicKeysString = value;
    }

    /**
     * Expected format is "timeout[,Y|N[,connectTimeout]]", e.g. "300,Y,20000". The timeout may
     * also be -1. A missing or empty second field means enabled, and a connect timeout that is
     * missing or under 1000 becomes 15000.
     */
    void parsePinPadConnectionTimeout(String value) throws ConfigurationException{

        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");
            if (ChipDnaMobileUtils.isNumeric(elements[0]) == true || elements[0].equals("-1")) {
                try {
                    pinPadConnectionTimeout = Integer.parseInt(elements[0]);
                } catch(NumberFormatException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
                }
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
            }
            if (elements.length > 1) {
                // A second field that is not one character long, as in "300,,20000", is treated as
                // enabled rather than rejected.
                String disableOptionString = elements[1];
                if (disableOptionString.length() == 1) {
                    char ch = disableOptionString.charAt(0);
                    if (ch == 'Y') {
                        pinPadConnectionTimeoutEnabled = true;
                    }
                    else if (ch == 'N') {
                        pinPadConnectionTimeoutEnabled = false;
                    }
                    else {
                        throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
                    }
                }
                else {
                    pinPadConnectionTimeoutEnabled = true;
                }
            } else {
                pinPadConnectionTimeoutEnabled = true;
            }
            if (elements.length > 2) {
                String firstConnectTimeoutString = elements[2];
                try {
                    // Example: "300,N,500" stores 300, disables the timeout and raises 500 to
                    // 15000, while "300,Y,20000" keeps 20000.
                    connectToPinPadTimeout  = Integer.parseInt(firstConnectTimeoutString);
                    if (connectToPinPadTimeout < 1000){
                        connectToPinPadTimeout = 15000;
                    }
                } catch(NumberFormatException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.PinPadConnectionTimeoutFormatError);
                }
            } else {
                connectToPinPadTimeout = 15000;
            }
        } else {
            // Empty restores the same values as setDefaults(): 300, enabled and 15000.
            pinPadConnectionTimeout = 300;
            pinPadConnectionTimeoutEnabled = true;
            connectToPinPadTimeout = 15000;
        }
    }

    /**
     * Default 300. It may be -1 once parsed.
     */
    int getPinPadConnectionTimeout(){
        return pinPadConnectionTimeout;
    }

    boolean isPinPadConnectionTimeoutEnabled(){
        return pinPadConnectionTimeoutEnabled;
    }



    void setPoiInformation(PointOfInteraction poiInformation) {
        // Stored without validation and persisted only by saveInternalProperties().
        this.poiInformation = poiInformation;
    }

    PointOfInteraction getPoiInformation() {
        return this.poiInformation;
    }

    RKIKeyAvailableStatus getRkiKeyAvailable() {
        return this.rkiKeyAvailable;
    }

    /**
     * Only the first field is read. "Y" means available, and anything else, including "N", means
     * unavailable.
     */
    void parseRkiKeyAvailable(String value) throws ConfigurationException{

        if (value == null || value.length() == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.RkiKeyAvailableFormatError);
        }

        String[] elements = value.split(",");

        // A value made only of commas splits to no elements and throws here.
        if (elements.length < 1) {
            throw new ConfigurationException(ConfigurationErrorCode.RkiKeyAvailableFormatError);
        }

        // Example: "Y" gives available, while "N", "y" or "x" give unavailable.
        if (elements[0].equals("Y")) {
            rkiKeyAvailable = RKIKeyAvailableStatus.available;
        } else {
            rkiKeyAvailable = RKIKeyAvailableStatus.unavailable;
        }
    }

    void parseRefundAmountConfirmationRequired(String value) throws ConfigurationException{
        InputCapability f = parseSignatureFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.RefundAmountConfirmationRequiredFormatError);
        }
        refundAmountConfirmationRequired = f;
    }

    InputCapability getRefundAmountConfirmationRules() {
        return refundAmountConfirmationRequired;
    }

    void parseSaleAmountConfirmationRequired(String value) throws ConfigurationException{
        InputCapability f = parseSignatureFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.SaleAmountConfirmationRequiredFormatError);
        }
        saleAmountConfirmationRequired = f;
    }

    InputCapability getSaleAmountConfirmationRules() {
        return saleAmountConfirmationRequired;
    }

    /**
     * Declared here but initialised before any constructor body runs. loadFromDatabase() and
     * setDefaults() rely on that when they write .inputCapability.
     */
    private InputCapability refundAmountConfirmationRequired = new InputCapability();
    private InputCapability saleAmountConfirmationRequired = new InputCapability();

    void parseMobilePos(String value) throws ConfigurationException{

        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");

            // One character only, so "YES" throws.
            if(elements[0].length() > 1){
                throw new ConfigurationException(ConfigurationErrorCode.MobilePosFormatError);
            } else if (elements[0].equals("Y")) {
                mobilePos = true;
            } else if (elements[0].equals("N")) {
                mobilePos = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.MobilePosFormatError);
            }

        } else {
            // Empty means true, matching the default.
            mobilePos = true;
        }
    }

    boolean isMobilePos(){
        return mobilePos;
    }


    /**
     * The first field goes through ChipDnaMobileUtils.timeSpanToSeconds(). Empty restores 60.
     */
    void parseRequestQueueRandomTimeInterval(String value) throws ConfigurationException{

        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");

            int period;
            try {
                // A ChipDnaMobileFormatException from the conversion becomes this setting's
                // ConfigurationException.
                period = ChipDnaMobileUtils.timeSpanToSeconds(elements[0]);
                requestQueueRandomTimeInterval = period;
            } catch(ChipDnaMobileFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.RequestQueueRandomTimeIntervalFormatError);
            }
        } else {
            requestQueueRandomTimeInterval = 60;
        }
    }

    int getRequestQueueRandomTimeInterval(){
        return requestQueueRandomTimeInterval;
    }

    /**
     * The same pattern as the random interval, with its own error code and a default of 60.
     */
    void parseRequestQueueMinimumTimeInterval(String value) throws ConfigurationException{

        if(value != null && value.length() > 0) {
            String[] elements = value.split(",");

            int period;
            try {
                period = ChipDnaMobileUtils.timeSpanToSeconds(elements[0]);
                requestQueueMinimumTimeInterval = period;
            } catch(ChipDnaMobileFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.RequestQueueMinimumTimeIntervalFormatError);
            }

        } else {
            requestQueueMinimumTimeInterval = 60;
        }
    }

    int getRequestQueueMinimumTimeInterval(){
        return requestQueueMinimumTimeInterval;
    }

    /**
     * The same pattern again, with a default of 7200.
     */
    void parseRequestQueueMaximumTimeInterval(String value) throws ConfigurationException{
        if(value != null && value.length() > 0) {
            String[] elements = value.split(",");

            int period;
            try {
                period = ChipDnaMobileUtils.timeSpanToSeconds(elements[0]);
                requestQueueMaximumTimeInterval = period;
            } catch(ChipDnaMobileFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.RequestQueueMaximumTimeIntervalFormatError);
            }

        } else {
            requestQueueMaximumTimeInterval = 7200;
        }
    }

    int getRequestQueueMaximumTimeInterval(){
        return requestQueueMaximumTimeInterval;
    }

    /**
     * Only the first field is read, as an integer, with no range check. Empty restores 10000.
     */
    void parseOperationHeadTimeout(String value) throws ConfigurationException{
        if(value != null && value.length() > 0) {
            String[] elements = value.split(",");

            int period;
            try {
                // Catching Exception maps any parse failure to the head-timeout code. "2500,x"
                // stores 2500 because later fields are ignored.
                period = Integer.parseInt(elements[0]);
                operationHeadTimeout = period;
            } catch (Exception e){
                throw new ConfigurationException(ConfigurationErrorCode.operationHeadTimeoutFormatError);
            }
         } else {
            operationHeadTimeout = 10000;
        }
    }

    int getOperationHeadTimeout(){
        return operationHeadTimeout;
    }

    /**
     * The same rules as parseOperationHeadTimeout(), reported with the post-timeout code.
     */
    void parseOperationPostTimeout(String value) throws ConfigurationException{
        if(value != null && value.length() > 0) {
            String[] elements = value.split(",");

            int period;
            try {
                period = Integer.parseInt(elements[0]);
                operationPostTimeout = period;
            } catch (Exception e) {
                throw new ConfigurationException(ConfigurationErrorCode.operationPostTimeoutFormatError);
            }

        } else {
            operationPostTimeout = 10000;
        }
    }

    int getOperationPostTimeout(){
        return operationPostTimeout;
    }

    /**
     * The same rules, with a default of 5000 and its own error code.
     */
    void parseTransferModePullIntervalTimeout(String value) throws ConfigurationException{
        if(value != null && value.length() > 0) {
            String[] elements = value.split(",");

            int period;
            try {
                period = Integer.parseInt(elements[0]);
                transferModePullIntervalTimeout = period;
            } catch (Exception e){
                throw new ConfigurationException(ConfigurationErrorCode.operationPollTimeoutFormatError);
            }

        } else {
            transferModePullIntervalTimeout = 5000;
        }
    }

    int getTransferModePullIntervalTimeout(){
        return transferModePullIntervalTimeout;
    }

    boolean getPciP2PESupported() {
        return pciP2PESupported;
    }

    /**
     * Only the first field is read, and it must be "Y" or "N". Empty means false.
     */
    void parsePciP2PESupported(String value) throws ConfigurationException{

        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");

            if(elements[0].length() > 1){
                throw new ConfigurationException(ConfigurationErrorCode.pciP2PESupportedFormatError);
            } else if (elements[0].equals("Y")) {
                pciP2PESupported = true;
            } else if (elements[0].equals("N")) {
                pciP2PESupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.pciP2PESupportedFormatError);
            }

        } else {
            pciP2PESupported = false;
        }
    }

    /**
     * Parsed lazily from the stored string. If parsing fails, the string is dropped and null is
     * returned.
     */
    P2PEConfiguration getPciP2PEConfiguration() {
        if (pciP2PEConfiguration == null && pciP2PEConfigurationString != null && pciP2PEConfigurationString.length() > 0) {
            pciP2PEConfiguration = P2PEConfiguration.buildInstance(pciP2PEConfigurationString);
            if (pciP2PEConfiguration == null){
                pciP2PEConfigurationString = null; //This should never happen - it's parsed during config file read so the format must be correct
                return null;
            }
        }
        return pciP2PEConfiguration;
    }

    /**
     * Empty clears the cache and stores "" rather than null. Both mean no configuration to
     * getPciP2PEConfiguration().
     */
    void parsePciP2PEConfiguration(String value) throws ConfigurationException {
        if (value == null || value.length() == 0) {
            pciP2PEConfiguration = null;
            pciP2PEConfigurationString = "";
        } else {
            // The parsed object is cached at once. A failed parse leaves the cache null before
            // throwing.
            pciP2PEConfiguration = P2PEConfiguration.buildInstance(value);
            if (pciP2PEConfiguration == null) {
                throw new ConfigurationException(ConfigurationErrorCode.pciP2PEConfigFormatError);
            }
            pciP2PEConfigurationString = value;
        }
    }

    /**
     * Public, unlike the other getters here. The value comes from timeSpanToSeconds() or the
     * default of 60.
     */
    public int getPaymentPlatformStatusInterval() {
        return paymentPlatformStatusInterval;
    }

    /**
     * Only the first field is read. Any exception from parsing is reported as a format error, and
     * empty restores 60.
     */
    void parsePaymentPlatformStatusInterval(String paymentPlatformStatusInterval) throws ConfigurationException {

        if (paymentPlatformStatusInterval != null && paymentPlatformStatusInterval.length() > 0) {
            String[] elements = paymentPlatformStatusInterval.split(",");

            int interval;

            try {
                interval = ChipDnaMobileUtils.timeSpanToSeconds(elements[0]);
                this.paymentPlatformStatusInterval = interval;
            } catch (Exception e) {
                throw new ConfigurationException(ConfigurationErrorCode.PaymentPlatformStatusIntervalFormatError);
            }
        } else {
            this.paymentPlatformStatusInterval = 60;
        }
    }

    /**
     * There is no empty-value branch. The RegisterMaintenanceSettings constructor alone decides
     * whether the text is valid and may throw.
     */
    void parseRegisterMaintenanceSettings(String value) throws ConfigurationException {
        registerMaintenanceSettings = new RegisterMaintenanceSettings(value);
    }

    RegisterMaintenanceSettings getRegisterMaintenanceSettings() {
        return this.registerMaintenanceSettings;
    }

    void parseManualCardDataInputCapability(String value) throws ConfigurationException {
        InputCapability f = parseSignatureFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.ManualCardDataInputCapabilityFormatError);
        }
        manualCardDataInputCapability = f;
    }

    boolean hasManualCardDataInputFlag48() {
        // True when the third or fourth manual capability field was "1".
        return ((manualCardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_EMV) == InputCapability.CONTACTLESS_EMV) || ((manualCardDataInputCapability.inputCapability & InputCapability.CONTACTLESS_MAG) == InputCapability.CONTACTLESS_MAG);
    }

    void parsePanKeyEntrySupported(String value) throws ConfigurationException {
        PanKeyEntryFlags f = parsePanKeyEntryFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.PanKeyEntrySupportedFormatError);
        }
        panKeyEntry = f;
    }

    boolean arePANKeyTransactionsSupported() {
        // Bit 0x1 comes from the first field of the PAN key entry setting.
        return (panKeyEntry.value & 0x1) == 0x1;
    }

    /**
     * Returns the flags object itself, which copies may share.
     */
    PanKeyEntryFlags getPanKeyEntry() {
        return panKeyEntry;
    }

    boolean hasPanKeyEntryFlag2() {
        // Bits 0x2, 0x4 and 0x8 come from the second, third and fourth fields.
        return (panKeyEntry.value & 0x2) == 0x2;
    }

    boolean hasPanKeyEntryFlag4() {
        return (panKeyEntry.value & 0x4) == 0x4;
    }

    boolean hasPanKeyEntryFlag8() {
        return (panKeyEntry.value & 0x8) == 0x8;
    }

    /**
     * Needs three or more numeric fields. Field i sets bit 1 << i when it equals "1"; for example,
     * "1,0,1" gives 0x5, and a fourth "1" adds 0x8.
     */
    private PanKeyEntryFlags parsePanKeyEntryFlags(String value) {
        String[] elements = value.split(",");

        if (elements.length < 3) {
            return null;
        }

        //Validate that the elements are valid
        for (String element : elements) {
            if (!ChipDnaMobileUtils.isNumeric(element)) {
                return null;
            }
        }

        PanKeyEntryFlags flags = new PanKeyEntryFlags();
        // Every field sets a bit by its position, so unlike parseSignatureFlags() there is no
        // fixed field count.
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].equals("1")) {
                flags.value |= 0x1 << i;
            }
        }

        return flags;
    }

    int getLogFileStoreCountLimit() {
        return logFileStoreCountLimit;
    }

    /**
     * Only the first field is read, as an integer. Empty restores 90.
     */
    void parseLogFileStoreCountLimit(String value) throws ConfigurationException {
        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");

            // A value made only of commas, such as ",,", splits to no elements and reaches the
            // else branch.
            if (elements.length > 0) {
                try {
                    int v = Integer.parseInt(elements[0]);

                    logFileStoreCountLimit = v;
                } catch (NumberFormatException e) {
                    throw new ConfigurationException(ConfigurationErrorCode.LogFileStoreCountLimitFormatError);
                }
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.LogFileStoreCountLimitFormatError);
            }
        } else {
            logFileStoreCountLimit = 90;
        }
    }

    boolean getAutoConfirmSupported() {
        return autoConfirmSupported;
    }

    void parseAutoConfirmSupported(String value) throws ConfigurationException {
        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");

            // No length check is made, so "YES" throws through the final else.
            if(elements[0].equals("Y")) {
                autoConfirmSupported = true;
            } else if (elements[0].equals("N")) {
                autoConfirmSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.AutoConfirmSupportedFormatError);
            }
        } else {
            autoConfirmSupported = false;
        }
    }

    /**
     * The config ID is passed as both the file name and the model name.
     */
    void setBBPosFirmwareFile(String configId, String fileVersion, String fileData) throws ConfigurationException, ChipDnaMobileException {
        setFile(configId, FileCategory.Software, fileData, fileVersion, configId, getPinPadType());
    }

    void setIDTechFirmwareFile(String fileName, String fileVersion, String fileData) throws ConfigurationException, ChipDnaMobileException {
        // As in the other firmware setter, the file name is passed as the model name too.
        setFile(fileName, FileCategory.Software, fileData, fileVersion, fileName, getPinPadType());
    }

    /**
     * Passed, together with the PINPadType, to every DatabaseHelper file call in this class.
     */
    enum FileCategory {
        Configuration,
        ConfigurationContactless,
        Software
    }

    void parseAccountVerificationCvmRequired(String value) throws ConfigurationException {
        if (value != null && value.length() > 0) {
            String[] elements = value.split(",");

            // As in parseAutoConfirmSupported(), the first field is compared as a whole, so "YES"
            // throws.
            if (elements[0].equals("Y")) {
                accountVerificationCvmRequired = true;
            } else if (elements[0].equals("N")) {
                accountVerificationCvmRequired = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationCvmRequiredFormatError);
            }
        } else {
            accountVerificationCvmRequired = false;
        }
    }

    boolean isAccountVerificationCvmAllowed() {
        return accountVerificationCvmRequired;
    }

    void parseAccountVerificationSignatureCheck(String value) throws ConfigurationException {
        InputCapability f = parseSignatureFlags(value);
        if (f == null) {
            throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationSignatureCheckRequiredFormatError);
        }
        accountVerificationSignatureCheck = f;
    }

    /**
     * Returns the flags object itself. Its default has no bits set.
     */
    InputCapability getAccountVerificationRules() {
        return accountVerificationSignatureCheck;
    }

    boolean isAccountVerificationEnabled() {
        return preAuthsSupported;
    }

    /**
     * Failures are reported with the account-verification error code.
     */
    void parsePreAuthsSupported(String value) throws ConfigurationException{
        if (value.length() > 1) {
            // Logged before throwing. The exception carries the account-verification code.
            Timber.i("PreAuthsSupported has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationSupportedFormatError);
        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                preAuthsSupported = true;
            }
            else if (ch == 'N') {
                preAuthsSupported = false;
            }
            else {
                Timber.i("PreAuthsSupported has an invalid format");
                throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationSupportedFormatError);
            }
        }
        else {
            preAuthsSupported = false;
        }
    }

    int getAccountVerificationAmount() {
        return accountVerificationAmount;
    }

    /**
     * Only the first field is read, and it must be 0 to 10000. Empty restores 1.
     */
    void parseAccountVerificationAmount(String value) throws ConfigurationException{
        if(value == null || value.isEmpty()){
            accountVerificationAmount = 1;
        } else {
            String[] elements = value.split(",");
            try {
                int acvAmount = Integer.parseInt(elements[0]);

                // This ConfigurationException is not a NumberFormatException, so it passes the
                // catch below unchanged.
                if (acvAmount < 0 || acvAmount > 10000) {
                    throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationAmountFormatError);
                }
                accountVerificationAmount = acvAmount;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.AccountVerificationAmountFormatError);
            }
        }
    }

    /**
     * The string is Base64 X.509 data. It is decoded and parsed only to validate it, and the
     * original string is stored. Empty clears it.
     */
    void parseXmlEncryptionCertificate(String certificateString) throws ConfigurationException {
        if (certificateString == null || certificateString.length() == 0) {
            xmlEncryptionCertificateString = null;
            return;
        }
        try {
            // This decode call passes no flag argument, unlike the one in setFile().
            byte[] certificateData = Base64.decode(certificateString);
            // generateCertificate() reads one certificate from the decoded bytes and throws
            // CertificateException on malformed data.
            Certificate c = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificateData));
            if (c == null) {
                Timber.w("Failed to read certificate");
                throw new ConfigurationException(ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
            }

            if (c.getType().equals("X.509") == false) {
                Timber.w("Certificate reporting invalid type %s", c.getType());
                throw new ConfigurationException(ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
            }
        } catch (CertificateException e) {
            Timber.w(e, "Certification exception thrown");
            throw new ConfigurationException(ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
        } catch (UnsupportedEncodingException e) {
            Timber.w(e, "Unsupported encoding exception thrown");
            throw new ConfigurationException(ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
        } catch (IOException e) {
            Timber.w(e, "Decoding error when validating certificate");
            throw new ConfigurationException(ConfigurationErrorCode.XmlEncryptionCertificateFormatError);
        }
        // Reached only after every check has passed. The Base64 text, not the decoded bytes, is
        // stored.
        xmlEncryptionCertificateString = certificateString;
    }

    /**
     * The certificate is decoded again on every call, and null is returned when none is
     * configured.
     */
    X509Certificate getXmlEncryptionCertificate() throws CertificateException, IOException {
        if (xmlEncryptionCertificateString == null || xmlEncryptionCertificateString.isEmpty()) {
           return null;
        }

        // Nothing is cached, and CertificateException or IOException reach the caller unwrapped.
        byte[] certificateData = Base64.decode(xmlEncryptionCertificateString);
        // The cast holds because an X.509 CertificateFactory produces X509Certificate instances.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificateData));
    }

    void parseDelayOnlineProcessingSupported(String value) throws ConfigurationException {
        if(value == null || value.length() == 0){
            delayOnlineProcessingSupported = false;
        } else {
            String[] elements = value.split(",");

            // A value made only of commas splits to nothing and reaches the final else.
            if (elements.length > 0) {
                String element = elements[0];
                if (element.length() != 1) {
                    Timber.i("delayOnlineProcessingSupported has an invalid format");
                    throw new ConfigurationException(ConfigurationErrorCode.DelayOnlineProcessingSupportedFormatError);
                }

                char ch = element.charAt(0);

                if (ch == 'Y') {
                    delayOnlineProcessingSupported = true;
                } else if (ch == 'N') {
                    delayOnlineProcessingSupported = false;
                } else {
                    Timber.i("delayOnlineProcessingSupported has an invalid format");
                    throw new ConfigurationException(ConfigurationErrorCode.DelayOnlineProcessingSupportedFormatError);
                }
            } else {
                Timber.i("delayOnlineProcessingSupported has an invalid format");
                throw new ConfigurationException(ConfigurationErrorCode.DelayOnlineProcessingSupportedFormatError);
            }
        }
    }

    boolean getDelayOnlineProcessingSupported() {
        return delayOnlineProcessingSupported;
    }


    /**
     * The timeout must be 1 to 2147483. That is the largest count that still fits in an int when
     * multiplied by 1000: 2147483 × 1000 = 2147483000. The catch of Exception also re-wraps the
     * range error thrown just above.
     */
    void parsePinPadIdleMessageTimeout(String value) throws ConfigurationException{

        // Only null restores the default. An empty string fails parseInt and throws.
        if (value != null) {
            String[] elements = value.split(",");

            try {
                int timeout = Integer.parseInt(elements[0]);
                if ((timeout < 1) || (timeout > 2147483)) {
                   throw new ConfigurationException(ConfigurationErrorCode.PinPadIdleMessageTimeoutFormatError);
                }
                pinPadIdleMessageTimeout = timeout;
            } catch (Exception e) {
                throw new ConfigurationException(ConfigurationErrorCode.PinPadIdleMessageTimeoutFormatError);
            }

        } else {
            pinPadIdleMessageTimeout = 30;
        }
    }

    /**
     * Default 30, or between 1 and 2147483 once parsed.
     */
    int getPinPadIdleMessageTimeout(){
        return pinPadIdleMessageTimeout;
    }


    /*****************************************************************************
     * Registration state
     ****************************************************************************/
    void setRegisterRequired(boolean registerRequired) {
        // Setting false changes only this field, while setting true also clears the type and
        // raises the tap-to-mobile flag.
        this.registerRequired = registerRequired;

        if (registerRequired) {
            setRegistrationType(null);
            setTapToMobileRegisterRequired(true);
        }
    }

    boolean getRegisterRequired() {
        return registerRequired;
    }

    void setTapToMobileRegisterRequired(Boolean tapToMobileRegisterRequired) {
        this.tapToMobileRegisterRequired = tapToMobileRegisterRequired;
    }

    boolean isTapToMobileRegisterRequired() {
        return tapToMobileRegisterRequired;
    }


    void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    /**
     * Null whenever registration has been forced since the type was last set.
     */
    RegistrationType getRegistrationType() {
        return registrationType;
    }

    /**
     * Null leaves the flag unchanged. "Y" in any case enables it, and anything else disables it.
     */
    void parseVoiceReferralsSupported(String value){
        if (value != null) {
            // Example: "y" and "Y" enable it, while "N", "" and "yes" disable it.
            if (value.equalsIgnoreCase("Y")){
                voiceReferralsSupported = true;
            } else {
                voiceReferralsSupported = false;
            }
        }
    }

    boolean isVoiceReferralsSupported() {
        return voiceReferralsSupported;
    }

    /**
     * Default 15000. When parsed, values under 1000 are raised to 15000.
     */
    int getConnectToPinPadTimeout(){
        return connectToPinPadTimeout;
    }

    boolean isAmountConfirmationEnabled() {
        return deviceTippingAmountConfirmationEnabled;
    }

    void parseDeviceTippingAmountConfirmationEnabled(String value) throws ConfigurationException{
        if (value.length() > 1) {
            Timber.i("OnDeviceTippingAmountConfirmationEnabled has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.DeviceTippingAmountConfirmationEnabledFormatError);

        }

        if (value.length() == 1) {
            char ch = value.charAt(0);

            if (ch == 'Y') {
                deviceTippingAmountConfirmationEnabled = true;
            } else if (ch == 'N') {
                deviceTippingAmountConfirmationEnabled = false;
            } else {
                Timber.i("OnDeviceTippingAmountConfirmationEnabled has an invalid format");
                throw new ConfigurationException(ConfigurationErrorCode.DeviceTippingAmountConfirmationEnabledFormatError);
            }
        } else {
            deviceTippingAmountConfirmationEnabled = false;
        }
    }

    /**
     * Only the first field is kept. An empty first field clears the identifier.
     */
    void parseCertificationIdentifier(String value) throws ConfigurationException{
        if (value == null || value.length() == 0) {
            certificationIdentifier = null;
        } else {
            String[] elements = value.split(",");
            // split() of a string made only of commas gives no elements, which is the only way to
            // reach this throw.
            if (elements.length <= 0) {
                Timber.i("CertificationIdentifier has an invalid format");
                throw new ConfigurationException(ConfigurationErrorCode.CertificationIdentifierFormatError);
            }

            String element = elements[0];

            // A leading comma, as in ",X", leaves an empty first field and clears the identifier.
            if (element.length() > 0) {
                certificationIdentifier = element;
            } else {
                Timber.i("CertificationIdentifier is empty");
                certificationIdentifier = null;
            }
        }
    }

    void parseBbposTmsConfiguration(String value) throws ConfigurationException {
        if(value == null || value.isEmpty()) {
            bbposTmsConfiguration = null;
        }

        //This code is simply to test the format of the value.
        new BBPOSTmsConfiguration(value);
        this.bbposTmsConfiguration = null; //Important to null this here in case it has previously been queried
        // The raw string is kept for persistence and for getBbposTmsConfiguration().
        bbposTmsConfigurationString = value;
    }

    BBPOSTmsConfiguration getBbposTmsConfiguration(){
        if(bbposTmsConfiguration == null && bbposTmsConfigurationString != null && !bbposTmsConfigurationString.isEmpty()){
            try {
                // A parse failure leaves the cache null while the string is kept, so the next call
                // tries to parse again.
                bbposTmsConfiguration  = new BBPOSTmsConfiguration(bbposTmsConfigurationString);
            } catch (ConfigurationException e) {
                bbposTmsConfiguration = null; //This should never happen - it's parsed during config file read so the format must be correct
            }
        }
        return this.bbposTmsConfiguration;
    }

    /**
     * The format is validated only when the current pin pad is an ID TECH model. For other models,
     * any non-empty string is stored.
     */
    void parseCardRemovalNotification(String value) throws ConfigurationException {
        if(value == null || value.isEmpty()) {
            cardRemovalNotificationString = null;
            return;
        }

        //This code is simply to test the format of the value.
        if (PinPadUtils.isIdTechPinPad(pinPadName)) {
            // This reads pinPadName on this copy, so the check depends on setPinPad() having run
            // before this parser.
            new IdTechCardRemovalNotification(value);
        }
        this.cardRemovalNotification = null; //Important to null this here in case it has previously been queried
        cardRemovalNotificationString = value;
    }

    IdTechCardRemovalNotification getCardRemovalNotification(){
        if(cardRemovalNotification == null && cardRemovalNotificationString != null && !cardRemovalNotificationString.isEmpty()){
            try {
                // Built without the model check that the parser uses, so the text is parsed here
                // whatever the current pin pad.
                cardRemovalNotification = new IdTechCardRemovalNotification(cardRemovalNotificationString);
            } catch (ConfigurationException e) {
                cardRemovalNotification = null; //This should never happen - it's parsed during config file read so the format must be correct
            }
        }
        return cardRemovalNotification;
    }

    /**
     * The value is parsed only to validate it. The cache is cleared so getDefaultAmountsConfiguration()
     * re-parses the stored string.
     */
    void parseDefaultAmounts(String value) throws ConfigurationException{
        if(value == null || value.isEmpty()) {
            defaultAmountString = null;
            return;
        }

        //This code is simply to test the format of the value.
        new DefaultAmountsConfiguration(value);
        this.defaultAmounts = null; //Important to null this here in case it has previously been queried
        defaultAmountString = value;
    }

    /**
     * True when the DefaultAmounts setting gives a card details amount above zero in the current
     * currency.
     */
    boolean isNonZeroCardReadAmount() {
        // Goes through the lazy getter, so the amounts are parsed and cached on first use.
        DefaultAmountsConfiguration amounts = getDefaultAmountsConfiguration();
        // The "0*" pattern matches an all-zero string, including an empty one, so "000" counts as
        // zero. The amount is requested with the working currency's exponent.
        return amounts != null && currency != null && !amounts.getCardDetailsAmount(currency.getExponent()).matches("0*");
    }

    DefaultAmountsConfiguration getDefaultAmountsConfiguration(){
        if(defaultAmounts == null && defaultAmountString != null && !defaultAmountString.isEmpty()){
            try {
                // As in the other lazy getters, a failure leaves the cache null and keeps the
                // string, so the next call parses again.
                defaultAmounts = new DefaultAmountsConfiguration(defaultAmountString);
            } catch (ConfigurationException e) {
                defaultAmounts = null; //This should never happen - it's parsed during config file read so the format must be correct
            }
        }
        return this.defaultAmounts;
    }

    void parseFirmwareUpdateConfiguration(String firmwareUpdateConfiguration) throws ConfigurationException{
        if(firmwareUpdateConfiguration == null || firmwareUpdateConfiguration.isEmpty()) {
            // Empty clears both the cache and the string, unlike the P2PE parser, which stores "".
            this.firmwareUpdateConfiguration = null;
            this.firmwareUpdateConfigurationString = null;
            return;
        }

        //This code is simply to test the format of the value.
        new FirmwareUpdateConfiguration(firmwareUpdateConfiguration);
        this.firmwareUpdateConfiguration = null;//Important to null this here in case it has previously been queried
        this.firmwareUpdateConfigurationString = firmwareUpdateConfiguration;
    }

    /**
     * Never returns null. With no usable configuration, a new FirmwareUpdateConfiguration(0) is
     * returned on each call and is not cached.
     */
    FirmwareUpdateConfiguration getFirmwareUpdateConfiguration(){
        if(firmwareUpdateConfiguration == null && firmwareUpdateConfigurationString != null && !firmwareUpdateConfigurationString.isEmpty()){
            try {
                firmwareUpdateConfiguration = new FirmwareUpdateConfiguration(firmwareUpdateConfigurationString);
                // Returns straight after caching on success.
                return this.firmwareUpdateConfiguration;
            } catch (ConfigurationException e) {
                this.firmwareUpdateConfiguration = null; //This should never happen - it's parsed during config file read so the format must be correct
            }
        }
        // Reached when the string is empty or parsing failed. A cached object from an earlier call
        // is still returned.
        if (firmwareUpdateConfiguration != null){
            return this.firmwareUpdateConfiguration;
        }
        return new FirmwareUpdateConfiguration(0);
    }

    /**
     * Only the first field is read, and it must be "Y" or "N". Empty means false.
     */
    void parseSpeedOptimisationFeaturesSupported(String value) throws ConfigurationException{
        if (value != null && !value.isEmpty()) {
            String[] elements = value.split(",");

            // One character only, so "YES" throws.
            if(elements[0].length() > 1){
                throw new ConfigurationException(ConfigurationErrorCode.SpeedOptimisationFeaturesSupportedFormatError);
            } else if (elements[0].equals("Y")) {
                // Boolean literals autobox here, which keeps the field non-null.
                speedOptimisationFeaturesSupported = true;
            } else if (elements[0].equals("N")) {
                speedOptimisationFeaturesSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.SpeedOptimisationFeaturesSupportedFormatError);
            }
        } else {
            speedOptimisationFeaturesSupported = false;
        }
    }
    Boolean getSpeedOptimisationFeaturesSupported(){
        return speedOptimisationFeaturesSupported;
    }

    /**
     * Expected format is "Y|N[,standby[,sleep]]", e.g. "Y,60,180". Anything but "Y" disables the
     * mode, and omitted timers reset to 60 and 180.
     */
    void parseLowPowerMode(String value) throws ConfigurationException{
        if (value == null || value.isEmpty()) {
            Timber.i("LowPowerModeEnabled has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.LowPowerModeEnabledFormatError);
        }
        String[] elements = value.split(",");
        if (elements.length < 1) {
            Timber.i("LowPowerModeEnabled has an invalid format");
            throw new ConfigurationException(ConfigurationErrorCode.LowPowerModeEnabledFormatError);
        }

        // Only exactly "Y" enables it. "N", "y" or any other text disables it without an error.
        this.lowPowerModeEnabled = elements[0].equals("Y");
        if (elements.length > 1) {
            // A non-numeric standby timer throws after the enabled flag has already changed.
            if (ChipDnaMobileUtils.isNumeric(elements[1])) {
                this.lowPowerModeStandbyTime = Integer.parseInt(elements[1]);
            } else {
                Timber.i("LowPowerMode standby timer has an invalid numeric format");
                throw new ConfigurationException(ConfigurationErrorCode.LowPowerModeEnabledFormatError);
            }
        }
        if (elements.length > 2) {
            if (ChipDnaMobileUtils.isNumeric(elements[2])) {
                this.lowPowerModeSleepTime = Integer.parseInt(elements[2]);
            } else {
                Timber.i("LowPowerMode sleep timer has an invalid numeric format");
                throw new ConfigurationException(ConfigurationErrorCode.LowPowerModeEnabledFormatError);
            }
        }
        // Example: "Y,30" stores a standby time of 30 and resets sleep to 180, while "Y" alone
        // resets both.
        if (elements.length == 1) {
            this.lowPowerModeStandbyTime = 60;
            this.lowPowerModeSleepTime = 180;
        } else if (elements.length == 2) {
            this.lowPowerModeSleepTime = 180;
        }
    }

    boolean isLowPowerModeEnabled() {
        return lowPowerModeEnabled;
    }
    int getLowPowerModeStandbyTime() {
        return lowPowerModeStandbyTime;
    }
    int getLowPowerModeSleepTime() {
        return lowPowerModeSleepTime;
    }

    String getCertificationIdentifier(){
        return certificationIdentifier;
    }

    /**
     * Only the first field is read, and it must be numeric. Empty gives 0.
     */
    void parseCollisionDetectionRate(String value) throws ConfigurationException{
        if(value == null || value.isEmpty()){
            collisionDetectionRate = 0;
        } else {
            String[] elements = value.split(",");
            if (elements.length < 1) {
                throw new ConfigurationException(ConfigurationErrorCode.CollisionDetectionRateFormatError);
            }
            // isNumeric() is checked first. parseInt can still throw for a digit string too long
            // for an int, which the catch maps.
            if (!ChipDnaMobileUtils.isNumeric(elements[0])) {
                throw new ConfigurationException(ConfigurationErrorCode.CollisionDetectionRateFormatError);
            }
            try {
                int period = Integer.parseInt(elements[0]);
                collisionDetectionRate = period;
            } catch (NumberFormatException e) {
                throw new ConfigurationException(ConfigurationErrorCode.CollisionDetectionRateFormatError);
            }
        }
    }

    int getCollisionDetectionRate(){
        return collisionDetectionRate;
    }

    /**
     * Leading and trailing whitespace is removed before splitting. Only "Y" or "N" is accepted,
     * and empty means false.
     */
    void parseTapToMobileSupported(String value) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            tapToMobileSupported = false;
        } else {
            // strip() removes leading and trailing whitespace before the split, so " Y " is
            // accepted.
            String[] elements = value.strip().split(",");
            if (elements.length < 1) {
                throw new ConfigurationException(ConfigurationErrorCode.TapToMobileSupportedFormatError);
            }
            String element = elements[0];
            if (element.length() > 1) {
                throw new ConfigurationException(ConfigurationErrorCode.TapToMobileSupportedFormatError);
            }
            if (element.equals("Y")) {
                tapToMobileSupported = true;
            } else if (element.equals("N")) {
                tapToMobileSupported = false;
            } else {
                throw new ConfigurationException(ConfigurationErrorCode.TapToMobileSupportedFormatError);
            }
        }
    }

    /**
     * Returns the boxed field itself. setDefaults() gives it a non-null false.
     */
    Boolean isTapToMobileSupported(){
        return tapToMobileSupported;
    }

    /**
     * The trimmed string is stored as text once it parses as a URL.
     */
    void parseTapToMobileServerUrl(String value) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            tapToMobileServerUrl = null;
        } else {
            // Stripping runs before the URL check, so surrounding whitespace is not stored.
            String ttmServerUrl = value.strip();
            try { // This is just to test the format as a URL. We store the string.
                new URL(ttmServerUrl);
            } catch (MalformedURLException ex) {
                throw new ConfigurationException(ConfigurationErrorCode.TapToMobileServerUrlFormatError);
            }
            this.tapToMobileServerUrl = ttmServerUrl;
        }
    }

    String getTapToMobileServerUrl() {
        return tapToMobileServerUrl;
    }

    /**
     * Boxes the primitive field on return.
     */
    Boolean isTapToMobileOnly() {
        return tapToMobileOnly;
    }

    void setTapToMobileOnly(Boolean enabled) {
        // Unboxes the argument into the primitive field.
        this.tapToMobileOnly = enabled;
    }

    void parseJwtAuthenticationUrl(String value) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            jwtAuthenticationUrl = null;
        } else {
            // The same strip-then-validate steps as parseTapToMobileServerUrl().
            String posServerUrl = value.strip();
            try { // This is just to test the format as a URL. We store the string.
                new URL(posServerUrl);
            } catch (MalformedURLException ex) {
                throw new ConfigurationException(ConfigurationErrorCode.JwtAuthenticationUrlFormatError);
            }
            this.jwtAuthenticationUrl = posServerUrl;
        }
    }

    String getTokenUrl() {
        return jwtAuthenticationUrl;
    }

    /**
     * Only the first field is read, as an integer. Empty restores 180.
     */
    void parseJwtExpiryPadding(String value) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            jwtExpiryPadding = 180;
        } else {
            // Stripped before splitting, so " 120 " parses as 120.
            String[] elements = value.strip().split(",");
            if (elements.length < 1) {
                throw new ConfigurationException(ConfigurationErrorCode.JwtExpiryPaddingFormatError);
            }
            String element = elements[0];
            try {
                // Example: "120,x" stores 120. A negative first field is accepted too.
                jwtExpiryPadding = Integer.parseInt(element);
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(ConfigurationErrorCode.JwtExpiryPaddingFormatError);
            }
        }
    }

    int getJwtExpiryPadding() {
        return jwtExpiryPadding;
    }

    void setTtmClientId(String value) {
        // The empty check runs on the raw value, so a whitespace-only string is stripped to "" and
        // stored.
        if (value == null || value.isEmpty()) {
            ttmClientId = null;
        } else {
            ttmClientId = value.strip();
        }
    }

    /**
     * Returns the stripped tap-to-mobile client ID, or null when none is set.
     */
    String getProviderClientId() {
        return ttmClientId;
    }

    void setTtmClientSecret(String value) {
        // The same handling as setTtmClientId(), including storing "" for a whitespace-only value.
        if (value == null || value.isEmpty()) {
            ttmClientSecret = null;
        } else {
            ttmClientSecret = value.strip();
        }
    }

    /**
     * Returns the stripped tap-to-mobile client secret, or null when none is set.
     */
    String getProviderClientSecret() {
        return ttmClientSecret;
    }

    /**
     * Expected format is "xxx,AA": the second field must be exactly two uppercase letters, e.g.
     * "826,GB" gives "GB". The first field is not checked.
     */
    void parseTerminalCountryAlpha2Code(String value) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            terminalCountryAlpha2Code = null;
        } else {
            String[] elements = value.strip().split(",");
            if (elements.length < 2) {
                throw new ConfigurationException(ConfigurationErrorCode.TerminalCountryAlphaCodesFormatError);
            }

            String secondElement = elements[1];
            // With the ^ and $ anchors, the whole field must be two uppercase letters, so "gb" and
            // "GBR" throw.
            if (!Pattern.compile("^[A-Z]{2}$").matcher(secondElement).find()) {
                throw new ConfigurationException(ConfigurationErrorCode.TerminalCountryAlphaCodesFormatError);
            }
            terminalCountryAlpha2Code = secondElement;
        }
    }

    String getTerminalCountryAlpha2Code() {
        return terminalCountryAlpha2Code;
    }

    /**
     * Only the first field is read, as an integer. Empty gives 0.
     */
    void parseJwtExpiryTime(String value) throws ConfigurationException {
        if (value == null || value.isEmpty()) {
            jwtExpiryTime = 0;
        } else {
            String[] elements = value.strip().split(",");
            if (elements.length < 1) {
                throw new ConfigurationException(ConfigurationErrorCode.JwtExpiryTimeFormatError);
            }
            String element = elements[0];
            try {
                // The same rules as parseJwtExpiryPadding(), except that empty gives 0.
                jwtExpiryTime = Integer.parseInt(element);
            } catch (NumberFormatException ex) {
                throw new ConfigurationException(ConfigurationErrorCode.JwtExpiryTimeFormatError);
            }
        }
    }

    int getJwtExpiryTime() {
        return jwtExpiryTime;
    }

    /**
     * The fingerprint must be 32 colon-separated hex byte pairs, which is 95 characters (32 × 2 +
     * 31), e.g. "AB:CD:...". Hex digits in either case are accepted, and the string is stored as
     * given.
     */
    void setCertificateFingerprint(String value) throws ConfigurationException {
        if ((value == null) || value.isEmpty()) {
            throw new ConfigurationException(ConfigurationErrorCode.CertificateFingerprintFormatError);
        }
        try {
            // One missing pair, a single hex digit or a dash instead of a colon makes the match
            // fail.
            if (!value.matches("^([A-Fa-f0-9]{2}:){31}[A-Fa-f0-9]{2}$")) {
                throw new ConfigurationException(ConfigurationErrorCode.CertificateFingerprintFormatError);
            }
            this.certificateFingerprint = value;
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException(ConfigurationErrorCode.CertificateFingerprintFormatError);
        }
    }

    String getCertificateFingerprint() {
        return this.certificateFingerprint;
    }

    /*****************************************************************************
     * Pin pad texts and flags that no TMS setting supplies (read by MiuraPinPad)
     ****************************************************************************/

    /**
     * Text put back on the pin pad when it returns to idle. Null, the default, leaves the display
     * as it is.
     */
    private String idleMessage;

    /**
     * Text shown while a contactless card is read. Null by default.
     */
    private String contactlessPrompt;

    /**
     * When true a rejected tap asks for another card on the enabled interfaces and keeps the
     * transaction where it is; false, the default, shows fixed text and restarts contactless.
     */
    private boolean cardRetryPromptEnabled;

    String getIdleMessage() {
        return idleMessage;
    }

    String getContactlessPrompt() {
        return contactlessPrompt;
    }

    boolean isCardRetryPromptEnabled() {
        return cardRetryPromptEnabled;
    }

    /**
     * Whether files from the TMS still wait to be written to the pin pad; stored at once, so a
     * restart between two file writes still knows the state.
     */
    void setUpdateRequired(boolean updateRequired) throws ChipDnaMobileException {
        // Written straight to the database. Neither this copy nor the master holds the value.
        DatabaseHelper.fetch().insertBoolean("properties", "pinPadUpdateRequired", updateRequired);
    }

    /**
     * After the pin pad took its remote key (false) the key is no longer available, so the
     * injection is not run again; true marks it available. Stored at once, in this copy and in
     * the master.
     */
    void setRkiKeyRequired(boolean rkiKeyRequired) throws ChipDnaMobileException {
        rkiKeyAvailable = rkiKeyRequired ? RKIKeyAvailableStatus.available : RKIKeyAvailableStatus.unavailable;
        // Updating the master keeps later fetch() copies in step without a full save.
        synchronized (ChipDnaMobileProperties.class) {
            if (instance != null) {
                instance.rkiKeyAvailable = rkiKeyAvailable;
            }
        }
        DatabaseHelper.fetch().insertObjectIntoDb("properties", "rkiKeyAvailable", rkiKeyAvailable);
    }

}
