/*
 * Keeps the terminal-management (TMS) scheduling state in one shared instance loaded from the
 * tms_properties database table. This covers config-update flags and times, status-check intervals
 * and times, the terminal enabled state, the application-update version and the log-capture
 * window. initialise must run first: it reads each value with its own default. fetch then hands
 * out a detached copy, so callers can change fields without touching the shared state. save copies
 * the caller's values back onto the shared instance and writes every field to the table in one
 * transaction, while the is… methods compare stored millisecond times with the current clock to
 * decide when updates are due, required or critical.
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Represents the TMS update properties that are held on the SDK side. These are persisted in the database and contain information such as if a config update is required, last time a status update was called etc.
 */
class TmsUpdateProperty {

	/// <summary>
    /// Time in milliseconds of the last successful config update
    /// </summary>
    private long lastSuccessfulConfigUpdateTime;
	
    /// <summary>
    /// Informs the TMS connector that a full config update must be performed.
    /// </summary>
	private boolean requireFullConfigUpdate;
	
	/**
	 * Last config update time as a TmsDateTimeFormat string; while it is null,
	 * getRequiredConfigUpdateDateTime reports the update as due now.
	 */
	private String lastConfigUpdateUtc;
	
    /// <summary>
    /// Holds the period in days between config updates
    /// </summary>
	private int maximumDaysBetweenConfigUpdates;
	
	/// <summary>
    /// Software version for which an application update is required
    /// </summary>
	private String applicationUpdateRequired;
	
    /// <summary>
    /// Indicates whether an ad hoc update of configuration is required
    /// </summary>
	private boolean configUpdateRequired;
	
	/// <summary>
    /// Stores the minimum number of minutes between TMS status checks
    /// </summary>
	private int minimumMinutesBetweenStatusChecks;
	
    
    /// <summary>
    /// Time in milliseconds of the last successful TMS status update
    /// </summary>
	private long lastSuccessfulStatusUpdateTime;
	/**
	 * Time in milliseconds of the last status update attempt, successful or not;
	 * setStatusUpdateAttempted and setStatusUpdateComplete set it, and isStatusUpdateCritical
	 * measures from it.
	 */
	private long lastAttemptedStatusUpdateTime;
    
    /// <summary>
    /// Indicates whether Terminal is enabled
    /// </summary>
	private boolean terminalState;

    /// <summary>
    /// Software version at which the last config update was performed
    /// </summary>
	private String lastVersionConfigUpdatePerformed;
    
    /// <summary>
    /// Date the TMS will start capturing log files from
    /// </summary>
	private String logCaptureBeginUtc;
	
	/// <summary>
    /// Date format the LogCaptureStartDate will look like according to the TMS
     /// standards.
    /// </summary>
	private String logCaptureBeginUtcFormat;

    /// <summary>
    /// Date the TMS will stop capturing log files at
    /// </summary>
	private String logCaptureEndUtc;

    /// <summary>
    /// Date format the LogCaptureEndDate will look like according to the TMS
    /// standards.
    /// </summary>
	private String logCaptureEndUtcFormat;
	
	/**
	 * Shared state held between initialise and dispose; fetch copies from it and save copies back
	 * onto it, so callers never hold this object directly.
	 */
	private static TmsUpdateProperty instance;

    /// <summary>
    /// Date-time format used for TMS date-time values
    /// </summary>
    static final String TmsDateTimeFormat = "yyyyMMddHHmmss";
    
    /**
     * Rebuilds the shared state from the database, replacing any instance already held.
     */
    static synchronized void initialise() {
    	instance = new TmsUpdateProperty();
    }
    
    static synchronized boolean isInitialised() {
    	return (instance != null);
    }
    
    /**
     * Returns a copy, so changes made by the caller stay private until that copy's save is called.
     */
    static synchronized TmsUpdateProperty fetch() {
        if (!isInitialised())
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");

        return new TmsUpdateProperty(instance);
    }
    
