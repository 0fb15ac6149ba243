/*
 * Prints a notice that this entry point is obsolete and does nothing else.
 */
package com.torvevia.smartservers;

public class InitInstall
{
    public static void main( String[] args )
    {
        System.out.println("InitInstall is obsolete. Please use the AddNode script instead.");
    }
}
