package PelteTo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base of the transporter client: the connection settings, the display, the log, and the
 * file, compression and socket helpers that the client and its request handlers share.
 */
public abstract class PelteTo_2{

      public String host = "localhost";
      public int serverPort = 8083;
      public int localPort = 8084;
      public String company = "";
      public String location = "";
      public TransporterLogger logger = null;
      public TransporterFrame textOut = null;

      // --------------------------------------------------------------------------
      //    logout  - tell the server to stop sending to this port; the frame
      //              calls it when it is disposed.
      // --------------------------------------------------------------------------

      public abstract void logout();

      // --------------------------------------------------------------------------
      //    handleResult / handleException - report to the window and the log
      // --------------------------------------------------------------------------

      public void handleResult( String result ){
          textOut.addToText( result );
          logger.info( result );
      }

      public void handleException( Exception e ){
          handleResult( e.toString() );
      }

      // --------------------------------------------------------------------------
      //    getXml / writeXml / removeLocalFile - local file helpers
      // --------------------------------------------------------------------------

      public String getXml( String path ){
          try{
              return new String( Files.readAllBytes( Paths.get( path ) ) );
          }
          catch( Exception e ){
              this.handleException(e);
              return "";
          }
      }

      public void writeXml( String path, String xml ) throws IOException{
          Files.write( Paths.get( path ), xml.getBytes() );
      }

      public void removeLocalFile( String name ){
          new File( name ).delete();
      }

      // --------------------------------------------------------------------------
      //    zip / unzip - GZIP the message data; unzip stops at the end of the
      //                  compressed stream and ignores any bytes after it.
      // --------------------------------------------------------------------------

      public byte[] zip( byte[] data ){
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try( GZIPOutputStream zipOut = new GZIPOutputStream( out ) ){
              zipOut.write( data );
          }
          catch( IOException e ){
              this.handleException(e);
          }
          return out.toByteArray();
      }

      public byte[] unzip( byte[] data ){
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try( GZIPInputStream zipIn = new GZIPInputStream( new ByteArrayInputStream( data ) ) ){
              zipIn.transferTo( out );
          }
          catch( IOException e ){
              this.handleException(e);
          }
          return out.toByteArray();
      }

      // --------------------------------------------------------------------------
      //    sendRequest - send a message to the server, and report its answer,
      //                  read until the server closes the connection.
      // --------------------------------------------------------------------------

      public boolean sendRequest( String requestXML ){
          return send( requestXML.getBytes() );
      }

      public boolean sendRequestBytes( ByteArrayList requestXMLBytes ){
          return send( requestXMLBytes.toByteArray() );
      }

      private boolean send( byte[] message ){
          try( Socket socket = new Socket( host, serverPort ) ){
              OutputStream out = socket.getOutputStream();
              out.write( message );
              out.flush();
              InputStream in = socket.getInputStream();
              this.handleResult( new String( in.readAllBytes() ).trim() );
              return true;
          }
          catch( Exception e ){
              this.handleException(e);
              return false;
          }
      }
}
