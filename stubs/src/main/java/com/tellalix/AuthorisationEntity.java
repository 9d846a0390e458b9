/*
 * Stand-in for the gateway library: who authorised a transaction. name() is the value on the wire.
 */
package com.tellalix;

public enum AuthorisationEntity {
    Acquirer, CardAcceptor, Issuer
}
