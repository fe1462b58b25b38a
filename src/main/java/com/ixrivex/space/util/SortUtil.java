/*
 * Sorts lists by reflection: each spec names a public no-argument getter and, after '#', a
 * direction where 1 is ascending and any other number descending. Specs become a SortUtil holding
 * parallel arrays of Methods and directions, cached per element class and spec list in a static
 * map. The comparator tries the getters in order and moves to the next one only on a tie; sortMap
 * sorts a map's values the same way.
 */
package com.ixrivex.space.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 实现List集合数据排序
 * 例如：List&lt;User&gt; list = new ArrayList&lt;User&gt;();
 * SortUtil.sort(list,"getAge#1");
 * SortUtil.sort(list,"getAge#1","getCode#-1");
 */
public final class SortUtil {
    /**
     * Key is the class name plus Arrays.toString of the specs, e.g. "com.x.User[getAge#1]"; no
     * entry is ever removed.
     */
    private static Map<String, SortUtil> sortMap = new HashMap<String, SortUtil>();
    private Method[] methodArr = null;
    private int[] typeArr = null;

    private <T> SortUtil(Class<T> clazz, String... methodNames) {
        methodArr = new Method[methodNames.length];
        typeArr = new int[methodNames.length];
        // A missing getter leaves a null slot, which later throws inside the comparator and is
        // skipped; a spec with no '#' keeps its getter with direction 0, which sorts descending.
        for (int i = 0; i < methodNames.length; i++) {
            String methodName = methodNames[i].split("#")[0];
            try {
                methodArr[i] = clazz.getMethod(methodName);
                typeArr[i] = Integer.valueOf(methodNames[i].split("#")[1]).intValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static <T> SortUtil getSort(Class<T> clazz, String... methodNames) {
        String key = clazz.getName() + Arrays.toString(methodNames);
        if (sortMap.containsKey(key)) {
            return sortMap.get(key);
        } else {
            SortUtil sortUtil = new SortUtil(clazz, methodNames);
            sortMap.put(key, sortUtil);
            return sortUtil;
        }
    }

    public static <T> void sort(List<T> list, String... methodNames) {
        if (null == list || list.size() == 0 || methodNames.length == 0) {
            return;
        }
        // The first element's class picks the getters, so every element must expose them; a null
        // first element throws.
        Class<?> clazz = list.get(0).getClass();
        SortUtil sortUtil = getSort(clazz, methodNames);
        Collections.sort(list, sortUtil.comparator);
    }

    private Comparator<Object> comparator = new Comparator<Object>() {
        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object a, Object b) {
            for (int i = 0; i < methodArr.length; i++) {
                try {
                    Object o1 = methodArr[i].invoke(a);
                    Object o2 = methodArr[i].invoke(b);
                    double result1= 0, result2 = 0;
                    if (o1 instanceof Integer) {
                        // The second value is cast by the first value's type, so a mismatched type
                        // throws, is caught below, and that key is skipped.
                        result1 = (Integer) o1;
                        result2 = (Integer) o2;
                    }else if (o1 instanceof Boolean) {
                        // true maps to 1 and false to -1, so ascending puts false first.
                        result1 = Boolean.valueOf(o1.toString())?1:-1;
                        result2 = Boolean.valueOf(o2.toString())?1:-1;
                    } else if (o1 instanceof Double) {
                        result1 = (Double) o1;
                        result2 = (Double) o2;
                    } else if (o1 instanceof Float) {
                        result1 = (Float) o1;
                        result2 = (Float) o2;
                    } else if (o1 instanceof Long) {
                        result1 = (Long) o1;
                        result2 = (Long) o2;
                    } else {
                        // result2 is the negation, so the values differ only for unequal strings
                        // and result1 > result2 exactly when a sorts after b, e.g. "b" vs "A"
                        // gives 1 against -1.
                        result1 = o1.toString().compareToIgnoreCase(o2.toString());
                        result2 = -result1;
                    }
                    // If every key ties, 0 is returned and Collections.sort keeps the original
                    // order.
                    if(result1!=result2){
                        if(typeArr[i] == 1){
                            return result1>result2?1:-1;
                        }else{
                            return result1>result2?-1:1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    };

    /**
     * Returns a new list of the values, empty for a null or empty map; the keys play no part.
     */
    public static <T,F> List<F> sortMap(Map<T,F> map, String... methodNames) {
         List<F> list=new ArrayList<>();
        if (null == map || map.isEmpty()) {
            return list;
        }
        list.addAll(map.values());

        sort(list,methodNames);
        return  list;
    }

}
