/*
 * Listener that an app registers with ChipDnaMobile; it is called with the parameters of each card details event.
 */
package com.tellalix.chipdnamobile;

public interface ICardDetailsListener {
    void onCardDetails(Parameters parameters);
}
