package com.ixrivex.space.data.table.data;

import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.util.SortUtil;

import java.util.List;

/**
 * Table record whose newest id is read by latestID(); setClassName goes through modify() like the
 * other table setters.
 */
public class DAtomicID extends DSuper {
    private String className;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
        modify();
    }

    public static DMap data(){
        return Memory.data.getCollection(DAtomicID.class).getMap(DAtomicID.class, "id");
    }


    /**
     * Sorts every record with the "getId#-1" key and returns the first one's id; returns 0 when
     * the table holds no records.
     */
    public static long latestID(){
        List<DAtomicID> atomics = data().toList(null);
        SortUtil.sort(atomics, "getId#-1");
        if(atomics.isEmpty()==false) {
            return atomics.get(0).getId();
        }
        return 0;
    }
}
