package com.inet.docx.log4j;

import org.apache.logging.log4j.spi.Provider;

/**
 * Direct the log4j output to the own {@link Util#LOGGER}.
 */
public class InetLog4JContextProvider extends Provider
{
  public InetLog4JContextProvider()
  {
    // Registers the bridge factory with log4j at priority 1 for API version "1".
    super( 1, "1", InetLog4JLoggerContextFactory.class );
  }

}
