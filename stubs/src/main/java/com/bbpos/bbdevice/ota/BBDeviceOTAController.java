/*
 * Stand-in for the card reader vendor's OTA (remote update) controller (com.bbpos.bbdevice.ota),
 * with only the members the project calls. It checks what it is given the way the real call
 * does (a controller set, a server URL, a connected device) and throws the matching exception;
 * it cannot run a remote update itself, so a complete request ends in
 * BBDeviceControllerNotSupportOTAException.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;

import com.bbpos.bbdevice.BBDeviceController;

import java.util.Hashtable;
import java.util.List;

public class BBDeviceOTAController {

    private final BBDeviceOTAControllerListener listener;
    private BBDeviceController controller;
    private String serverUrl;

    private BBDeviceOTAController(BBDeviceOTAControllerListener listener) {
        this.listener = listener;
    }

    public static BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
        return new BBDeviceOTAController(listener);
    }

    public void setBBDeviceController(BBDeviceController controller) {
        this.controller = controller;
    }

    public void setOTAServerURL(String url) {
        this.serverUrl = url;
    }

    public void startRemoteConfigUpdate(Hashtable<String, Object> data) throws BBDeviceControllerNotSupportOTAException,
            OTAServerURLNotSetException, BBDeviceNotConnectedException, NoInternetConnectionException,
            BBDeviceControllerNotSetException {
        check(data);
    }

    public void startRemoteFirmwareUpdate(Hashtable<String, Object> data) throws BBDeviceControllerNotSupportOTAException,
            OTAServerURLNotSetException, BBDeviceNotConnectedException, NoInternetConnectionException,
            BBDeviceControllerNotSetException {
        check(data);
    }

    private void check(Hashtable<String, Object> data) throws BBDeviceControllerNotSupportOTAException,
            OTAServerURLNotSetException, BBDeviceNotConnectedException, BBDeviceControllerNotSetException {
        if (controller == null) {
            throw new BBDeviceControllerNotSetException("no device controller set");
        }
        if (serverUrl == null || serverUrl.isEmpty()) {
            throw new OTAServerURLNotSetException("no OTA server URL set");
        }
        if (controller.getConnectedBTDevice() == null) {
            throw new BBDeviceNotConnectedException("no device connected");
        }
        throw new BBDeviceControllerNotSupportOTAException("remote update not available in this stand-in");
    }

    public enum OTAResult {
        SUCCESS, FAILED, DEVICE_COMM_ERROR, SERVER_COMM_ERROR, SETUP_ERROR, STOPPED, NO_UPDATE_REQUIRED,
        INCOMPATIBLE_CONFIG_HEX, INCOMPATIBLE_FIRMWARE_HEX, BATTERY_LOW_ERROR
    }

    /** Callbacks of the OTA controller; only those the project marks as overrides. */
    public interface BBDeviceOTAControllerListener {
        default void onReturnRemoteConfigUpdateResult(OTAResult result, String message) { }
        default void onReturnRemoteFirmwareUpdateResult(OTAResult result, String message) { }
        default void onReturnSetTargetVersionResult(OTAResult result, String message) { }
        default void onReturnTargetVersionListResult(OTAResult result, List<Hashtable<String, String>> versions, String message) { }
        default void onReturnTargetVersionResult(OTAResult result, Hashtable<String, String> version) { }
    }
}
