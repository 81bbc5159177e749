package com.oblerex.util;

import com.codahale.metrics.Counter;
import com.oblerex.platform.service.ServiceManager;
import com.oblerex.product.account.data.AccountContextManager;
import com.oblerex.util.core.ArchivingAppender;
import com.oblerex.util.core.Env;
import com.oblerex.util.core.Fmt;
import com.oblerex.util.core.StringUtil;
import com.oblerex.util.core.events.EventListener;
import com.oblerex.util.core.events.EventSingleton;
import com.oblerex.util.dirpurge.ErrorLogWatcherEventListener;
import com.oblerex.util.dirpurge.LogWatcherEventListener;
import com.oblerex.util.properties.Config;
import com.oblerex.util.properties.keys.BooleanConfigKey;
import com.oblerex.util.properties.keys.IntConfigKey;
import com.oblerex.util.properties.keys.StringConfigKey;
import com.oblerex.util.sample.FullSampler;
import com.oblerex.util.sample.Sampler;
import com.oblerex.util.scheduler.SchedulerModule;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.net.SyslogAppender;

/**
 * The logger class.
 */

public class Logger 
{	
	public static final StringConfigKey LoggerKey = new StringConfigKey("logging.levels", "Logging level overides of the form category:level,cat:level,...", ""); 
	public static final BooleanConfigKey QuitOnOutOfMemory = new BooleanConfigKey("logging.quitonoutofmemory", "Should the VM attempt to shutdown on out of memory errors", true, false);
	/**
	 * 10485760 bytes is 10 MiB.
	 */
	public static final IntConfigKey MaxFileSize = new IntConfigKey("logging.archiver.maxlength", "The maximum size of the log file before it moves it to the archive directory.", 10485760);
	public static final StringConfigKey ArchivePattern = new StringConfigKey("logging.archiver.pattern", "Pattern used for log output to the archiving log", "%d{ISO8601} (%t) %X{userid} %c{1} %p: %m%n"); 
	public final static StringConfigKey DefaultLogLevel = new StringConfigKey("logging.defaultlevel", "Default level to log", "INFO");
	public final static BooleanConfigKey ErrorAppenderEnabledKey = new BooleanConfigKey("logging.errorappender.enabled", "enable or disable the error appender.", false, false);
	public static final StringConfigKey ErrorArchivePattern = new StringConfigKey("logging.errorappender.pattern", "Pattern used for log output to the error log",  "%d{ISO8601} (%serverId) (%t) %X{userid} %c{1} %p: %m%n"); 
	public static final IntConfigKey ErrorMaxFileSize = new IntConfigKey("logging.errorappender.maxlength", "The maximum size of the error log file before it moves it to the error archive directory.", 10485760);
	/**
	 * The default of 15*60 is 900 seconds, which is 15 minutes.
	 */
	public static final IntConfigKey ErrorMaxSecondsBetweenRolls=new IntConfigKey("logging.errorappender.maxseconds", "The maximum seconds of the error log file before it moves it to the error archive directory.", 15*60);

	public final static StringConfigKey SyslogLogLevel = new StringConfigKey("logging.syslog.threshold", "Logging level threshold for sending messages to the syslog", "ERROR");
	public final static BooleanConfigKey SyslogEnabledKey = new BooleanConfigKey("logging.syslog.enabled", "enable or disable the syslogging.", false, false);
	public static final StringConfigKey SyslogPattern = new StringConfigKey("logging.syslog.pattern", "Pattern used for log output to the syslog", "%d{ISO8601} (%t) %X{userid} %c{1} %p: %m%n"); 

	public final static BooleanConfigKey JULBridgeEnabledKey = new BooleanConfigKey("logging.julbridge.enabled", "enable or disable the JUL bridge. This bridge will forward all logs that" +
		"go to java.util.logging and send them to this logger.", false, false);

	public org.apache.log4j.Logger _logger = null;
	private static TreeMap<String, Level> s_levels;
	private static EventListener s_paramChange = null;
	private static LogWatcherEventListener s_logWatcher = new LogWatcherEventListener(); 
	private static ErrorLogWatcherEventListener s_errorLogWatcher = new ErrorLogWatcherEventListener(); 
	public static File s_archiveDir = null;
	public static File s_errorArchiveDir = null;

