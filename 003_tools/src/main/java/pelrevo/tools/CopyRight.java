/*
 * Holds a license notice string as a constant for shared use.
 */
package pelrevo.tools;

public interface CopyRight {
	public static final String COPYRIGHT = "Licensed Material - Property of Example Vendor (c) Copyright Example Vendor 1997, 2004.  All rights reserved.";
}
