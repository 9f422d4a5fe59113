/*
 * Static debug state shared by all clients. log prints timestamped lines to standard output only
 * after setDebugMode(true), and getLinkInfo reports the local port and connect time that
 * PushdClient.connect stores.
 */
package com.rendania.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugTool {
	private static boolean isDebugMode = false;
	public static int linkPort = 0;
	/**
	 * Holds the class load time until a connect overwrites it.
	 */
	public static Date connectTime = new Date();
	public static String getLinkInfo(){
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		return String.format("local port: %d, connect time:%s", linkPort, df.format(connectTime));
	}
	/**
	 * Prints the line with the time to standard output when debug mode is on.
	 */
	public static void log(String msg){
		if(!isDebugMode){
			return;
		}
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		String time = df.format(new Date());
		System.out.print(String.format("[%s]:%s\n", time, msg));
	}
	public static void setDebugMode(boolean isSet){
		isDebugMode = isSet;
	}
}
