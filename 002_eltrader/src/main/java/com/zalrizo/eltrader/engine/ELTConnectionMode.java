package com.zalrizo.eltrader.engine;

import com.zalrizo.util.enums.NamedEnum;

/**
 * Describes modes in which engine's connection can work.
 */
public final class ELTConnectionMode extends NamedEnum
{
  /**
   * Maintains an initial undefined value for the connection mode
   * until it is actually defined at runtime via some other, explicitly known
   * value. UNKNOWN is NOT a valid value to be present in the configuration.
   */
  public static final ELTConnectionMode UNKNOWN = new ELTConnectionMode( "UNKNOWN" );

  /**
   * Connection initiator will connect to server side as client.
   */
  public static final ELTConnectionMode CLIENT = new ELTConnectionMode( "client" );

  /**
   * Connection initiator will be accepted by server.
   */
  public static final ELTConnectionMode SERVER = new ELTConnectionMode( "server" );

  /**
   * Connection is working in "loop-back" mode. In this mode, connection does not use
   * any transport, but passes outgoing messages back to engine that will process them
   * as incoming messages. Current implementation does not differentiate between client
   * and server sides
   */
  public static final ELTConnectionMode LOOPBACK = new ELTConnectionMode( "loopback" );

  /**
   * Private so the four constants are the only instances.
   */
  private ELTConnectionMode( String aName )
  {
    super( aName );
  }

  /**
   * Returns connection mode based on connection mode name.
   * @param connectionModeName Name of the connection.
   * @return connection mode or {@link #UNKNOWN}.
   */
  public static ELTConnectionMode getConnectionModeByName( String connectionModeName )
  {
    // A null name throws NullPointerException here; it is not mapped to UNKNOWN.
    ELTConnectionMode mode = UNKNOWN;

    // Names match case-sensitively, so "Client" yields UNKNOWN.
    if ( connectionModeName.equals( CLIENT.getName() ) ) mode = CLIENT;
    else if ( connectionModeName.equals( SERVER.getName() ) ) mode = SERVER;
    else if ( connectionModeName.equals( LOOPBACK.getName() ) ) mode = LOOPBACK;

    return mode;
  }

}
