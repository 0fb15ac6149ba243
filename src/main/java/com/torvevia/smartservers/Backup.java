/*
 * Entry point that passes its command-line arguments unchanged to Main.main.
 */
package com.torvevia.smartservers;

public class Backup
{
    
    public static void main(String[] argv)
    {
        Main.main(argv);
    	
    }

}