	public final static String FatalTopic = "ShutdownProcess";
	public final static String FatalSubTopic = "now";
	private static Counter nFatal = new Counter();
	private static Counter nError = new Counter();
	private static Counter nWarn = new Counter();
	private static Counter nInfo = new Counter();
	private static Counter nDebug = new Counter();
	private static Counter nTrace = new Counter();
	/**
	 * Builds a new map on each call, but the Counter instances are static. They are shared by
	 * every Logger and count only messages that passed the level check, plus all fatal calls.
	 */
	public static Map<String, Counter> getCounters(){
		Map<String, Counter> counters = new TreeMap<String, Counter>();
		counters.put("fatal", nFatal);
		counters.put("error", nError);
		counters.put("warn", nWarn);
		counters.put("info", nInfo);
		counters.put("debug", nDebug);
		counters.put("trace", nTrace);
		return counters;
	}

	private Sampler sampler = new FullSampler();

	public static boolean s_sendShutdownEventOnFatal = false;
	public static boolean quitOnOutOfMemoryError = false;
	/**
	 * This switch only goes one way through this method. Once set, every fatal call publishes
	 * FatalTopic/FatalSubTopic.
	 */
	public static final void setSendFatalEvent()
	{
		s_sendShutdownEventOnFatal = true;
	}
	
	
	static
	{
		// Starts a log4j watchdog that re-reads log4j.properties on the given delay. This block
		// must run before any Logger is built, because the level lookups need s_levels and the
		// constructors need s_categories.
		PropertyConfigurator.configureAndWatch("log4j.properties", 10);
		initLevels();
		// The s_categories declaration near the end of the class has no initializer, so the map
		// assigned here is not overwritten.
		s_categories = new TreeMap<String, LoggerToLevelMapping>();
	}
	
	public static final Level getDefaultLevelFromProperties()
	{
		return getLevelFromString(Logger.DefaultLogLevel.getValue());
	}
	
	/**
	 * Unlike getLevel, an unknown name falls back to INFO here. A null name throws
	 * NullPointerException.
	 */
	public static final Level getLevelFromString( String str )
	{
		Level level  = s_levels.get(str.toLowerCase());
		if ( level == null )
		{
			return Level.INFO;
		}
		return level;
	}
	
	/**
	 * 
	 * @param category logger to log to
	 * @param levelString level name
	 * @param message content
	 * @return true if the message was logged
	 */
	public static final boolean log(String category, String levelString, String message)
	{
		// Returns false for an empty or null message. An unknown level name is logged at ERROR
		// rather than rejected.
		boolean rv = false;
		Level level = getLevel(levelString);
		org.apache.log4j.Logger logger = Logger.getLoggerByName(category);
		if (level != null && logger != null && !StringUtil.nullOrEmptyString(message))
		{
			logger.log(level, message);
			rv = true;
		}
		return rv;
	}
	
	public void setLevel(Level level)
	{
		_logger.setLevel(level);
	}
	
	@SuppressWarnings("deprecation")
	public static final void addSyslogAppender(String processName)
	{
		if (Logger.SyslogEnabledKey.getBool())
		{
			SyslogAppender appender = new SyslogAppender();
			String host = Env.getHostIP();
			if (StringUtil.nullOrEmptyString(host))
			{
				host = "localhost";
			}
			appender.setSyslogHost(host);
			String pattern = Logger.SyslogPattern.getValue();
			// The process name is put in front of the whole pattern. With process "web", each
			// syslog line starts with "web " followed by the date.
			pattern = Fmt.S("%s %s", processName, pattern);
			Layout layout = new PatternLayout(pattern);
			appender.setLayout(layout);
			// Because of the INFO fallback, a misspelled syslog threshold lowers the threshold
			// from ERROR to INFO.
			Level level = Logger.getLevelFromString(Logger.SyslogLogLevel.getValue());
			appender.setFacility("USER");
			appender.setThreshold(level);
			org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
			root.addAppender(appender);
		}
	}
	
