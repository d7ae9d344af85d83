package com.brilerix.ticommon.tirouter;

/**
 * How TiRouter picks a server: by the sender in header 1 (From), the receiver in header 2 (To), at
 * random, in-process (Local), or always the first (Default).
 */
public enum TiRouteType {
	Default, From, To, Random, Local
}
