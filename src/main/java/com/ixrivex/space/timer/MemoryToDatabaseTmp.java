/*
 * Expires Memory.tmp entries with no database, so changes are never saved.
 */
package com.ixrivex.space.timer;

import com.ixrivex.space.data.memory.Memory;

public class MemoryToDatabaseTmp extends MemoryToDatabase {
    public MemoryToDatabaseTmp() {
        super(null, Memory.tmp);
    }
}
