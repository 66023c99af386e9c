/*
 * Holds the build version string that is logged at startup.
 */
package net.galnevan;

public class GalnevanVersion
{
	public static String GALNEVAN_VERSION = "20201226_2241_3212387";
}
