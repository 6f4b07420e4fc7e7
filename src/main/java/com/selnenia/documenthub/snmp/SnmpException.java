/*
 * Checked exception for SNMP failures; without arguments it uses a generic message.
 */
package com.selnenia.documenthub.snmp;

public class SnmpException extends Exception{

	public SnmpException( String message ){

		super( message );

	}

	public SnmpException(){

		super( "ApplicationException" );

	}

}