	public static final void addErrorAppender(String fileName, String processName) throws IOException{
		if ( Logger.ErrorAppenderEnabledKey.getBool() ){
			// The archive directory is "archive_" plus the file name under the log directory, for
			// example "archive_error.log".
			s_errorArchiveDir = new File(Env.getLogDir(), Fmt.S("archive_%s", fileName));
			String layoutString = Logger.ErrorArchivePattern.getValue();
			// %serverId is not a log4j conversion; it is replaced as plain text. If processName is
			// null, it is left in the pattern as is.
			if (processName != null) {
				layoutString = layoutString.replace("%serverId", processName);
			}
			Layout layout = new PatternLayout(layoutString);
			int maxSize = Logger.ErrorMaxFileSize.getIntValue();
			int maxSeconds=Logger.ErrorMaxSecondsBetweenRolls.getIntValue();
			ArchivingAppender appender = new ArchivingAppender(layout, Env.getLogDir(), fileName, s_errorArchiveDir, maxSize,maxSeconds);
			appender.setLayout(layout);
			appender.setThreshold(Level.ERROR);
			org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
			root.addAppender(appender);
			
			EventSingleton.getEventLoop().addEventListener(s_errorLogWatcher, "ErrorLogWatcherTopic");
		}
	}

	public static final void addArchiverAppender(String fileName) throws IOException
	{
		Logger.addArchiverAppender(fileName, org.apache.log4j.Logger.getRootLogger(), true, null);
	}
	
	public static final void addArchiverAppender(String fileName, org.apache.log4j.Logger logger, boolean additivity, String processName) throws IOException
	{
		// Every call overwrites s_archiveDir, so it always names the directory of the most recent
		// archiver.
		Logger.s_archiveDir = new File(Env.getLogDir(), Fmt.S("archive_%s", fileName));
		String layoutString = Logger.ArchivePattern.getValue();
		if (processName != null) {
			layoutString = layoutString.replace("%serverId", processName);
		}
		Layout layout = new PatternLayout(layoutString);
		int maxSize = Logger.MaxFileSize.getIntValue();
		Appender archivingAppender = new ArchivingAppender(layout, Env.getLogDir(), fileName, s_archiveDir, maxSize);
		Level level = Logger.getDefaultLevelFromProperties();
		logger.setAdditivity(additivity);
		// The logger level is set to the configured default, which replaces any level it had
		// before this call.
		logger.setLevel(level);
		logger.addAppender(archivingAppender);
		
		// Watch the log file in case it needs to be archived/purged properly.
		EventSingleton.getEventLoop().addEventListener(Logger.s_logWatcher, "LogWatcherTopic");
	}
	
	public static final void registerLoggerParameterListener()
	{
		// Registration happens at most once; later calls return here without reloading overrides
		// or re-reading the out-of-memory setting.
		if ( s_paramChange != null )
		{
			return;
		}
		
		s_paramChange = new LoggerEventListener();
		Config.getInstance().addPropertyObserver(s_paramChange, Logger.LoggerKey.getKey(), "LoggingParameters", "overidechange");

		loadOveridesFromProperties();
		// Until this runs, quitOnOutOfMemoryError stays false and no logging call triggers an
		// out-of-memory shutdown.
		quitOnOutOfMemoryError = Logger.QuitOnOutOfMemory.getBool();
		// The emergency pool is obtained here, while memory is still available, because
		// triggerShutdown frees it on out of memory.
		ServiceManager.getInstance().getEmergencyMemoryPool(); // held from now: out of memory, there is no room to make it
	}
	
	public static final void loadOveridesFromProperties()
	{
		String overides = Logger.LoggerKey.getValue();
		if ( !StringUtil.nullOrEmptyString( overides ) )
		{
			Logger.setLogLevels(overides);
		}
	}
	
	public Logger(String name)
	{
		_logger = org.apache.log4j.Logger.getLogger(name);
		Logger.setLogLevelOnLogger(this);
	}

	public Logger(String name, boolean archive, boolean additivity)
	{
		this(name);
		try
		{
			if(archive)
			{
				Logger.addArchiverAppender(name, _logger, additivity, null);
			}
		}
		catch (IOException ie)
		{
			throw new RuntimeException(ie);
		}
	}
	
