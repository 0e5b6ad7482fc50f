package com.solsatra.android2d.iap.utils;

/**
 * Logging hooks for info, debug, exception, warning and error messages; every body is empty, so
 * the calls do nothing.
 */
public final class Debug
{

	public static void INFO_(String info, Object value){

	}


	public static void DBG_(String debug, Object value)
	{

	}


	public static void DBG_EXCEPTION_(Exception e)
	{

	}


	public static void WARN_(String warning, Object value){

	}


	public static void ERR_(String error, Object value){

	}
}
