/*
 * Declares an empty package-private class; it declares no fields or methods.
 */
package com.torvevia.smartservers;

class ServerProfile$1
{

}
