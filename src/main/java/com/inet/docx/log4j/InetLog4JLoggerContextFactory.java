/*
 * Routes log4j 2 API logging into Util.LOGGER. The factory returns a new, stateless
 * BridgeLoggerContext for every request, and that context returns a new BridgeLogger for every
 * name. Each logger derives a log4j Level threshold from Util.LOGGER's integer log level on every
 * check, so a change to that level applies to existing loggers at once. Enabled messages are
 * formatted by log4j and sent by level to the matching Util.LOGGER method, followed by any
 * attached throwable.
 */
package com.inet.docx.log4j;

import com.inet.docx.document.utilities.Util;

import java.net.URI;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.MessageFactory;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.LoggerContext;
import org.apache.logging.log4j.spi.LoggerContextFactory;

/**
 * Direct the log4j output to the own {@link Util#LOGGER}.
 */
public class InetLog4JLoggerContextFactory implements LoggerContextFactory
{

  /**
   * Holds no state. Any name, with or without a message factory, gets a new BridgeLogger, and
   * hasLogger answers true for any name because all loggers behave alike.
   */
  private static class BridgeLoggerContext implements LoggerContext
  {

    @Override
    public Object getExternalContext()
    {
      return null;
    }

    @Override
    public ExtendedLogger getLogger( String name )
    {
      // The name is dropped and nothing is cached, so two calls return distinct but equivalent
      // loggers.
      return new BridgeLogger();
    }

    @Override
    public ExtendedLogger getLogger( String name, MessageFactory messageFactory )
    {
      // The supplied message factory is not passed on to the logger.
      return new BridgeLogger();
    }

    @Override
    public boolean hasLogger( String name )
    {
      return true;
    }

    @Override
    public boolean hasLogger( String name, Class<? extends MessageFactory> messageFactoryClass )
    {
      return true;
    }

    @Override
    public boolean hasLogger( String name, MessageFactory messageFactory )
    {
      return true;
    }
  }

  private static class BridgeLogger extends AbstractLogger
  {

    /**
     * Turns Util.LOGGER.getLogLevel() into the most verbose log4j level allowed: -1 gives OFF, 0
     * FATAL, 1 and 2 both WARN, 3 INFO and 4 DEBUG. Any other value falls back to WARN, and ERROR
     * is never returned.
     */
    private Level getPDFClevel()
    {
      switch( Util.LOGGER.getLogLevel() )
      {
        case -1:
          return Level.OFF;
        case 0:
          return Level.FATAL;
        case 1:
          return Level.WARN;
        case 2:
          return Level.WARN;
        case 3:
          return Level.INFO;
        case 4:
          return Level.DEBUG;
      }
      return Level.WARN;
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, Message message, Throwable t )
    {
      // log4j levels grow with verbosity (OFF 0, FATAL 100, ERROR 200, WARN 300, INFO 400, DEBUG
      // 500, TRACE 600), so a level passes when its intLevel is at or below the threshold's.
      // Against WARN, ERROR (200) passes and INFO (400) does not. Every overload below applies the
      // same test and ignores the marker and the message.
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, CharSequence message, Throwable t )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, Object message, Throwable t )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Throwable t )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object... params )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
                              Object p4 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
                              Object p4, Object p5 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
                              Object p4, Object p5, Object p6 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
                              Object p4, Object p5, Object p6, Object p7 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
                              Object p4, Object p5, Object p6, Object p7, Object p8 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public boolean isEnabled( Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
                              Object p4, Object p5, Object p6, Object p7, Object p8, Object p9 )
    {
      return level.intLevel() <= getPDFClevel().intLevel();
    }

    @Override
    public void logMessage( String fqcn, Level level, Marker marker, Message message, Throwable t )
    {
      // logMessage is public on ExtendedLogger and can be called directly, so the threshold is
      // tested again here.
      if( level.intLevel() > getPDFClevel().intLevel() )
      {
        //  don't log in a level that is not active
        return;
      }

      // Formatting happens only after the level test passes.
      logInternal( level, message.getFormattedMessage() );
      // An explicit throwable wins over one carried by the message. When both are null, only the
      // text is logged.
      Throwable throwable = t != null ? t : message.getThrowable();
      if( throwable != null )
      {
        // The throwable is logged as a second entry, at the same level, after the text.
        logInternal( level, throwable );
      }
    }

    /**
     * Buckets by intLevel: 0 (OFF) or less logs nothing, up to 100 goes to fatal, up to 200 to
     * error, up to 300 to warn and up to 400 to info. Anything more verbose, such as TRACE (600),
     * goes to debug.
     */
    private void logInternal( Level level, Object msg )
    {
      if( level.intLevel() <= Level.OFF.intLevel() )
      {
        return;
      }

      if( level.intLevel() <= Level.FATAL.intLevel() )
      {
        Util.LOGGER.fatal( msg );
        return;
      }
      if( level.intLevel() <= Level.ERROR.intLevel() )
      {
        Util.LOGGER.error( msg );
        return;
      }
      if( level.intLevel() <= Level.WARN.intLevel() )
      {
        Util.LOGGER.warn( msg );
        return;
      }
      if( level.intLevel() <= Level.INFO.intLevel() )
      {
        Util.LOGGER.info( msg );
        return;
      }
      Util.LOGGER.debug( msg );
    }

    @Override
    public Level getLevel()
    {
      // Reports the same threshold that the isEnabled checks use.
      return getPDFClevel();
    }

  }

  @Override
  public LoggerContext getContext( String fqcn, ClassLoader loader, Object externalContext, boolean currentContext )
  {
    // The class loader, external context and flags are ignored, since every context behaves the
    // same.
    return new BridgeLoggerContext();
  }

  @Override
  public LoggerContext getContext( String fqcn, ClassLoader loader, Object externalContext, boolean currentContext,
                                   URI configLocation, String name )
  {
    return new BridgeLoggerContext();
  }

  /**
   * Contexts are neither tracked nor stateful, so there is nothing to release.
   */
  @Override
  public void removeContext( LoggerContext context )
  {
  }

}
