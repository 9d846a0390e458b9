/*
 * Builds P2PE device event requests and sends each one to the server on a background thread,
 * queuing it for later delivery when the server cannot be reached. initialise must run before
 * sharedInstance, which otherwise throws IllegalStateException. Later calls to initialise keep the
 * same instance and only swap in new properties. Each send method builds extended properties that
 * start with an event id and a timestamp, wraps them in an Event request carrying the terminal
 * credentials, and passes it to sendEvent.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.Request;
import com.tellalix.RequestType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class P2peEventManager {

	/**
	 * Timestamp pattern of fourteen digits, from year through seconds, with no separators.
	 */
	static final String DateFormat = "yyyyMMddHHmmss";
	
	private static P2peEventManager instance;
	
	private ChipDnaMobileProperties properties;
	
	/**
	 * Values sent under the event-id property, one per kind of event.
	 */
	private class P2PERequestType {
		static final String UnknownDevice = "device_unknown";
		static final String DeviceSecurityFailure = "device_security_failure";
		static final String DeviceFirmwareChange = "device_firmware_change";
        static final String EncryptionFailure = "device_encryption_failure";
	}
	
	/**
	 * Property names used for the extended properties of an event request.
	 */
	private class P2PEXMLTags {
		static final String EventID = "event-id";
		static final String DateTime = "event-dt";
		static final String Device = "event-device";
		static final String Context = "event-context";
		static final String EventVersion = "event-version";
		static final String EventVersionExpected = "event-version-expected";
        static final String EventError = "event-error";
        static final String EventConfigurationType = "event-configuration-type";
        static final String EventFirmwareType = "event-firmware-type";
	}
	

	private P2peEventManager () {
		
	}
	
	private P2peEventManager (ChipDnaMobileProperties properties) {
		this.properties = properties;
	}
	
	public static P2peEventManager sharedInstance () {
		if (!isInitialised()) {
			throw new IllegalStateException ("P2PE Events Manager has not been initialised");
		}
		return instance;
	}
	
	public static boolean isInitialised() {
		synchronized(P2peEventManager.class) {
			return instance != null;
		}
	}

	/**
	 * The class lock ensures that concurrent first calls create only one instance.
	 */
	public static void initialise(ChipDnaMobileProperties properties) {
		synchronized(P2peEventManager.class) {
			if (instance == null) {
				instance = new P2peEventManager(properties);
			} else {
				instance.properties = properties;
			}
		}
	}

	/**
	 * Formats the current time in the default time zone, using a new formatter on each call.
	 */
	static String getFormattedDate () {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String date = formatter.format(new Date());
		return date;
	}
	
	/**
	 * Joins make and model with a hyphen, so make X and model Y give X-Y. Reads the current POI
	 * information each time.
	 */
	private String getEventDevice () {
		return String.format("%s-%s", properties.getPoiInformation().getMake(), properties.getPoiInformation().getModel());
	}
	
	/**
	 * The request is turned into XML on the calling thread. The queue entry captures the server
	 * URL and timeout in effect when the event is raised.
	 */
	private void sendEvent (Request request) {
		
		final CardEaseXML cexml = new CardEaseXML(properties);
		String xml = cexml.getRequestXMLFromRequest(request);
		
		final OfflineQueueEntry requestEntry = new OfflineQueueEntry();
		
		requestEntry.setDateTime(OfflineUtils.convertDateToSdkDateString(new Date()));
		requestEntry.setRequestXml(xml);
		requestEntry.setState(OfflineQueueEntry.OfflineRequestState.Pending);
		requestEntry.setType(OfflineRequest.OfflineRequestType.DeviceEvent);
		requestEntry.setServerUrl(properties.getServerUrl());
		requestEntry.setTimeout(properties.getServerTimeout());
		
		// The network call runs on a new thread, so the caller returns at once and gets no result
		// back.
		new Thread () {

			@Override
			public void run() {
				RequestResponse response = cexml.performDeviceEventRequest(requestEntry);
				if(!response.getErrorCodes().isEmpty()){
					for(AbstractChipDnaMobileErrorCode errorCode: response.getErrorCodes()){
						// Only ServerCommunicationError leads to queuing; any other error code
						// leaves the event unqueued.
						if(errorCode == TransactionErrorCode.ServerCommunicationError){
							// if the server could not be reached then add the request to the offline queue for processing later
							DatabaseHelper sqlHelper = DatabaseHelper.fetch();
							try {
								sqlHelper.addOfflineQueueEntry(requestEntry);
							} catch (ChipDnaMobileException e) {
                                // A failure to queue is printed and not rethrown.
                                e.printStackTrace();
                            }
						}
					}
				}
			}
			
		}.start();
	}
	
	/**
	 * Fills software name and version, terminal id, transaction key and the Event type, so callers
	 * supply only the extended properties.
	 */
	private Request createEventRequestWithExtendedProperties(ArrayList<ExtendedProperty> extendedProperties) {
		
		Request request = new Request ();
		request.setSoftwareName(ChipDnaMobileProperties.getSoftwareName());
		request.setSoftwareVersion(ChipDnaMobileProperties.getSoftwareVersion());
		request.setTerminalID(properties.getCardEaseTerminalId());
		request.setTransactionKey(properties.getCardEaseTransactionKey());
		request.setExtendedProperties(extendedProperties);
		request.setRequestType(RequestType.Event);
		return request;
	}
	
	/**
	 * Takes the device string from the caller rather than from the POI information, and sends no
	 * version fields.
	 */
	void sendUnknownDeviceEvent (String device) {

        ArrayList<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();
        extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventID, P2PERequestType.UnknownDevice));
        extendedProperties.add (new ExtendedProperty (P2PEXMLTags.DateTime, getFormattedDate()));
        extendedProperties.add (new ExtendedProperty (P2PEXMLTags.Device, device));
        
        sendEvent (createEventRequestWithExtendedProperties(extendedProperties));
	}

	/**
	 * version and oldVersion are sent as event-version and event-version-expected, under the
	 * device_security_failure id.
	 */
	void sendConfigurationEvent (String configType, String version, String oldVersion) {

		ArrayList<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventID, P2PERequestType.DeviceSecurityFailure));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.DateTime, getFormattedDate()));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventConfigurationType, configType));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventVersion, version));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventVersionExpected, oldVersion));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.Device, getEventDevice()));
		
		sendEvent (createEventRequestWithExtendedProperties (extendedProperties));
	}
	
	/**
	 * Same layout as the configuration event, but uses the firmware-change id and the
	 * event-firmware-type property.
	 */
	void sendFirmwareEvent (String firmwareType, String version, String oldVersion) {

		ArrayList<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventID, P2PERequestType.DeviceFirmwareChange));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.DateTime, getFormattedDate()));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventFirmwareType, firmwareType));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventVersion, version));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventVersionExpected, oldVersion));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.Device, getEventDevice()));
		
		sendEvent (createEventRequestWithExtendedProperties (extendedProperties));
	}

	/**
	 * The error text goes under event-error, with no version fields.
	 */
	void sendEncryptionErrorEvent (String error) {

		ArrayList<ExtendedProperty> extendedProperties = new ArrayList<ExtendedProperty>();
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventID, P2PERequestType.EncryptionFailure));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.DateTime, getFormattedDate()));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.EventError, error));
		extendedProperties.add (new ExtendedProperty (P2PEXMLTags.Device, getEventDevice()));
		
		sendEvent (createEventRequestWithExtendedProperties (extendedProperties));
	}
}
