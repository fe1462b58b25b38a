/*
 * Declares how an enum exposes its integer code, as ResponseCodeErr does.
 */
package com.ixrivex.space.config;

public interface IEnum {

    /**
     * 枚举都要有一个值
     */
    int intValue();

}