	public Logger(Class clazz)
	{
		_logger = org.apache.log4j.Logger.getLogger(clazz);
		Logger.setLogLevelOnLogger(this);
	}
	
	public Logger(Class clazz, Sampler sampler)
	{
		this(clazz);
		setSampler(sampler);
	}
	
	/**
	 * Parses "category:level" pairs. For example, "com.a:debug,com.b:warn" gives
	 * [["com.a","debug"],["com.b","warn"]]. A blank input gives an empty list. A single malformed
	 * pair such as "com.a" makes the whole string return null.
	 */
	public static List<String[]> tokenize(String logLevels)
	{
		String[] tokens = null;
		String[] log = null;
		List<String[]> logLevelList = new ArrayList<String[]>();
		if ( StringUtil.nullOrEmptyOrBlankString(logLevels))
		{
			return Collections.emptyList();
		}
		tokens = StringUtil.tokenize(logLevels, ",");
		for(String part : tokens){
			log = StringUtil.tokenize(part, ":");
			if(log.length != 2){
				Log.util.warn("Unable to tokenize logging level, meaningless expression %s", part);
				return null;
			}
			logLevelList.add(log);
		}
		if(logLevelList.isEmpty()){
			return null;
		}
		return logLevelList;
	}
	
	public static boolean setLogLevels(String logLevels)
	{
		return setLogLevels(tokenize(logLevels));
	}
	
	/**
	 * Both null and empty lists return false and change no levels. Levels are applied in list
	 * order, so a category that appears twice ends with its last level.
	 */
	public static boolean setLogLevels(List<String[]> logLevels){
		if(CollectionUtils.isNotEmpty(logLevels)){
			for(String[] log : logLevels){
				setLogLevel(log[0], log[1]);
			}
			return true;
		}
		return false;
	}
	
	public static synchronized void setLogLevel(String logCat, String level)
	{
		// An unknown level name becomes ERROR here. The mapping is recorded even if the logger is
		// never built, so the override is still found if a Logger for the same name is created
		// later.
		Level l = Logger.getLevel(level);
		LoggerToLevelMapping llm = new LoggerToLevelMapping(logCat, l);
		s_categories.put(logCat, llm);
		
		// log4j creates the named logger if it does not exist, so the level is applied right away.
		org.apache.log4j.Logger logger = getLoggerByName(logCat);
		if (logger != null)
		{
			logger.setLevel(l);
		}
	}
	
	public static org.apache.log4j.Logger getLoggerByName( String name )
	{
		return org.apache.log4j.Logger.getLogger(name);
	}
	
	public static synchronized Level getLogLevel(String logCat)
	{
		LoggerToLevelMapping loggerToLevelMapping = s_categories.get(logCat);
		return loggerToLevelMapping != null ? loggerToLevelMapping.getLevel() : null;
	}
	
	/**
	 * Lookup is case-insensitive, and an unknown name falls back to ERROR. A null name throws
	 * NullPointerException.
	 */
	public static final Level getLevel(String level)
	{
		level = level.toLowerCase();
		Level l = s_levels.get(level);
		if ( l == null )
		{
			return Level.ERROR;
		}
		else
		{
			return l;
		}
	}
	
	/**
	 * Returns a view backed by s_categories, so later setLogLevel calls show up in it.
	 */
	public static Collection<LoggerToLevelMapping> getLoggerToLevelMappings() {
		return s_categories.values();
	}

	public boolean isEnabledFor(Level priority)
	{
		return _logger.isEnabledFor(priority);
	}
	
	public boolean isInfoEnabled()
	{
		return _logger.isInfoEnabled();
	}
	
	public boolean isDebugEnabled()
	{
		return _logger.isDebugEnabled();
	}
	
	public boolean isTraceEnabled() { return _logger.isTraceEnabled(); }
	
	/**
	 * fatal is not gated by isEnabledFor, so it is always passed to log4j and always counted. A
	 * stack trace of the caller follows at INFO.
	 */
	public void fatal( String message )
	{
		_logger.fatal( message );
		nFatal.inc();
		_logger.info(Util.getCurrentStackTrace());
		if(s_sendShutdownEventOnFatal)
		{
			triggerShutdown(false);
		}
	}

