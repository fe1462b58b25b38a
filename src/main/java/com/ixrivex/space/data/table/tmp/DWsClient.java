/*
 * Declares a DSuper subclass whose only state is a private Android ID with no accessors.
 */
package com.ixrivex.space.data.table.tmp;

import com.ixrivex.space.data.table.DSuper;

public class DWsClient extends DSuper {
	public DWsClient() {

	}

	private String AndroidID;
}
