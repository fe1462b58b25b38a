/*
 * Sorts a list of file entries by one of four columns by building a "getter#direction" key for
 * SortUtil.
 */
package com.ixrivex.space.util;

import com.ixrivex.space.data.FileEntity;

import java.util.List;

public class DataUtil {
    public static <T extends FileEntity> void fileListSort(int upOrDown, int position, List<T> list) {
        // 0 gives descending key -1, any other value 1. A position outside 0–3 matches nothing and
        // leaves the list untouched.
        int up = upOrDown == 0 ? -1 : 1;
        if (position == 0) {
            SortUtil.sort(list, "getFileName#" + up);
        }
        if (position == 1) {
            SortUtil.sort(list, "getSize#" + up);
        }
        if (position == 2) {
            SortUtil.sort(list, "getUpdateTime#" + up);
        }
        if (position == 3) {
            SortUtil.sort(list, "getMineType#" + up);
        }
    }
}
