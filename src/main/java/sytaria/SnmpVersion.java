/*
 * Lists the SNMP versions that SnmpSession dispatches on.
 */
package sytaria;

public enum SnmpVersion {
    V1, V2C, V3
}
