/*
 * Sends text and exception stack traces through one java.util.logging logger. Once a file handler
 * is open, each record is flushed to it straight away. The static handler field is shared by all
 * methods. The static initialiser opens it only if docrypt.log exists in the working directory,
 * init(path) opens it only while it is still null, and deinit flushes and closes it.
 */
package pl.selvalor.security.docrypt.providers.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Static helper; every message goes to the "pl.selvalor.docrypt" logger and, when configured, to
 * one shared file handler.
 */
public class LogUtil
{

	private static Handler fh;
	// java.util.logging holds loggers weakly: this reference keeps the logger, and its handler, alive
	private static final Logger logger = Logger.getLogger("pl.selvalor.docrypt");
	static
	{
		init();
	}
	
	public static void log(String message)
	{
		logger.info(message);
		
		if (fh != null)
		{
			fh.flush();
		}
	}

	/**
	 * The stack trace is rendered into a string first, so it is logged as one INFO record.
	 */
	public static void log(Exception ex)
	{
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));

		logger.info(
				writer.getBuffer().toString());

		if (fh != null)
		{
			fh.flush();
		}
	}
	
	/**
	 * IOException and SecurityException are swallowed, so the class still loads and simply has no
	 * file handler.
	 */
	private static void init()
	{
		try
		{
			if (new File("docrypt.log").exists())
			{
				fh = new FileHandler("docrypt.log");
				fh.setFormatter(new SimpleFormatter());
				logger.addHandler(fh);
				logger.setLevel(Level.FINEST);
			}
		}
		catch (IOException e)
		{
		}
		catch (SecurityException e)
		{
		}
	}

	public static String init(String path)
	{
		try
		{
			if(path == null)
			{
				return "Podana pusta \u015bcie\u017cka";
			}
			
			// A path ending in .log is taken as a file name; anything else is a directory. For
			// example, logs becomes logs + separator + docrypt.log.
			if(path.endsWith(".log"))
			{
				//valid path
			}
			else
			{
				if(path.endsWith(File.separator))
				{
				}
				else
				{
					path += File.separator;
				}
				path += "docrypt.log";
			}
			
			// Each docrypt.log in the path gets the current day as yyyyMMdd, so the example
			// becomes logs/docrypt_yyyyMMdd.log with the digits filled in. A name like app.log has
			// no match and stays as given.
			path = path.replace(
					"docrypt.log", 
					"docrypt_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
			
			if (fh == null)
			{
				fh = new FileHandler(path, true);
				fh.setFormatter(new SimpleFormatter());
				logger.addHandler(fh);
				logger.setLevel(Level.FINEST);
			}
		}
		catch (Exception e)
		{
			return "Nie utworzono pliku log\u00f3w (" 
			+ new File(path).getAbsolutePath()
			+ ") : " + e.getMessage();
		}
		return "Utworzono plik log\u00f3w : " + new File(path).getAbsolutePath(); 
	}

	public static void deinit()
	{
		logger.info("DEINIT !!!!!!!");
		if (fh != null)
		{
			fh.flush();
			fh.close();
		}
	}
	
}
