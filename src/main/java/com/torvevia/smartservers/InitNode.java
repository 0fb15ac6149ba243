package com.torvevia.smartservers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns the old positional command line into named AddNode options and runs AddNode.
 */
public class InitNode
{
    public static void main( String[] args )
    {
        final List<String> argslist = new ArrayList<String>();
        Collections.addAll( argslist, args );
        final List<String> new_argslist = new ArrayList<String>();

        // -adopt and -noauditor are flags without a corresponding value; they and -locale with
        // its value are moved to a separate list from the positional arguments.
        for( int i = 0; i < argslist.size(); i++ )
        {
            final String arg = argslist.get( i );
            if( arg.equalsIgnoreCase( "-adopt" ) ||
                arg.equalsIgnoreCase( "-noauditor") )
            {
                argslist.remove( i );
                new_argslist.add( arg );
                // Stepping back re-examines this index, because the next element has shifted into
                // it.
                i--;
            }
            else if( arg.equalsIgnoreCase( "-locale" ) &&
                     ( i+1 < argslist.size() ) )
            {
                // The flag and its value are removed at the same index. A -locale given last, with
                // no value, stays among the positional arguments.
                argslist.remove( i );
                new_argslist.add( arg );
                new_argslist.add( argslist.remove( i ) );
                i--;
            }
        }

        // the remaining positional arguments must number six or seven, and seven with -update
        if( argslist.size() < 6 ||
            argslist.size() > 7 ||
            ( argslist.size() == 6 && argslist.get( 0 ).equals( "-update" ) ) )
        {
           // -update, when present, counts toward these six or seven.
           Console.init( args );
           Console.echo( RESID.USAGE_INITNODE );
           System.exit( -1 );
        }

        // check and see if they want to use the update functionality

        // we do this because we know if they included the -update shortcode the first argument
        // is always -update.
        if( argslist.get( 0 ).equals( "-update" ) )
        {
            // The remaining positionals are taken in order: cms, username, password, platform,
            // importdir, name. Anything left after them is dropped.
            new_argslist.add( argslist.remove( 0 ) );
        }

        // add our CMS to the argument list
        new_argslist.add( "-cms" );
        new_argslist.add( argslist.remove( 0 ) );

        // the username comes next
        new_argslist.add( "-username" );
        new_argslist.add( argslist.remove( 0 ) );

        // as does the password
        new_argslist.add( "-password" );
        new_argslist.add( argslist.remove( 0 ) );

        // next is the platform
        new_argslist.add( "-platform" );
        new_argslist.add( argslist.remove( 0 ) );

        // next is the import directory
        new_argslist.add( "-importdir" );
        new_argslist.add( argslist.remove( 0 ) );

        new_argslist.add( "-name" );
        new_argslist.add( argslist.remove( 0 ) );

        String[] new_args = new String[0];
        new_args = new_argslist.toArray( new_args );

        System.out.println("InitNode is obsolete. Calling AddNode right now...");

        AddNode.main( new_args );
    }
}
