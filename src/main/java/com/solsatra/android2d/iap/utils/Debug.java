package com.solsatra.android2d.iap.utils;

public final class Debug
{

	public static void INFO_(String info, Object ob0){

	}


	public static void DBG_(String debug, Object ob1)
	{

	}


	public static void DBG_EXCEPTION_(Exception e)
	{

	}


	public static void WARN_(String warning, Object ob2){

	}


	public static void ERR_(String error, Object ob3){

	}
}
