/*
 * Drives a Miura PIN pad by parsing the TLV responses it sends back, recording device details in
 * MiuraDevice, and moving a shared State machine forward through setState and actions added to
 * commandQueue. File-version responses feed a chain that builds the set of files to update from
 * the configured hashes, drops signatures whose file is not being sent, and splits software
 * updates into stages. P2PE responses either set the next P2PE state or end with a
 * ConfigurationErrorCode. Transaction decisions send the card outcome to risk management, online
 * authorisation, decline handling or termination. Many handlers branch on the current state, so
 * each must run only after the command that set that state.
 */
package com.tellalix.chipdnamobile;

import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import timber.log.Timber;

class MiuraPinPad extends PinPad {

    private static HashMap<String, CurrencySymbolPosition> currencySymbolPositions = new HashMap();

    private static final String checkingConfigMessage = "Checking\nConfiguration\n";
    private static final String updatingMessage = "Updating...\n";
    private static final String updateCompleteMessage = "Update Complete\n";
    private static final String INSERT_OR_SWIPE_PROMPT = "Please Insert or\n" +
            "Swipe Card\n\nPress X to cancel";

    @VisibleForTesting
    protected IntPair bounds = createLayout(null);
    /**
     * Tag set passed to formatIccTags when the decision handler logs the ICC data.
     */
    protected static final Set<String> supportedTags;

    @VisibleForTesting
    protected volatile Vector<Object> commandQueue;
    @VisibleForTesting
    protected volatile State state;

    /**
     * Software files still to send, set in handleFileResponse after filterSoftwareFiles. It is
     * only replaced when the new set is non-empty.
     */
    private Map<String, UpdateFile> configFiles;
    /**
     * Configuration files still to send, including generated ones. It is only replaced when the
     * new set is non-empty.
     */
    private Map<String, UpdateFile> configFiles2;
    private ConfigFileGenerator configUpdater;
    /**
     * Names under which storeFileData files the data it receives; checkCount picks the entry, so
     * it must stay between 0 and 3.
     */
    private String certificateFileNames[] = new String[]{ "suggested-iksn.txt", "prod-sign.crt", "terminal.crt", "temp-keyload.crt"};
    private int checkCount;
    /**
     * Bytes received per certificate name, gathered over several responses by storeFileData.
     */
    private HashMap<String, ArrayList<Integer>> fileData;
    /**
     * Set only when a P2PE import fails; the flow still goes on to the status check.
     */
    private AbstractChipDnaMobileErrorCode lastError;
    @VisibleForTesting protected Boolean booleanFlag;

    /**
     * Holds the P2PE status byte as a bit set when the status check reports no error.
     */
    private class Flags {
        private static final int NONE = 0;
        private static final int BIT_1 = 1;
        private static final int BIT_2 = 2;
        private static final int BIT_4 = 4;
        int bits;

        Flags(int flags) {
            bits = flags;
        }

        Flags() {

        }
    }

    private Flags flags = new Flags();

    /**
     * Single-slot hand-off between a producer thread and the thread that processes device
     * messages. At most one QueuedMessage is held at a time.
     */
    private class MessageQueue{
        private QueuedMessage message;
        private boolean empty = true;

        /**
         * Blocks while no message is waiting, the device is connected, and there is no queued
         * command that can be sent. It returns null when woken without a message, for example
         * after a disconnect or once commands can go out, so the caller can service commandQueue
         * instead.
         */
        synchronized QueuedMessage take() {

            while (empty && isConnected() && (commandQueue.isEmpty() || !deviceCommsReady)) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
            // Clearing the slot and calling notifyAll releases a producer blocked in put.
            if(!empty){
                empty = true;
                notifyAll();
                return message;
            }
            return null;
        }
        /**
         * Waits until the slot is empty, so a second message is never overwritten before take has
         * consumed the first.
         */
        synchronized void put(QueuedMessage m){
            while (!empty) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
            empty = false;
            message = m;
            Timber.d("Message:setMessage");
            notifyAll();
        }

