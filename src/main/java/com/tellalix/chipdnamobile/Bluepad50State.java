/*
 * Where the Bluepad50 driver is in its work with the pin pad. OnlineAuthorisationComplete also
 * tells Bluepad50Commands to put the host's answer in the continue command.
 */
package com.tellalix.chipdnamobile;

enum Bluepad50State {
    Disconnected,
    Idle,
    ReadingInformation,
    Configuring,
    WaitingForCard,
    OnlineAuthorisation,
    OnlineAuthorisationComplete,
    Completing
}
