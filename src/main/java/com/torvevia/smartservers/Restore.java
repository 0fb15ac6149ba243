/*
 * Entry point that passes its arguments unchanged to Main.main.
 */
package com.torvevia.smartservers;

public class Restore {
	public static void main(String[] args) {
		Main.main(args);
	}
}