    static synchronized void dispose() {
        instance = null;
    }
    
    /**
     * Loads every field from the tms_properties table, each with its own default for when no value
     * is stored yet.
     */
    private TmsUpdateProperty() {
    	
    	DatabaseHelper databaseHelper = DatabaseHelper.fetch();
    	
    	this.lastSuccessfulConfigUpdateTime = databaseHelper.selectLong("tms_properties", "lastSuccessfulConfigUpdateTime", 0L);
    	// Defaults to true, so with nothing stored the first config check asks for a full update.
    	this.requireFullConfigUpdate = databaseHelper.selectBoolean("tms_properties", "requireFullConfigUpdate", true);
    	this.lastConfigUpdateUtc = databaseHelper.selectString("tms_properties", "lastConfigUpdateUtc", null);
    	this.maximumDaysBetweenConfigUpdates = databaseHelper.selectInteger("tms_properties", "maximumDaysBetweenConfigUpdates", 0);
    	this.applicationUpdateRequired = databaseHelper.selectString("tms_properties", "applicationUpdateRequired", null);
    	this.configUpdateRequired = databaseHelper.selectBoolean("tms_properties", "configUpdateRequired", false);
    	// Status checks fall back to a 60-minute interval when none has been stored.
    	this.minimumMinutesBetweenStatusChecks = databaseHelper.selectInteger("tms_properties", "minimumMinutesBetweenStatusChecks", 60);
    	this.lastSuccessfulStatusUpdateTime = databaseHelper.selectLong("tms_properties", "lastSuccessfulStatusUpdateTime", 0L);
    	this.lastAttemptedStatusUpdateTime = databaseHelper.selectLong("tms_properties", "lastAttemptedStatusUpdateTime", 0L);
    	this.terminalState = databaseHelper.selectBoolean("tms_properties", "terminalState", false);
    	this.lastVersionConfigUpdatePerformed = databaseHelper.selectString("tms_properties", "lastVersionConfigUpdatePerformed", null);
       	this.logCaptureBeginUtc = databaseHelper.selectString("tms_properties", "logCaptureBeginUtc", null);
       	// Both log-capture formats fall back to TmsDateTimeFormat, so the log-capture getters have
       	// a pattern even when the TMS never sent one.
       	this.logCaptureBeginUtcFormat = databaseHelper.selectString("tms_properties", "logCaptureBeginUtcFormat", TmsDateTimeFormat);
       	this.logCaptureEndUtc = databaseHelper.selectString("tms_properties", "logCaptureEndUtc", null);
       	this.logCaptureEndUtcFormat = databaseHelper.selectString("tms_properties", "logCaptureEndUtcFormat", TmsDateTimeFormat);
    }
    
    /**
     * Logs only a subset of the fields, at info level.
     */
    public void logTmsUpdateProperty() {
    	Timber.i("Tms Update Property - %s - %s", "lastSuccessfulConfigUpdateTime ", lastSuccessfulConfigUpdateTime);
    	Timber.i("Tms Update Property - %s - %s", "requireFullConfigUpdate ", requireFullConfigUpdate);
    	Timber.i("Tms Update Property - %s - %s", "lastConfigUpdateUtc ", lastConfigUpdateUtc);
    	Timber.i("Tms Update Property - %s - %s", "configUpdateRequired ", configUpdateRequired);
    	Timber.i("Tms Update Property - %s - %s", "lastSuccessfulStatusUpdateTime ", lastSuccessfulStatusUpdateTime);
    	Timber.i("Tms Update Property - %s - %s", "lastAttemptedStatusUpdateTime ", lastAttemptedStatusUpdateTime);
    }
    
    private TmsUpdateProperty(TmsUpdateProperty copyFrom) {
    	// Used by fetch to give each caller an independent snapshot of the shared instance.
    	copyVariables(copyFrom, this);
    }
    