	private void triggerShutdown() {
		triggerShutdown(true);
	}
	
	/**
	 * With an OutOfMemoryError the emergency pool is freed first so the shutdown handlers have
	 * memory to run, and the scheduler is told not to wait for running jobs. Any other fatal
	 * shutdown waits for jobs to complete.
	 */
	private void triggerShutdown(boolean outOfMemoryShutdown )
	{
		if (outOfMemoryShutdown) {
			ServiceManager.getInstance().getEmergencyMemoryPool().free();
		}
        SchedulerModule.setWaitForJobsToComplete(! outOfMemoryShutdown);
		EventSingleton.getEventLoop().event(FatalTopic, FatalSubTopic, null);
	}
	
	/**
	 * implodes a variable length parameter list of objects into a fatal log entry
	 * @param fmtString format string following template described by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void fatal( String fmtString, Object ... args )
	{
		String message = Fmt.S(fmtString, args);
		fatal(message);
	}
	
	/**
	 * logs a message and throwable to the fatal log
	 * @param t throwable to log
	 * @param message log message
	 */
	public void fatal( Throwable t, String message )
	{
		// Delegates to fatal(String, Throwable), not to the format overload.
		fatal(message, t);
	}
	
	/**
	 * implodes a variable length parameter list of objects into a fatal log entry
	 * @param fmtString format string following template described by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void fatal( Throwable t, String fmtString, Object ... args )
	{
		String message = Fmt.S(fmtString, args);
		fatal(message, t);
	}
	
	/**
	 * logs a throwable with its own message to the fatal log
	 * @param t throwable to log
	 */
	public void fatal( Throwable t )
	{
		// getMessage may be null; the throwable is still logged.
		String message = t.getMessage();
		fatal(message,t);
	}
	
	/**
	 * implodes a variable length parameter list of objects into a error log entry
	 * @param fmtString format string following template descrived by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void error(String fmtString, Object ... args )
	{
		if( _logger.isEnabledFor(Level.ERROR) ){
			String message = Fmt.S(fmtString, args);
			_logger.error(message);
			nError.inc();
		}
	}
	
	/**
	 * implodes a variable length parameter list of objects into a error log entry
	 * @param fmtString format string following template descrived by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void error(Throwable t, String fmtString, Object ... args )
	{
		// The out-of-memory shutdown check comes before the level check, so shutdown is triggered
		// even when ERROR is disabled for this logger. Every throwable-taking overload below
		// follows the same order.
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isEnabledFor(Level.ERROR) ){
			String message = Fmt.S(fmtString, args);
			_logger.error(message, t);
			nError.inc();
		}
	}
	
	/**
	 * logs a throwable with its own message to the error log
	 * @param t throwable to log
	 */
	public void error( Throwable t )
	{
		
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
	
		if( _logger.isEnabledFor(Level.ERROR) ){
			String message = t.getMessage();
			_logger.error(message,t);
			nError.inc();
		}
	}
	
