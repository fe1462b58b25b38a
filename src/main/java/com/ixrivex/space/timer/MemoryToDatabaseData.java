/*
 * Flushes the Memory.data store using the database that RM.M().getDb() returns at construction.
 */
package com.ixrivex.space.timer;

import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.memory.Memory;

public class MemoryToDatabaseData extends MemoryToDatabase {
    public MemoryToDatabaseData() {
        super(RM.M().getDb(), Memory.data);
    }
}
