package PelteTo;

import java.util.logging.Logger;

/**
 * The transporter's log: a java.util.logging logger whose name carries the version.
 */
public class TransporterLogger extends Logger{

      public TransporterLogger( String version ){
          super( "Transporter " + version, null );
          setParent( Logger.getLogger("") );
      }
}