    /**
     * Field-by-field copy shared by fetch and save; a new field must also be added here, in the
     * database constructor and in save, or it will not survive a fetch and save round trip.
     */
    private static void copyVariables(TmsUpdateProperty copyFrom, TmsUpdateProperty copyTo) {
        copyTo.lastSuccessfulConfigUpdateTime = copyFrom.lastSuccessfulConfigUpdateTime;
        copyTo.requireFullConfigUpdate = copyFrom.requireFullConfigUpdate;
        copyTo.lastConfigUpdateUtc = copyFrom.lastConfigUpdateUtc;
        copyTo.maximumDaysBetweenConfigUpdates = copyFrom.maximumDaysBetweenConfigUpdates;
        copyTo.applicationUpdateRequired = copyFrom.applicationUpdateRequired;
        copyTo.configUpdateRequired = copyFrom.configUpdateRequired;
        copyTo.minimumMinutesBetweenStatusChecks = copyFrom.minimumMinutesBetweenStatusChecks;
        copyTo.lastSuccessfulStatusUpdateTime = copyFrom.lastSuccessfulStatusUpdateTime;
        copyTo.lastAttemptedStatusUpdateTime = copyFrom.lastAttemptedStatusUpdateTime;
        copyTo.terminalState = copyFrom.terminalState;
        copyTo.lastVersionConfigUpdatePerformed = copyFrom.lastVersionConfigUpdatePerformed;
        copyTo.logCaptureBeginUtc = copyFrom.logCaptureBeginUtc;
        copyTo.logCaptureBeginUtcFormat = copyFrom.logCaptureBeginUtcFormat;
        copyTo.logCaptureEndUtc = copyFrom.logCaptureEndUtc;
        copyTo.logCaptureEndUtcFormat = copyFrom.logCaptureEndUtcFormat;
    }
    
    /// <summary>
    /// Saves the current object properties on storage
    /// </summary>
	void save() throws ChipDnaMobileException {

    	// update the singleton instance with the data held by this copy
		synchronized (TmsUpdateProperty.class) {
			if (instance == null)
				throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
			copyVariables(this, instance);
		}
		
		// update the database with the current view of the object
		DatabaseHelper databaseHelper = DatabaseHelper.fetch();
		
    	// All fields are written inside one transaction that is marked successful only after the
    	// last insert, so the table receives them as one set.
    	databaseHelper.beginTransaction();
    	
    	try {
    	    databaseHelper.insertLong("tms_properties", "lastSuccessfulConfigUpdateTime", lastSuccessfulConfigUpdateTime);
    	    databaseHelper.insertBoolean("tms_properties", "requireFullConfigUpdate", requireFullConfigUpdate);
    	    databaseHelper.insertString("tms_properties", "lastConfigUpdateUtc", lastConfigUpdateUtc);
    	    databaseHelper.insertInteger("tms_properties", "maximumDaysBetweenConfigUpdates", maximumDaysBetweenConfigUpdates);
    	    databaseHelper.insertString("tms_properties", "applicationUpdateRequired", applicationUpdateRequired);
    	    databaseHelper.insertBoolean("tms_properties", "configUpdateRequired", configUpdateRequired);
    	    databaseHelper.insertInteger("tms_properties", "minimumMinutesBetweenStatusChecks", minimumMinutesBetweenStatusChecks);
    	    databaseHelper.insertLong("tms_properties", "lastSuccessfulStatusUpdateTime", lastSuccessfulStatusUpdateTime);
    	    databaseHelper.insertLong("tms_properties", "lastAttemptedStatusUpdateTime", lastAttemptedStatusUpdateTime);
    	    databaseHelper.insertBoolean("tms_properties", "terminalState", terminalState);
    	    databaseHelper.insertString("tms_properties", "lastVersionConfigUpdatePerformed", lastVersionConfigUpdatePerformed);
    	    databaseHelper.insertString("tms_properties", "logCaptureBeginUtc", logCaptureBeginUtc);
    	    databaseHelper.insertString("tms_properties", "logCaptureBeginUtcFormat", logCaptureBeginUtcFormat);
    	    databaseHelper.insertString("tms_properties", "logCaptureEndUtc", logCaptureEndUtc);
    	    databaseHelper.insertString("tms_properties", "logCaptureEndUtcFormat", logCaptureEndUtcFormat);
    	    databaseHelper.setTransactionSuccessful();
    	} finally {
    	    databaseHelper.endTransaction();
    	}
	}
	
