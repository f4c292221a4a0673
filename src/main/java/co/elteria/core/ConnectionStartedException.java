/*
 * Checked exception with no fields, named in the throws clause of AppTagControlConnection.start.
 */
package co.elteria.core;

public class ConnectionStartedException extends Exception {
    private static final long serialVersionUID = 5415639973077825703L;
}
