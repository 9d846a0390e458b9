/*
 * Stand-in for the card reader vendor SDK: the callbacks through which a reader reports
 * its connection, card reads, prompts and EMV transaction steps.
 */
package com.idtechproducts.device;

public interface OnReceiverListener {
    void swipeMSRData(IDTMSRData card);
    void lcdDisplay(int mode, String[] lines, int timeout);
    void lcdDisplay(int mode, String[] lines, int timeout, byte[] languageCode, byte messageId);
    void ctlsEvent(byte event, byte scheme, byte data);
    void emvTransactionData(IDTEMVData emvData);
    void deviceConnected();
    void deviceDisconnected();
    void timeout(int errorCode);
    void autoConfigCompleted(StructConfigParameters profile);
    void autoConfigProgress(int progressValue);
    void msgRKICompleted(String message);
    void ICCNotifyInfo(byte[] dataNotify, String strMessage);
    void msgBatteryLow();
    void LoadXMLConfigFailureInfo(int index, String message);
    void msgToConnectDevice();
    void msgAudioVolumeAjustFailed();
    void dataInOutMonitor(byte[] data, boolean isIncoming);
}