	/// <summary>
    /// Set the require full config update to true
    /// </summary>
	void setRequireFullConfigUpdate() {
        // Takes effect for other callers and in the database only after save.
        requireFullConfigUpdate = true;
	}
	
	/// <summary>
    /// Mark config update has completed, clear full config update required and config update required in the configuration
    /// </summary>
	void setConfigUpdateComplete() {
        // Clears both flags and stamps the current time and software version, so the required and
        // critical checks fall through to their time tests until the version changes or the
        // interval runs out; lastConfigUpdateUtc is set separately through setLastConfigUpdateUtc.
        requireFullConfigUpdate = false;
        lastSuccessfulConfigUpdateTime = (new Date()).getTime();
        configUpdateRequired = false;
        lastVersionConfigUpdatePerformed = ChipDnaMobileProperties.getSoftwareVersion();
	}
	
	/// <summary>
    /// Determines whether a config update is required.
    /// </summary>
	boolean isConfigUpdateRequired() {
        
        // go anyway if the requireFullConfigUpdate has been enforced or the configUpdateRequired boolean
        // has been flagged (by the TMS response)
		if (requireFullConfigUpdate || configUpdateRequired)
			return true;
		
    	// A null recorded version, as on first run, never equals the current version, so a first
    	// run or a software change forces an update.
    	if (!ChipDnaMobileProperties.getSoftwareVersion().equals(lastVersionConfigUpdatePerformed)) {
    	    return true;
		}

		// if 95% of the allowed time has already passed, heading close to the limit, go for the update
		Date timeNow = new Date();
		
		long timeNowInMillieSecs = timeNow.getTime();
		long timeSinceLastUpdate = timeNowInMillieSecs - lastSuccessfulConfigUpdateTime;
		// The long literal makes the product long; for 30 days this gives 2,592,000,000 ms.
		long timeAllowedBetweenUpdates = (maximumDaysBetweenConfigUpdates * 86400000L);
	
        // For 30 days, 95% is 2,462,400,000 ms, about 28.5 days. With a zero maximum any elapsed
        // time passes, and while lastSuccessfulConfigUpdateTime is still 0 the elapsed time is the
        // whole epoch offset.
        if (timeSinceLastUpdate > (0.95 * timeAllowedBetweenUpdates))
        	return true;
        
        return false;
	}

	/// <summary>
    /// Determines whether a config update is critical.
    /// </summary>
	boolean isConfigUpdateCritical() {
        
        // go anyway if the requireFullConfigUpdate has been enforced or the configUpdateRequired boolean
        // has been flagged (by the TMS response)
		if (requireFullConfigUpdate || configUpdateRequired)
			return true;

    	if (!ChipDnaMobileProperties.getSoftwareVersion().equals(lastVersionConfigUpdatePerformed)) {
    	    return true;
		}
    	
		Date timeNow = new Date();
		
		long timeNowInMillieSecs = timeNow.getTime();
		long timeSinceLastUpdate = timeNowInMillieSecs - lastSuccessfulConfigUpdateTime;
		// Unlike isConfigUpdateRequired, the whole interval must pass: with 30 days the update
		// becomes critical only beyond 2,592,000,000 ms.
		long timeAllowedBetweenUpdates = (maximumDaysBetweenConfigUpdates * 86400000L);

		// If we've exceeded the maximum time between updates, the update is critical
       	if (timeSinceLastUpdate > timeAllowedBetweenUpdates)
       		return true;
       	else
       		return false;
	}
	