        /**
         * Wakes every waiter so that take re-checks its conditions after a connection, comms-ready
         * or command-queue change.
         */
        synchronized void stopWaiting(){
            Timber.d("Message:stopWait");
            notifyAll();
        }
    }

    private class QueuedMessage {
        private ArrayList<Integer> payload;
        private MessageType type;

        QueuedMessage(ArrayList<Integer> payload, MessageType type) {
            this.payload = payload;
            this.type = type;
        }
    }

    private int configFileIndex;
    private ArrayList<ConfigFileEntry> configFiles3;

    private HashMap<String, String> configValues;

    /**
     * Immutable pair of ints, used here for the layout bounds.
     */
    private class IntPair {
        private final int first;
        private final int second;

        public IntPair(int f, int s) {
            first = f;
            second = s;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    // Reads the file versions reported by the device and works out which files need updating.
    private void handleFileResponse(ArrayList<Integer> data, ChipDnaMobileProperties.FileCategory fileCategory) {
        // The dictionary tag depends on the category: "ed" for Configuration and "ef" for
        // Software. Any other category leaves it null, so only the "9F1E" entry is read.
        String tagDictionary = null;
        String previousVersion = null;
        if(fileCategory == ChipDnaMobileProperties.FileCategory.Configuration){
            tagDictionary = "ed";
        }
        else if(fileCategory == ChipDnaMobileProperties.FileCategory.Software){
            tagDictionary = "ef";
        }
        // The header is parsed from offset 1, so the first byte is skipped. The entries come right
        // after the header bytes.
        TlvParser.TlvHeader mainHeader = TlvParser.parseHeader(data, 1);
        ArrayList<TlvParser.TlvEntry> mainValue = TlvParser.parseEntries(data, 1 + mainHeader.getLength(), mainHeader.getValueLength());

        Map<String, String> versions = new HashMap<>();

        for(TlvParser.TlvEntry entry : mainValue) {
            if(entry.getTag().equalsIgnoreCase(tagDictionary)) {
                // Each dictionary entry is a nested TLV in which "df0d" holds the file name and
                // "df7f" holds its version, both as single-byte characters.
                Hashtable<String, ArrayList<Integer>> values = TlvParser.parseTags(entry.getValue(), 0, entry.getValue().size());
                ArrayList<Integer> nameData = values.get("df0d");
                byte[] filenameArray = new byte[nameData.size()];
                for (int c = 0; c < filenameArray.length; c++) {
                    filenameArray[c] = nameData.get(c).byteValue();
                }
                String filename = new String(filenameArray);
                if (filename != null && filename.length() > 0) {
                    ArrayList<Integer> version = values.get("df7f");
                    byte[] versionArray = new byte[version.size()];
                    for (int c = 0; c < versionArray.length; c++) {
                        versionArray[c] = version.get(c).byteValue();
                    }
                    String currentVersion = new String(versionArray);
                    versions.put(filename, currentVersion);
                    // During validation the versions are only recorded, software into configValues
                    // and configuration into configFiles3, and the early return below skips all
                    // update decisions.
                    if (state == State.StateSoftwareValidationStart && fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
                        configValues.put(filename, currentVersion);
                    }
                    else if (state == State.StateConfigValidationStart && fileCategory == ChipDnaMobileProperties.FileCategory.Configuration){
                        ConfigFileEntry configFileEntry = new ConfigFileEntry(filename, currentVersion);
                        configFiles3.add(configFileEntry);
                    }
                }
            }
            else if (entry.getTag().equalsIgnoreCase("9F1E")) {
                // The bytes of this entry are passed on as the kernel hash for MiuraDevice.
                previousVersion = new String(entry.getData());
            }
        }
        if(state == State.StateSoftwareValidationStart || state == State.StateConfigValidationStart) {
            return;
        }
        applyMiuraVersions(fileCategory, previousVersion, versions);
        // Device details are recorded even when the update check was cancelled, but no update set
        // is built.
        if(updateCheckCancelled) {
            return;
        }
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
            String pciVersion = versions.get("M000-OS");
            // Test mode requires the device to report "M000-OS", and normal mode requires it to be
            // absent. Either mismatch ends in StateIncompatibleOS before any file set is built.
            if(deviceSettings.isTestMode()) {
                if(pciVersion == null) {
                    setState(State.StateIncompatibleOS);
                    return;
                }
            }
            else {
                if(pciVersion != null){
                    setState(State.StateIncompatibleOS);
                    return;
                }
            }
        }
        ArrayList<String> signatures = new ArrayList<>();
        Map<String, UpdateFile> files = buildFilesToUpdate(fileCategory ,versions, signatures);
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Configuration && deviceSettings.isContactlessEnabled()) {
            // The contactless files share the same version map and signature list, so their
            // signatures are pruned together with the contact ones below.
            Map<String, UpdateFile> contactlessFiles = buildFilesToUpdate(ChipDnaMobileProperties.FileCategory.ConfigurationContactless, versions, signatures);
            files.putAll(contactlessFiles);
        }
        removeUnneededSignatures(files, signatures);
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Configuration) {
            // The files that configUpdater generates take the place of any configured file with
            // the same name, so the generated versions are the ones sent.
            for(String name : configUpdater.getNames()) {
                files.remove(name);
            }
            Map<String, UpdateFile> generated = configUpdater.getGenerated(versions);
            files.putAll(generated);
            Timber.i("Generated Files to update: %s", generated);
        }
        // An empty result leaves the earlier configFiles or configFiles2 untouched.
        if (files.size() > 0) {
            if (fileCategory == ChipDnaMobileProperties.FileCategory.Configuration) {
                configFiles2 = files;
            } else if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
                files = filterSoftwareFiles(files);
                configFiles = files;
            }
        }
        Timber.i("%s Files to Update: %s",fileCategory.toString(),files);
    }

    /**
     * Collects every configured file whose device version differs from the configured hash. Each
     * settings value is "hash,minimumFirmware": for example "ab12,1.5" gives hash "ab12" and a
     * firmware floor of "1.5", and a file whose floor isFirmwareNewer rejects is skipped. Names
     * ending in ".sig" are also appended to signatures for later pruning.
     */
    protected Map<String, UpdateFile> buildFilesToUpdate(ChipDnaMobileProperties.FileCategory fileCategory, Map<String, String> versions, List<String> signatures) {
        Map<String, UpdateFile> files = new HashMap<>();
        boolean hasFileHash = false;

        Map<String, String> configFiles = deviceSettings.getFileSettings(fileCategory);

        for (String key : configFiles.keySet()) {
            String terminalVersion = versions.get(key);
            String config = configFiles.get(key);
            String hash = null;
            String minimumFirmware = null;
            if (config != null) {
                String[] configVersions = config.split(",");
                if (configVersions.length >= 1) {
                    hash = configVersions[0];
                }
                if (configVersions.length >= 2) {
                    minimumFirmware = configVersions[1];
                }
            }
            boolean isNewerFirmware = true;
            if (minimumFirmware != null) {
                isNewerFirmware = isFirmwareNewer(minimumFirmware);
            }
            // isKernelHashMismatch looks at the whole settings map, so when it is true every entry
            // whose firmware floor passes becomes a candidate, even when its version matches.
            if (isNewerFirmware && (terminalVersion == null || !terminalVersion.equalsIgnoreCase(hash) || isKernelHashMismatch(configFiles))) {
                if (hash != null && hash.length() > 0) {
                    hasFileHash = true;
                }
                String configFileName = key;
                // Contactless entries keep their key as the file name; other categories look up
                // the name and fall back to the key.
                if (fileCategory != ChipDnaMobileProperties.FileCategory.ConfigurationContactless) {
                    configFileName = deviceSettings.getFileName(key, fileCategory);
                    if (configFileName == null) {
                        configFileName = key;
                    }
                }
                UpdateFileInfo updateFileInfo = new UpdateFileInfo(configFileName, hash, deviceSettings.getFileType(key, fileCategory, null));
                // A file with "OS" in its name is only queued when its version is missing or
                // different, so a kernel-hash mismatch alone never resends the OS image.
                if (!configFileName.contains("OS") || terminalVersion == null || !terminalVersion.equalsIgnoreCase(hash)) {
                    files.put(key, updateFileInfo);
                }
                if (key.endsWith(".sig")) {
                    signatures.add(key);
                }
            }
        }
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
            // The MPI configuration is only kept alongside the MPI file, and the OS update archive
            // only alongside an OS image ("M000-TESTOS" or "M000-OS").
            if (files.containsKey("M000-MPI-Vx-x-CONF") && !files.containsKey("M000-MPI")) {
                files.remove("M000-MPI-Vx-x-CONF");
            }
            if (files.containsKey("M000-OSUPDATE-Vx-x.tar.gz") && !files.containsKey("M000-TESTOS") && !files.containsKey("M000-OS")) {
                files.remove("M000-OSUPDATE-Vx-x.tar.gz");
            }
            // For Software the result is kept whenever anything is left, even with empty hashes.
            // Other categories are cleared when no candidate had a non-empty hash.
            hasFileHash = files.size() > 0;
        }
        if (!hasFileHash) {
            files.clear();
        }
        return files;
    }

    /**
     * True only when both MPI keys are configured and the first comma-separated field of the
     * "M000-MPI-Vx-x-CONF" setting differs, ignoring case, from the kernel hash stored in
     * MiuraDevice.
     */
    protected boolean isKernelHashMismatch(Map<String, String> configFiles) {
        if (configFiles.containsKey("M000-MPI-Vx-x-CONF") && configFiles.containsKey("M000-MPI")) {

            String config = configFiles.get("M000-MPI-Vx-x-CONF");
            String expectedHash = null;
            if (config != null) {
                String[] configVersions = config.split(",");
                if (configVersions.length >= 1) {
                    expectedHash = configVersions[0];
                }
            }
            return expectedHash != null && !expectedHash.equalsIgnoreCase(MiuraDevice.getKernelsHash());
        }
        return false;
    }

    /**
     * Only the Software category sets the MPI version, kernel hash and OS version. Manufacturer
     * and model are set for every category.
     */
    protected void applyMiuraVersions(ChipDnaMobileProperties.FileCategory fileCategory, String kernelHash, Map<String, String> versions) {
        MiuraDevice.setManufacturer("Miura");
        MiuraDevice.setModel("MPI");
        if (fileCategory == ChipDnaMobileProperties.FileCategory.Software) {
            MiuraDevice.setMpiVersion(versions.get("M000-MPI"));
            String hash = kernelHash;
            MiuraDevice.setKernelsHash(hash);
            String os = null;
            // "M000-OS" takes priority over "M000-TESTOS". The OS version is trimmed and only
            // stored when it is non-empty.
            if (versions.containsKey("M000-OS")) {
                os = versions.get("M000-OS");
            } else {
                os = versions.get("M000-TESTOS");
            }
            if (os != null && !os.isEmpty()) {
                os = os.trim();
                MiuraDevice.setOsVersion(os);
            }
        }
    }

    // Returns the OS files when more than one is pending, otherwise the MPI files if any, otherwise all files.
    public static Map<String, UpdateFile> filterSoftwareFiles(Map<String, UpdateFile> files) {
        // For example, with M000-OS, the OSUPDATE archive and M000-MPI pending, os holds two
        // entries and is returned alone. With only M000-OS and M000-MPI, os holds one, so the MPI
        // entries are returned. M000-OS alone gives the whole map back.
        Map<String, UpdateFile> os = new HashMap<>();
        Map<String, UpdateFile> updatableFiles = new HashMap<>();
        if (files.size() >= 1) {
            if (!(files.get("M000-TESTOS") == null && files.get("M000-OS") == null)) {
                // When both OS images are present, "M000-TESTOS" is chosen.
                if (files.get("M000-TESTOS") != null) {
                    os.put("M000-TESTOS", files.get("M000-TESTOS"));
                } else {
                    os.put("M000-OS", files.get("M000-OS"));
                }
            }
            if (files.get("M000-OSUPDATE-Vx-x.tar.gz") != null) {
                os.put("M000-OSUPDATE-Vx-x.tar.gz", files.get("M000-OSUPDATE-Vx-x.tar.gz"));
            }
            if (files.get("M000-MPI") != null) {
                updatableFiles.put("M000-MPI", files.get("M000-MPI"));
            }
            if (files.get("M000-MPI-Vx-x-CONF") != null) {
                updatableFiles.put("M000-MPI-Vx-x-CONF", files.get("M000-MPI-Vx-x-CONF"));
            }
        }
        if (os.size() > 1) {
            return os;
        }
        if (updatableFiles.size() > 0) {
            return updatableFiles;
        }
        return files;
    }

    /**
     * Drops "X.sig" when "X" is not in the update set; for example "file.bin.sig" stays only if
     * "file.bin" is being sent. Every entry in signatures ends in ".sig", so the substring is
     * always found.
     */
    private void removeUnneededSignatures(Map<String, UpdateFile> files, ArrayList<String> signatures) {
        for (String signature : signatures) {
            String fileName = signature.substring(0, signature.indexOf(".sig"));
            if (files.containsKey(signature) && !files.containsKey(fileName)) {
                files.remove(signature);
            }
        }
    }

    void handleP2PEStatus(ArrayList<Integer> data) {
        TlvParser.TlvHeader header = TlvParser.parseHeader(data, 1);
        Hashtable<String, ArrayList<Integer>> values = TlvParser.parseTags(data, 1 + header.getLength(), header.getValueLength());

        ArrayList<Integer> statusData;
        // Nothing changes, not even the state, when the response has no "dfae01" tag.
        if ((statusData = values.get("dfae01")) != null) {

            Integer configStatus = statusData.get(0);
            // The top bit of the first status byte marks an error. Known values pick a specific
            // code, and any other value keeps the generic P2PEStatus code.
            if ((configStatus & 0x80) == 0x80) {
                ConfigurationErrorCode errorCode = ConfigurationErrorCode.P2PEStatus;
                switch(configStatus) {
                    case 0x81:
                        errorCode = ConfigurationErrorCode.P2PEStatusRootCertificate;
                        break;
                    case 0x82:
                        errorCode = ConfigurationErrorCode.P2PEStatusProductCertificate;
                        break;
                    case 0x83:
                        errorCode = ConfigurationErrorCode.P2PEStatusTerminalCertificate;
                        break;
                    case 0x84:
                        errorCode = ConfigurationErrorCode.P2PEStatusKeySigningKey;
                        break;
                    case 0x85:
                        errorCode = ConfigurationErrorCode.P2PEStatusInternalError;
                        break;
                    default:
                        break;
                }

                if (deviceSettings.isDebugMode()) {
                    DeviceInitializer.getErrorReporter().reportError(errorCode.getErrorString());
                }
                // The state moves to closing the connection before the error is reported, so later
                // responses do not carry on the P2PE flow.
                setState(State.StateCloseConnection );
                finishWithError(false, errorCode);
            }
            else {
                // With no error bit set, the whole status byte is stored as flags for later steps.
                flags = new Flags( configStatus);
                setState(State.StateP2PECheckComplete);
            }
        }
    }

    void handleDeviceInfo(ArrayList<Integer> data) {
        TlvParser.TlvHeader header = TlvParser.parseHeader(data, 1);
        Hashtable<String, ArrayList<Integer>> values = TlvParser.parseTags(data, 1 + header.getLength(), header.getValueLength());

        ArrayList<Integer> eventData;
        // The battery level comes from "dfa20a" and the status from "dfa209". Each one is set only
        // if its tag is present.
        if ((eventData = values.get("dfa20a")) != null) {
            MiuraDevice.setBatteryLevel(eventData.get(0));
        }
        if ((eventData = values.get("dfa209")) != null) {
            MiuraDevice.setBatteryStatus(getBatteryStatus(eventData.get(0)));
        }
        // The date string is stored with the format that describes it.
        MiuraDevice.setDate(DateFormatter.format(new Date()));
        MiuraDevice.setDateFormat("dd/MM/yyyy HH:mm:ss");
    }

    /**
     * Maps the status byte to text. Values 0 and 1 report "Fully Charged" when the stored charge
     * percentage is 100. Value 2 is always "Fully Charged", and any other value gives an empty
     * string.
     */
    String getBatteryStatus(int value) {

        String ret = "";

        switch(value) {
            case 0:
                if (MiuraDevice.getBatteryChargePercentage() == 100) {
                    ret = "Fully Charged";
                }
                else {
                    ret = "Not Charging";
                }
                break;

            case 1:
                if (MiuraDevice.getBatteryChargePercentage() == 100) {
                    ret = "Fully Charged";
                }
                else {
                    ret = "Charging";
                }
                break;

            case 2:
                ret = "Fully Charged";
                break;
        }
        return ret;
    }

    void handleP2PEInitialise(ArrayList<Integer> data) {
        // The last two bytes are the status. Any second-to-last byte other than 0x9F counts as
        // success and moves on to fetching files. With 0x9F the last byte selects the error code,
        // so the response needs at least two bytes.
        if(data.get(data.size() - 2) != 0x9F) {
            setState(State.StateP2PEGetRKIFiles);
        }
        else {
            ConfigurationErrorCode errorCode = ConfigurationErrorCode.P2PEInitialise;
            switch(data.get(data.size() - 1)) {
                case 0xE0:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseSystemFileOrCertificateMissing;
                    break;
                case 0xE1:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToGenerateRSAKey;
                    break;
                case 0xE2:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToLoadRSAKey;
                    break;
                case 0xE3:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToCreateRSACertificate;
                    break;
                case 0xE4:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseFailedToPrepareOutputFiles;
                    break;
                case 0xE5:
                    errorCode = ConfigurationErrorCode.P2PEInitialiseInternalError;
                default:
                    break;
            }

            if (deviceSettings.isDebugMode()) {
                DeviceInitializer.getErrorReporter().reportError(errorCode.getErrorString());
            }
            setState(State.StateCloseConnection);
            finishWithError(false, errorCode);
        }
    }

    void handleP2PEImport(ArrayList<Integer> data) {
        // A failed import does not end the flow. The error is kept in lastError, and the state
        // still moves to the P2PE status check, which then decides how to go on.
        if(data.get(data.size() - 2) == 0x9F) {
            ConfigurationErrorCode errorCode = ConfigurationErrorCode.P2PEImport;
            switch(data.get(data.size() - 1)) {
                case 0xE0:
                    errorCode = ConfigurationErrorCode.P2PEImportHSMFileMissing;
                    break;
                case 0xE1:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToValidateHSMcrt;
                    break;
                case 0xE2:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToLoadRSAKey;
                    break;
                case 0xE3:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToValidateTransportKey;
                    break;
                case 0xE4:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToInstallDUKPTKey;
                    break;
                case 0xE5:
                    errorCode = ConfigurationErrorCode.P2PEImportFailedToInstallDUKPTInitialKSN;
                    break;
                case 0xE6:
                    errorCode = ConfigurationErrorCode.P2PEImportInternalError;
                default:
                    break;
            }
            lastError = errorCode;
            if (deviceSettings.isDebugMode()) {
                DeviceInitializer.getErrorReporter().reportError(errorCode.getErrorString());
            }
        }
        setState(State.StateP2PEStatusCheck);
    }

    private void handleGetFileResponse(ArrayList<Integer> data) {
        // Responses are ignored outside these two states, so the state set before the get-file
        // command decides how the payload is read.
        if (state == State.StateP2PEGetFile || state == State.StateConfigValidationValidationGetFile) {
            TlvParser.TlvHeader header = TlvParser.parseHeader(data, 1);
            Hashtable<String, ArrayList<Integer>> value = TlvParser.parseTags(data, 1 + header.getLength(), header.getValueLength());

            ArrayList<Integer> eventData;
            if (state == State.StateP2PEGetFile) {
                if ((eventData = value.get("80")) != null) {

                    // Tag "80" holds the file size as a big-endian integer: for example bytes
                    // 0x01,0x2C give 256 + 44 = 300.
                    int recordSize = 0;
                    for (int b = 0; b < eventData.size(); b++) {
                        recordSize = (recordSize << 8) + eventData.get(b);
                    }
                    queueRecordReads(recordSize);
                    // The next-file action is queued after the record reads, so the next file is
                    // only requested once this file's records have been read.
                    commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetNextP2PEFile));
                }
            } else if (state == State.StateConfigValidationValidationGetFile) {
                if ((eventData = value.get("dfa304")) != null) {
                    String md5 = TlvParser.bytesToString(eventData, eventData.size());

                    // The hash is stored on the entry at configFileIndex, which must point at the
                    // file just requested. The next action below is queued even when the tag is
                    // missing.
                    configFiles3.get(configFileIndex).setHash(md5,"md5");
                }
                commandQueue.add(new MiuraAction(MiuraAction.MiuraActionType.ActionTypeGetNextConfigValidationFile));
            }
        }
    }

    /**
     * Appends one chunk to the buffer of the current certificate name, dropping the last two bytes
     * (the status). The first chunk creates the buffer and later chunks are concatenated onto it.
     */
    private void storeFileData(ArrayList<Integer> data) {
        ArrayList<Integer> currentData = fileData.get(certificateFileNames[checkCount]);
        if (currentData != null) {
            currentData.addAll(data.subList(0,data.size() - 2));

        }
        else {
            currentData = new ArrayList<>(data.subList(0,data.size() - 2));

            fileData.put(certificateFileNames[checkCount], currentData);
        }
    }

    private void handleTransactionDecision(ArrayList<Integer> data) {
        // The first byte is the decision code; the values 0xe2 to 0xe5 are the ones handled below.
        int outcome = data.get(0);

        Hashtable<String, ArrayList<Integer>> values = null;
        CardSchemeID cardSchemeID = null;
        // Cardholder-verification-exempt transactions skip all the decision handling and go
        // straight to deferred authorisation.
        if(isCvmExempt()) {
            processDeferredAuthorisation(data);
            return;
        }
        // Only these four outcomes parse the tag data and run the card checks. For any other
        // outcome values and cardSchemeID stay null.
        if(outcome == 0xe2 || outcome == 0xe3 || outcome == 0xe4 || outcome == 0xe5 ) {
            values = new Hashtable<>();
            miuraPinPadInfoData = parseTagData(data, values);
            switch (outcome) {

                case 0xe2:
                    Timber.i("Decision required ICC tags -> %s", formatIccTags(supportedTags, miuraPinPadInfoData));
                    break;
                case 0xe3:
                    Timber.i("Transaction approved ICC tags -> %s", formatIccTags(supportedTags, miuraPinPadInfoData));
                    break;
                case 0xe4:
                    Timber.i("Online authorisation ICC tags -> %s", formatIccTags(supportedTags, miuraPinPadInfoData));
                    break;
                case 0xe5:
                    Timber.i("Transaction declined ICC tags -> %s", formatIccTags(supportedTags, miuraPinPadInfoData));
                    break;
                default:
                    break;
            }

            cardSchemeID = AmountFormatter.getSchemeId(miuraPinPadInfoData, "0xdfae57");

            transactionType = AmountFormatter.getTransactionType(miuraPinPadInfoData);

            cardMode = AmountFormatter.getCardMode(transactionType);

            cardLayout = AmountFormatter.getCardLayout(transactionType);

            parseCardTags();
            // Each of the three checks below records a transaction error, blocks the transaction
            // and queues a terminate action. It then returns before any state change.
            if(!AmountFormatter.isSchemeSupported(null, promptMessages, deviceSettings)) {
                transactionErrors.add(TransactionErrorCode.CardSchemeNotSupported);
                TransactionFlags.transactionAllowed = false;
                commandQueue.add(PromptMessages.createTerminateAction());
                return;
            }

            if(!TransactionFlags.cardDetailsSent ) {
                sendCardDetails();
            }

            // The account-number check only applies to schemes other than MasterCard, Maestro and
            // Amex.
            if (cardSchemeID != CardSchemeID.MasterCard && cardSchemeID != CardSchemeID.Maestro && cardSchemeID != CardSchemeID.Amex && checkAccountNumber(miuraPinPadInfoData, null)) {
                transactionErrors.add(TransactionErrorCode.AtmCashOnlyCard);
                TransactionFlags.transactionAllowed = false;
                commandQueue.add(PromptMessages.createTerminateAction());
                return;
            }
            if(!hasContactSaleConfig()) {

                transactionErrors.add(TransactionErrorCode.TerminalConfigurationError);
                TransactionFlags.transactionAllowed = false;
                commandQueue.add(PromptMessages.createTerminateAction());
                return;
            }
        }
        // Approved (0xe3) and declined (0xe5) outcomes end any pending online step.
        if(outcome == 0xe3 || outcome == 0xe5 ) {
            TransactionFlags.onlinePending = false;
        }
        // Decisions are only acted on while a transaction is in progress. Once the state is
        // complete, terminated or idle, the branch below can only queue a terminate.
        if ((state != State.StateComplete && state != State.StateTerminate && state != State.StateIdle)) {
            switch (outcome) {
                case 0xe2:
                    if(TransactionFlags.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {
                        TransactionFlags.riskManagementRequested = true;
                        setState(State.StateTerminalRiskManagement);
                    }
                    break;
                case 0xe3:
                    // An unknown interface at this point means the card was tapped, so the update
                    // is sent and the real interface type is read from the card data.
                    if(interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = getInterfaceType(miuraPinPadInfoData);
                    }

                    // processType is only given a default when nothing has set it earlier in the
                    // transaction.
                    if(!TransactionFlags.processTypeSet) {
                        processType = ProcessType.OfflineApproval;
                    }
                    if(TransactionFlags.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {
                        applyOnlineData(values);
                    }
                    break;
                case 0xe4:
                    if(interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = getInterfaceType(miuraPinPadInfoData);
                    }
                    processType = ProcessType.Online;
                    prepareOnlineAuthorisation(values);
                    if(TransactionFlags.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {
                        // When canStart is true the amount is confirmed before going online;
                        // otherwise the transaction goes straight to online authorisation.
                        if (canStart()) {
                            setState(State.StateAmountConfirmation);
                        }
                        else {
                            setState(State.StateOnlineAuthorisation);
                        }
                    }
                    break;
                case 0xe5:
                    if(interfaceType == InterfaceType.Unknown) {
                        notifyTransactionUpdate(TransactionUpdate.CardTapped);
                        interfaceType = getInterfaceType(miuraPinPadInfoData);
                    }
                    if(TransactionFlags.cardDetailsOnly) {
                        setState(State.StateGetCardDetailsComplete);
                    }
                    else {

                        if(!TransactionFlags.processTypeSet) {
                            processType = ProcessType.OfflineDecline;
                        }
                        // Contactless Mastercard/Maestro refunds declined offline still go online
                        if (interfaceType == InterfaceType.ContactlessEMV && processType == ProcessType.OfflineDecline && (cardSchemeID == CardSchemeID.MasterCard || cardSchemeID == CardSchemeID.Maestro) && requestedTransactionType == TransactionTypeEnum.REFUND && !TransactionFlags.skipOnlineRefund) {
                            prepareOnlineAuthorisation(values);
                            if (canStart()) {
                                setState(State.StateAmountConfirmation);
                            }
                            else {
                                setState(State.StateOnlineAuthorisation);
                            }
                        }
                        else {
                            // Every other decline goes through the decline handler with the raw
                            // response.
                            handleDecline(data);
                        }
                    }
                    break;
            }
        }
        else if(((outcome == 0xe3 || outcome == 0xe4 || outcome == 0xe5) && interfaceType == InterfaceType.Unknown) || interfaceType == InterfaceType.ContactlessMag|| interfaceType == InterfaceType.ContactlessEMV) {
            commandQueue.add(PromptMessages.createTerminateAction());
        }
    }
}