	/**
	 * implodes a variable length parameter list of objects into an info log entry
	 * @param fmtString format string following template descrived by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void info(String fmtString, Object ... args )
	{
		Logger.addUserIdToLogs();
	
		if( _logger.isInfoEnabled() ){
			String message = Fmt.S(fmtString, args);
			_logger.info(message);
			nInfo.inc();
		}
	}
	
	/**
	 * implodes a variable length parameter list of objects into an info log entry
	 * @param fmtString format string following template descrived by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void info(Throwable t, String fmtString, Object ... args )
	{
		Logger.addUserIdToLogs();
		
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isInfoEnabled() ){
			String message = Fmt.S(fmtString, args);
			_logger.info(message, t);
			nInfo.inc();
		}
	}
	
	/**
	 * logs a message and throwable to the info log
	 * @param t throwable to log
	 * @param message log message
	 */
	public void info(Throwable t, String message )
	{
		Logger.addUserIdToLogs();
		
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isInfoEnabled() ){
			_logger.info(message, t);
			nInfo.inc();
		}
	}
	
	/**
	 * logs a throwable with its own message to the info log
	 * @param t throwable to log
	 */
	public void info( Throwable t )
	{
		Logger.addUserIdToLogs();
		
		if( _logger.isInfoEnabled() ){
			String message = t.getMessage();
			_logger.info(message,t);
			nInfo.inc();
		}
	}

	
	/**
	 * implodes a variable length parameter list of objects into an warn log entry
	 * @param fmtString format string following template descrived by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void warn( String fmtString, Object ... args )
	{
		if( _logger.isEnabledFor(Level.WARN) ){
			String message = Fmt.S(fmtString, args);
			_logger.warn(message);
			nWarn.inc();
		}
	}
	
	/**
	 * implodes a variable length parameter list of objects into a warn log entry
	 * @param fmtString format string following template descrived by Fmt util.
	 * @param args variable length list of objects to implode.
	 */
	public void warn( Throwable t, String fmtString, Object ... args )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
	
		if( _logger.isEnabledFor(Level.WARN) ){
			String message = Fmt.S(fmtString, args);
			_logger.warn(message, t);
			nWarn.inc();
		}
	}
	
	/**
	 * logs a message and throwable to the warn log
	 * @param t throwable to log
	 * @param message log message
	 */
	public void warn( Throwable t, String message )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isEnabledFor(Level.WARN) ){
			_logger.warn(message, t);
			nWarn.inc();
		}
	}
	
	/**
	 * logs a throwable with its own message to the warn log
	 * @param t throwable to log
	 */
	public void warn( Throwable t )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isEnabledFor(Level.WARN) ){
			String message = t.getMessage();
			_logger.warn(message,t);
			nWarn.inc();
		}
	}

	
	
	
	/**
	 * logs a message and throwable to the fatal log
	 * @param message log messaage
	 * @param t throwable to log
	 */
	public void fatal( String message, Throwable t )
	{
		// This overload does not log the caller's stack trace. The shutdown is treated as out of
		// memory only when t is an OutOfMemoryError.
		_logger.fatal(message, t);
		nFatal.inc();
		if(s_sendShutdownEventOnFatal)
		{
			triggerShutdown(t instanceof OutOfMemoryError);
		}
	}
	
	/**
	 * log error message
	 * @param message log messaage
	 */
	public void error( String message )
	{
		if( _logger.isEnabledFor(Level.ERROR) ){
			_logger.error(message);
			nError.inc();
		}
	}
	
	/**
	 * log error message and throwable
	 * @param message log message
	 * @param t throwable to log
	 */
	public void error( String message, Throwable t )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isEnabledFor(Level.ERROR) ){
			_logger.error(message, t );
			nError.inc();
		}
	}
	
	/**
	 * log error message and throwable
	 * @param message log message
	 * @param t throwable to log
	 */
	public void error( Throwable t, String message)
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isEnabledFor(Level.ERROR) ){
			_logger.error(message, t );
			nError.inc();
		}
	}
	
	/**
	 * log a warning message
	 * @param message log message
	 */
	public void warn( String message )
	{
		if( _logger.isEnabledFor(Level.WARN) ){
			_logger.warn(message);
			nWarn.inc();
		}
	}
	
	/**
	 * log a warning message and throwable
	 * @param message log message
	 * @param t throwable to log
	 */
	public void warn( String message, Throwable t )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isEnabledFor(Level.WARN) ){
			_logger.warn(message, t );
			nWarn.inc();
		}
	}
	
	/**
	 * log a info message
	 * @param message log message
	 */
	public void info( String message )
	{
		Logger.addUserIdToLogs();
		
		if( _logger.isInfoEnabled() ){
			_logger.info(message);
			nInfo.inc();
		}
	}
	
	/**
	 * log a info message and throwable
	 * @param message log message
	 * @param t throwable to log
	 */
	public void info( String message, Throwable t )
	{
		Logger.addUserIdToLogs();
		
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isInfoEnabled() ){
			_logger.info(message, t );
			nInfo.inc();
		}
	}
	
	/**
	 * log a debug message
	 * @param message log message
	 */
	public void debug( String message )
	{
		if( _logger.isDebugEnabled() ){
			_logger.debug(message);
			nDebug.inc();
		}
	}

	
	public void debug(String fmtString, Object ... args){
		if( _logger.isDebugEnabled() ){
			String message = Fmt.S(fmtString, args);
			_logger.debug(message);
			nDebug.inc();
		}
	}

	/**
	 * log a debug message and throwable
	 * @param message log message
	 * @param t throwable to log
	 */
	public void debug( String message, Throwable t )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isDebugEnabled() ){
			_logger.debug(message, t );
			nDebug.inc();
		}
	}
	
	public void debug( Throwable t, String fmtString, Object ... args )
	{
		if (quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		
		if( _logger.isDebugEnabled() ){
			String message = Fmt.S(fmtString, args);
			_logger.debug(message, t );
			nDebug.inc();
		}
	}
	
	public void trace( String message )
	{
		if (_logger.isTraceEnabled())
		{
			_logger.trace(message);
			nTrace.inc();
		}
	}

	public void trace( String message, Throwable t )
	{
		if( quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		if( _logger.isTraceEnabled())
		{
			_logger.trace( message, t );
			nTrace.inc();
		}
	}

	public void trace( String fmtString, Object ... args )
	{
		if (_logger.isTraceEnabled())
		{
			String message = Fmt.S(fmtString, args);
			_logger.trace(message);
			nTrace.inc();
		}
	}

	public void trace( Throwable t, String fmtString, Object ... args )
	{
		if( quitOnOutOfMemoryError && t instanceof OutOfMemoryError)
		{
			triggerShutdown();
		}
		if( _logger.isTraceEnabled())
		{
			String message = Fmt.S( fmtString, args );
			_logger.trace( message, t );
			nTrace.inc();
		}
	}

	public Writer toWriter() {
		return new LoggerWriter(this);
	}

	private static TreeMap<String, LoggerToLevelMapping> s_categories;
	
	/**
	 * Replace existing sampler with new sampler.
	 * 
	 * @param sampler
	 * @return this logger for method chaining.
	 */
	public Logger setSampler(Sampler sampler) {
		// A null sampler is ignored and the current one is kept; the default is a FullSampler.
		if(sampler!=null) this.sampler = sampler;
		return this;
	}
	
	/**
	 * Returns whether the logger has selected the current request
	 * to be logged.
	 * @return true if the sampler selected the current request
	 */
	public boolean shouldLog() {
		return sampler.isSelected();
	}
	
	/**
	 * Feeds the %X{userid} conversion in the patterns as "uid:<accountId>", for example "uid:42".
	 * Only the info methods call this, and the MDC is written only when a login account exists.
	 */
	private static void addUserIdToLogs() {
		if (AccountContextManager.getInstance().getLoginAccount() != null) {
			Long userId = AccountContextManager.getInstance().getLoginAccount().getAccountId();
			String userIdString = "uid:" + userId;
			MDC.put("userid", userIdString);
		}
	}
	
	/**
	 * Keys are lowercase because getLevel and getLevelFromString lowercase their input before the
	 * lookup.
	 */
	private static void initLevels()
	{
		s_levels = new TreeMap<String, Level>();
		s_levels.put( "trace", Level.TRACE );
		s_levels.put( "debug", Level.DEBUG );
		s_levels.put( "info", Level.INFO );
		s_levels.put( "warn", Level.WARN );
		s_levels.put( "error", Level.ERROR );
		s_levels.put( "fatal", Level.FATAL );
		s_levels.put( "all", Level.ALL );
		s_levels.put( "off", Level.OFF );
	}
	
	/**
	 * The first Logger created for a name records an empty mapping. A mapping that already exists,
	 * for example from an override set earlier through setLogLevel, is reused rather than
	 * replaced.
	 */
	private static synchronized void setLogLevelOnLogger( Logger logger )
	{
		org.apache.log4j.Logger l4jLogger = logger._logger;
		String name = l4jLogger.getName();
		LoggerToLevelMapping l = s_categories.get(name);
		
		if( l == null )
		{
			s_categories.put( name, new LoggerToLevelMapping(name) );
		}
		else
		{
			l.ensureLoggerAssociation();
		}
	}
	
}