	/// <summary>
    /// Determines whether a config update is recommended based on a given proportion of the total days between config updates
    /// </summary>
	boolean isConfigUpdateRecommended(double proportionOfMaximumTimeBetweenUpdates) {
		Date timeNow = new Date();
		long timeNowInMillieSecs = timeNow.getTime();
		long timeSinceLastUpdate = timeNowInMillieSecs - lastSuccessfulConfigUpdateTime;
		long timeAllowedBetweenUpdates = (maximumDaysBetweenConfigUpdates * 86400000L);
 
		// recommended once the given proportion of the allowed time has passed
		double recommendedUpdateTime = (proportionOfMaximumTimeBetweenUpdates * timeAllowedBetweenUpdates);
	
		// Only elapsed time counts here, not the flags or the software version; a proportion of
		// 0.5 with 30 days recommends an update after 15 days, that is 1,296,000,000 ms.
		return (timeSinceLastUpdate > recommendedUpdateTime);
	}
	
	/// <summary>
    /// Checks whether there is a needed for a full configuration update
    /// </summary>
	boolean isFullConfigUpdateRequired() {
		return requireFullConfigUpdate;
	}
	
	/// <summary>
    /// Gets the last config update using utc timezone
    /// </summary>
	String getLastConfigUpdateUtc() {
		return lastConfigUpdateUtc;
	}
	
	/// <summary>
    /// Sets the last config update using UTC timezone
    /// </summary>
	/// <param name="lastConfigUpdateUtc">The last config update.</param>
	void setLastConfigUpdateUtc(String lastConfigUpdateUtc) {
		// Stored as given; it must match TmsDateTimeFormat, or getRequiredConfigUpdateDateTime
		// will treat the update as due now.
		this.lastConfigUpdateUtc = lastConfigUpdateUtc;
	}
	
