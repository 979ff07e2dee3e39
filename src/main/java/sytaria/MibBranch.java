package sytaria;

/**
 * The MIB family a unit answers on, picked from the model OID that answers on connect.
 */
public enum MibBranch {
	RARITAN_PX_PDU,
	RARITAN_PX2_PDU
}
