package com.oblerex.util.core;

import com.oblerex.util.properties.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about the process's environment.
 */
public class Env
{
	/**
	 * @return the folder named by the property logging.dir, "logs" by default
	 */
	public static File getLogDir()
	{
		return new File(Config.getInstance().getProperty("logging.dir", "logs"));
	}

	/**
	 * @return this host's address, null when it is unknown
	 */
	public static String getHostIP()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return null;
		}
	}
}
