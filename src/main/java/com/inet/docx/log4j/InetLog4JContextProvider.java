package com.inet.docx.log4j;

import org.apache.logging.log4j.spi.Provider;

/**
 * Direct the log4j output to the own {@link Util#LOGGER}.
 */
public class InetLog4JContextProvider extends Provider
{
  public InetLog4JContextProvider()
  {
    // Registers the bridge factory with log4j at priority 1 for the log4j API version 2.6.0, the
    // one that log4j 2 accepts from a provider.
    super( 1, "2.6.0", InetLog4JLoggerContextFactory.class );
  }

}