	/// <summary>
	/// Converts the string presentation of the maximum days between config updates to its 32-bit signed number equivalent
	/// </summary>
	/// <param name="maximumDaysBetweenConfigUpdates"></param>
	void setMaximumDaysBetweenConfigUpdates(String maximumDaysBetweenConfigUpdates) throws ConfigurationException {
        try { 
	        // Null, empty or non-numeric input becomes a configuration error, and the previous
	        // value is kept.
	        this.maximumDaysBetweenConfigUpdates = Integer.parseInt(maximumDaysBetweenConfigUpdates);
        }
        catch (NumberFormatException ex) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumDaysBetweenConfigurationUpdatesFormatError);
		}
	}
		
	/// <summary>
	/// Records the current application version as requiring an update when the application state is "0",
	/// otherwise clears it
	/// </summary>
	/// <param name="applicationState"></param>
	void setApplicationState(String applicationState) throws ConfigurationException {
        // Only an empty string or a single character is accepted.
        if (applicationState.length() > 1)
            throw new ConfigurationException(ConfigurationErrorCode.ApplicationStateFormatError);

        // "0" ties the requirement to the version running now; an empty string or any other single
        // character clears it.
        if (applicationState.length() == 1 && applicationState.charAt(0) == '0')
            applicationUpdateRequired = ChipDnaMobileProperties.getSoftwareVersion();
        else
            applicationUpdateRequired = null;
	}

	boolean isApplicationUpdateRequired() {
		// Comparing with the running version means a requirement recorded under an older version
		// lapses once the software changes.
		return (applicationUpdateRequired != null && applicationUpdateRequired.equals(ChipDnaMobileProperties.getSoftwareVersion()));
	}
	
    /// <summary>
    /// Sets whether an ad hoc update of configuration is required
    /// </summary>
    /// <param name="configRequiredUtc"></param>
	void setConfigRequiredUtc(String configRequiredUtc) {
        // Only the presence of text matters; the timestamp itself is neither parsed nor kept.
        if (configRequiredUtc.length() > 0)
        	configUpdateRequired = true;
        else
        	configUpdateRequired = false;
	}
	
    /// <summary>
    /// Sets the minimum minutes between status checks.
    /// </summary>
    /// <param name="minimumMinutesBetweenStatusChecks">The minimum minutes between status checks.</param>
    /// <exception cref="ConfigurationException"></exception>
	void setMinimumMinutesBetweenStatusChecks(String minimumMinutesBetweenStatusChecks) throws ConfigurationException {
		int mins = 0;
        try { 
	        // Null or non-numeric input is reported as a format error.
	        mins = Integer.parseInt(minimumMinutesBetweenStatusChecks);
        }
        catch (NumberFormatException ex) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumMinutesBetweenStatusUpdatesFormatError);
		}
				
        // Zero is refused with the same error code, leaving the previous interval in place.
        if (mins == 0)
            throw new ConfigurationException(ConfigurationErrorCode.MinimumMinutesBetweenStatusUpdatesFormatError);

        this.minimumMinutesBetweenStatusChecks = mins;
	}
	
	/// <summary>
    /// Gives an indication to calling program that a status update should be done at the next available opportunity
    /// </summary>
    /// <returns>
    ///   <c>true</c> if a status update is critical; otherwise, <c>false</c>.
    /// </returns>
	boolean isStatusUpdateCritical() {
        Date timeNow = new Date();
        
        long timeNowInMillieSecs = timeNow.getTime();
        long timeSinceLastUpdateTried = timeNowInMillieSecs - lastAttemptedStatusUpdateTime;
		// Measured from the last attempt, so each failed attempt restarts this clock.
		long timeAllowedBetweenUpdates = (minimumMinutesBetweenStatusChecks * 60000L);
		
        // With 60 minutes the limit is 5,400,000 ms, so the update turns critical after 90 minutes
        // without an attempt.
        if (timeSinceLastUpdateTried > (timeAllowedBetweenUpdates * 1.5))
            return true;
        else
            return false;
	}
	
	/// <summary>
    /// Gives an indication to calling program that a status update is now required
    /// </summary>
    /// <returns>
    ///   <c>true</c> if [is status update required]; otherwise, <c>false</c>.
    /// </returns>
	boolean isStatusUpdateRequired() {
		Date timeNow = new Date();
        
        long timeNowInMillieSecs = timeNow.getTime();
        // Measured from the last success, not the last attempt; with 60 minutes an update is
        // required once more than 3,600,000 ms have passed.
        long timeSinceLastUpdate = timeNowInMillieSecs - lastSuccessfulStatusUpdateTime;

		long timeAllowedBetweenUpdates = (minimumMinutesBetweenStatusChecks * 60000L);

        if (timeSinceLastUpdate > timeAllowedBetweenUpdates)
            return true;
        else
            return false;
	}
	
	/// <summary>
    /// Sets the last attempted status update time to now
    /// </summary>
	void setStatusUpdateAttempted() {
		// Only the attempt clock moves, so isStatusUpdateRequired stays true until
		// setStatusUpdateComplete is called.
		lastAttemptedStatusUpdateTime = (new Date()).getTime();
	}
	
	void setStatusUpdateComplete() {
		lastSuccessfulStatusUpdateTime = (new Date()).getTime();
		// Both clocks take one reading, so the required and critical checks restart together.
		lastAttemptedStatusUpdateTime = lastSuccessfulStatusUpdateTime;
	}
	
	
	/// <summary>
    /// Sets the Terminal state based on the given teminalState string.
    /// </summary>
    /// <param name="terminalState">Terminal state string.</param>
    /// <exception cref="ConfigurationException">terminalState</exception>
	void setTerminalState(String terminalState) throws ConfigurationException {
        // Expects three flags separated by pipes, such as "1|1|1"; any other length or separator
        // is a format error.
        if (terminalState.length() != 5)
            throw new ConfigurationException(ConfigurationErrorCode.TerminalStateFormatError);
        
        if (terminalState.charAt(1) != '|' || terminalState.charAt(3) != '|')
            throw new ConfigurationException(ConfigurationErrorCode.TerminalStateFormatError);
		
        // Any '0' flag disables the terminal, so "1|0|1" gives false. Every other character counts
        // as enabled, so "1|1|1" and "2|1|1" both give true.
        if ((terminalState.charAt(0) == '0') || (terminalState.charAt(2) == '0') || (terminalState.charAt(4) == '0'))
            this.terminalState = false;
        else
            this.terminalState = true;
	}

    /// <summary>
    /// Sets whether the terminal is enabled or not
    /// </summary>
    /// <param name="terminalState"></param>
	void setTerminalState(boolean terminalState) {
        this.terminalState = terminalState;
	}

    /// <summary>
    /// Determines whether the Terminal state is enabled.
    /// </summary>
    /// <returns>
    ///   <c>true</c> if terminal's state is enabled; otherwise, <c>false</c>.
    /// </returns>
	boolean isTerminalEnabled() {
        return terminalState;
	}
	
	/// <summary>
    /// Returns the number of days until the config update required.
    /// </summary>
    /// <returns>Number of days till config update required based on the ConfigUpdateRequiredDateTime.</returns>
	int getDaysUntilConfigUpdateRequired() {

		// Check if a config update is required (full or ad-hoc)
		if (requireFullConfigUpdate || configUpdateRequired)
		{
			// return 0 so the calling application should do a config download
			return 0;
		}

		// Get the update required date-time
		long updateRequired = getRequiredConfigUpdateDateTime().getTime();
		
		// getRequiredConfigUpdateDateTime never returns a time before its own reading of now, so
		// diff is positive, zero or a few milliseconds negative. abs and integer division then
		// give whole days rounded down: 2.9 days gives 2.
		long diff = updateRequired - (new Date()).getTime();
		return (int) (Math.abs(diff) / 86400000L);
	}

	/**
	 * Returns when the next config update falls due, never earlier than now. It gives now when no
	 * update is recorded, a flag is set or the stored time fails to parse; otherwise it gives the
	 * stored time plus maximumDaysBetweenConfigUpdates days.
	 */
	Date getRequiredConfigUpdateDateTime() {
        Date now = new Date();

        // If we've never done an update, assume we need to
        if ((lastConfigUpdateUtc == null) || requireFullConfigUpdate || configUpdateRequired)
        {
            return now;
        }
            
    	// A fixed locale keeps parsing of the stored digits independent of device settings.
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TmsDateTimeFormat, Locale.US);
    	simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date lastConfigUpdateUtcAsDate;
        
		try {
			lastConfigUpdateUtcAsDate = simpleDateFormat.parse(lastConfigUpdateUtc);
		} catch (ParseException ex) {
            // If the last config update time is corrupt, return now to be on the safe side
            return now;
		}
	
		// Date-time of the next anticipated config update
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

   	    cal.setTime(lastConfigUpdateUtcAsDate);
   	    // Calendar is lenient by default, so an overflowing day of year rolls into the next year:
   	    // day 360 plus 30 gives day 25 of the following non-leap year.
   	    cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + maximumDaysBetweenConfigUpdates);
		
        // Checks if the required update date time is before now and if so, sets it to now
   	    if (cal.getTime().before(now))
		{
		    // A due time already past is reported as now, so callers never see an overdue date.
		    return now;
    	}
   	    
	    return cal.getTime();
	}
	
	TmsStatus getTmsStatus() {
        TmsStatus tmsStatus = new TmsStatus();
        tmsStatus.setDateTimeFormat(TmsDateTimeFormat);

        // getDaysUntilConfigUpdateRequired calls getRequiredConfigUpdateDateTime itself, so the
        // day count and the formatted time come from two separate clock readings.
        tmsStatus.setDaysUntilConfigUpdateRequired(String.valueOf(getDaysUntilConfigUpdateRequired()));
        tmsStatus.setLastConfigUpdateDateTime(lastConfigUpdateUtc);
    
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TmsDateTimeFormat, Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    
   	    Date requiredConfigUpdateDateTime = getRequiredConfigUpdateDateTime();
        
        // Formatted with the same pattern set on the status above, so the receiver can read it
        // back.
        tmsStatus.setRequiredConfigUpdateDateTime(simpleDateFormat.format(requiredConfigUpdateDateTime));
        
        return tmsStatus;
    }
	
	/// <summary>
    /// Sets the software log capture start date.
    /// </summary>
    /// <value>
    /// The software log capture start date.
    /// </value>
	void setLogCaptureBeginUtc(String logCaptureBeginUtc) {
        this.logCaptureBeginUtc = logCaptureBeginUtc;
	}

    /// <summary>
    /// Sets the software log capture start date format.
    /// </summary>
    /// <value>
    /// The software log capture start date format.
    /// </value>
	void setLogCaptureBeginUtcFormat(String logCaptureBeginUtcFormat) {
        // getLogCaptureBeingUtc parses the begin time with this pattern exactly as given.
        this.logCaptureBeginUtcFormat = logCaptureBeginUtcFormat;
	}

    /// <summary>
    /// Gets the software log capture start date as Date.
    /// </summary>
    /// <value>
    /// The software log capture start date as Date or null if the LogCaptureBeginUtc is null, is an empty string, or if it fails to parse the string value.
    /// </value>
	Date getLogCaptureBeingUtc() {
        // Null or empty means no capture start is set.
        if ((logCaptureBeginUtc == null) || (logCaptureBeginUtc.length() == 0)) return null;

        try
        {
        	SimpleDateFormat sdf = new SimpleDateFormat(logCaptureBeginUtcFormat, Locale.US);
			
			// Parsed as UTC whatever the device time zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(logCaptureBeginUtc);
        }
        catch (ParseException ex)
        {
            // A malformed value is logged and then treated like an absent one.
            Timber.w(ex, "Failed to parse LogCatpureBeingUtc");

            return null;
        }
	}

    /// <summary>
    /// Sets the software log capture end date.
    /// </summary>
    /// <value>
    /// The software log capture end date.
    /// </value>
	void setLogCaptureEndUtc(String logCaptureEndUtc) {
        this.logCaptureEndUtc = logCaptureEndUtc;
	}

    /// <summary>
    /// Sets the software log capture end date format.
    /// </summary>
    /// <value>
    /// The software log capture end date format.
    /// </value>
	void setLogCaptureEndUtcFormat(String logCaptureEndUtcFormat) {
        // getLogCaptureEndUtc parses the end time with this pattern exactly as given.
        this.logCaptureEndUtcFormat = logCaptureEndUtcFormat;
	}

    /// <summary>
    /// Gets the software log capture end date as Date.
    /// </summary>
    /// <value>
    /// The software log capture end date as Date or null if the LogCaptureEndUtc is null, is an empty string, or if it fails to parse the string value.
    /// </value>
	Date getLogCaptureEndUtc() {
        if ((logCaptureEndUtc == null) || (logCaptureEndUtc.length() == 0)) return null;

        try
        {
			SimpleDateFormat sdf = new SimpleDateFormat(logCaptureEndUtcFormat, Locale.US);
			
			// Parsed as UTC whatever the device time zone.
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(logCaptureEndUtc);
        }
        catch (ParseException ex)
        {
            // A malformed value is logged and then treated like an absent one.
            Timber.w(ex, "Failed to parse LogCaptureEndUtc");

            return null;
        }
	}
}
