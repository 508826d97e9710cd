/*
 * Four ordered priority levels taken by pool objects' allocation and promise-finishing calls.
 */
package com.ixvazo.pandasuitesdk.core.pool;

public enum PSCPriority {
	IMMEDIATE, HIGH, NORMAL, LOW;
}
