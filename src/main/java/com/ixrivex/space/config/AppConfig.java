/*
 * Holds one mutable static int, SUCCESS, zero until something assigns it.
 */
package com.ixrivex.space.config;

public class AppConfig {

	public static int SUCCESS;

}
