/*
 * Runs as a background process that watches its working directory for a request file, reads the
 * file's action, and sends a matching XML request to a server over the inherited send methods.
 * main loads Transporter.cfg, applies the display mode and any command-line host override, opens
 * the window, starts a listener thread on the local port, then runs watch until an abort file
 * appears or a QUIT action is read, and finally disposes the window. The inherited host,
 * serverPort, company, location, localPort and textOut, plus compress, replyList and the abort
 * file, form the state these methods share. Because watch, canPing and checkReplies write to
 * textOut, startForm has to run before them, as main arranges.
 */
package IxviRix;

import FenraNo.Request;

import PelteTo.ByteArrayList;
import PelteTo.PelteTo_2;
import PelteTo.TransporterFrame;
import PelteTo.TransporterLogger;

import AllaNo.TransporterConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

/**
 * Relies on PelteTo_2 for the fields logger, host, serverPort, company, location, localPort and
 * textOut, and for sendRequest, sendRequestBytes, getXml, zip, handleResult, handleException and
 * removeLocalFile; only their use is shown here.
 */
public class IxviRix_2 extends PelteTo_2{

      // list of pending data files that are waiting for replies
      private ArrayList<String> replyList = null;
      /**
       * Set once in the constructor from user.dir. Every file path in this class is built by
       * joining it with a backslash, so the paths are Windows-style.
       */
      private String userDir  = null;
      /**
       * Display mode, compared case-sensitively in main. It stays HIDE unless the configuration
       * sets it, and any value main does not recognise behaves like HIDE: the window is hidden and
       * host and compress are left as they are.
       */
      private String show = "HIDE";
      /**
       * Its existence is tested by watch after each idle pause; creating this file is the only
       * way, besides a QUIT request, to end the watch loop.
       */
      private File abort = null;
      /**
       * When true, data payloads are sent zipped and replies are requested compressed; it also
       * decides which local file checkReplies renames into place.
       */
      private boolean compress = false;

      // --------------------------------------------------------------------------
      //             Constructor
      // --------------------------------------------------------------------------

      public IxviRix_2(){
          // The logger is built first so it carries the same version string the window title later
          // shows.
          logger = new TransporterLogger( getVersion() );
          userDir = System.getProperty("user.dir");
          replyList = new ArrayList<>();
          // Built from the field userDir, which must already be set on the line above.
          this.abort = new File( userDir + "\\abortTransporter.cmd");
          // Removes a leftover abort file from an earlier run; otherwise the new watch loop would
          // stop after its first idle pause. The boolean result is ignored, so a missing file is
          // simply a no-op.
          abort.delete();
      }

      // --------------------------------------------------------------------------
      //             main
      // --------------------------------------------------------------------------

      public static void main( String[] args ){

        // Constructing the instance clears any stale abort file before configuration is read.
        IxviRix_2 transporter = new IxviRix_2();
        // default gui to invisible
        boolean makeVisible = false;
        // Reset before the configuration is read, so compress ends up true only when the file's
        // compress flag is true and the show mode is not one of the NO_COMPRESS modes.
        transporter.compress = false;
        // Must run before the mode checks below, since it can replace show, localPort, company,
        // location and compress.
        transporter.getConfiguration();
        // Each mode is tested on its own rather than in an else chain; for example
        // DEBUG_NO_COMPRESS matches only its own test, making the window visible and forcing
        // compress off. SHOW and DEBUG have the same effect here.
        if( transporter.show.equals("SHOW") ){
          makeVisible = true;
        }
        if( transporter.show.equals("SHOW_NO_COMPRESS") ){
          makeVisible = true;
          transporter.compress = false;
        }
        if( transporter.show.equals("HIDE_NO_COMPRESS") ){
          transporter.compress = false;
        }
        if( transporter.show.equals("DEBUG") ){
          makeVisible = true;
        }
        if( transporter.show.equals("DEBUG_NO_COMPRESS") ){
          makeVisible = true;
          transporter.compress = false;
        }
        // LOCAL mode points the client at localhost on port 8083, replacing whatever host and
        // serverPort the parent set.
        if( transporter.show.equals("LOCAL") ){
          makeVisible = true;
          transporter.host = "localhost";
          transporter.serverPort = 8083;
        }

        // Command-line arguments are checked after the show mode, so they win on host and port.
        // Matching ignores case, so TEST or Local also match. With mode LOCAL and argument test,
        // the host becomes the test server while the window stays visible.
        if( args.length > 0 && args[0].compareToIgnoreCase("test") == 0 ){
          transporter.host = "www.test-server.example";
          transporter.serverPort = 8083;
        }
        // After these overrides main calls startForm, listen, watch and close in that order; watch
        // blocks until an abort file or a QUIT request ends it.
        if( args.length > 0 && args[0].compareToIgnoreCase("local") == 0 ){
          makeVisible = true;
          transporter.host = "localhost";
          transporter.serverPort = 8083;
        }

        // create the display
        transporter.startForm( makeVisible );

        // start the listener thread
        transporter.listen();

        // watch the file system for Adapter requests
        transporter.watch();

        // close the gui and go away
        transporter.close();

      }

      // --------------------------------------------------------------------------
      //    getConfiguration  - get the defaults for this installation from the
      //                        configuration file.
      // --------------------------------------------------------------------------
      public void getConfiguration(){

            // A local that shadows the field of the same name; both hold the same user.dir value.
            String userDir  = System.getProperty("user.dir");
            File configurationFile = new File( userDir + "\\Transporter.cfg");
            // When the configuration file is absent or can't be read, location, company, show and
            // localPort keep whatever values they already had.
            if( configurationFile.exists() ){
                // Try-with-resources closes the stream whether or not parsing succeeds.
                try( FileInputStream configurationStream = new FileInputStream( configurationFile ) ){
                    // The context is built from the package name AllaNo, so that package must hold
                    // the JAXB-bound configuration classes.
                    JAXBContext jc = JAXBContext.newInstance( "AllaNo" );
                    Unmarshaller u = jc.createUnmarshaller();
                    // parse without DTDs or external entities
                    XMLInputFactory xif = XMLInputFactory.newFactory();
                    xif.setProperty( XMLInputFactory.SUPPORT_DTD, false );
                    xif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
                    // The root element must map to TransporterConfiguration; any other root throws
                    // a ClassCastException, which the catch below handles like any parse failure.
                    TransporterConfiguration configuration = (TransporterConfiguration) u
                                    .unmarshal( xif.createXMLStreamReader( configurationStream ) );
                    // The five assignments run only after a successful unmarshal, so a parse
                    // failure leaves every field, compress included, as it was.
                    this.location = configuration.getLocationCode();
                    this.company = configuration.getCompanyCode();
                    this.show = configuration.getShow();
                    this.localPort = configuration.getPort();
                    this.compress = configuration.isCompress();
                }
                catch( Exception e ){
                    // Failures are only printed to standard error, so a broken configuration file
                    // lets the program start quietly with its defaults.
                    e.printStackTrace();
                }

            }


      }


      // --------------------------------------------------------------------------
      //    logout  - end the session - send a terminate request so that the server
      //              will discontinue sending requests to this port number.
      // --------------------------------------------------------------------------

      public void logout()
      {
          System.out.println("logging out . . . ");
          // Builds a LOGOUT request carrying company, location and the local listening port;
          // unlike canPing's message, it ends with a CR LF pair.
          String requestXML = "<TransporterRequest>\n";
          requestXML += "     <Company>" + company + "</Company>\n";
          requestXML += "     <Location>" + location + "</Location>\n";
          requestXML += "     <Action>LOGOUT</Action>\n";
          requestXML += "     <Port>" + localPort + "</Port>\n";
          requestXML += "</TransporterRequest>\r\n";

          try{
                // Opens its own connection to host and serverPort instead of using the inherited
                // send methods.
                Socket socket = new Socket( host, serverPort );
                InputStream inStream = socket.getInputStream();
      	        PrintStream out =  new PrintStream( socket.getOutputStream() );
                // The figure reported comes from length(), which counts characters; the
                // PrintStream encodes them with the platform default charset.
                this.handleResult(" sending " + requestXML.length() + " bytes ");
                int len = requestXML.length();
                // Writes one character at a time and flushes whenever i is a multiple of 100000. A
                // 250000-character message flushes at 0, 100000 and 200000, and the flush after
                // the loop sends the rest.
                for( int i=0; i < len; i++){
                    out.print( requestXML.charAt(i));
                    if( i% 100000 == 0)out.flush();
                }
                out.flush();
                this.handleResult( requestXML.length() + " bytes sent.");
                byte[] b = new byte[512];
                // Reads and discards whatever the server returns until read gives -1 or 0, so this
                // blocks until the server closes its side.
                while( inStream.read( b ) > 0 ){
                }
                inStream.close();
                socket.close();
          }
          catch( Exception e)
          {
            // Any connection or I/O failure is reported here, and the logout-sent line is still
            // printed afterwards.
            this.handleException(e);
          }
          System.out.println("logout sent . . . ");
      }


      // --------------------------------------------------------------------------
      //   listen  - start the listener
      // --------------------------------------------------------------------------

      public void listen(){
          // Starts the listener on localPort, so the configuration must be loaded before this
          // call. The new thread is non-daemon because it inherits that status from the main
          // thread, so the process keeps running after main returns for as long as the listener's
          // run method does.
          try{
              // create the listener instance
              IxviRixListener posListener = new IxviRixListener( this, localPort );
              // create the listener thread
              Thread listenerThread = new Thread( posListener );
              // start the listener thread
              listenerThread.start();
          }
          catch(Exception e){
            // Any exception from creating or starting the listener is only reported; main still
            // goes on to watch.
            this.handleException(e);
          }
      }

      // --------------------------------------------------------------------------
      //    close  - dispose of the display and go away
      // --------------------------------------------------------------------------

      public void close(){
          // Only disposes the frame; it neither stops the listener thread nor sends a logout.
          textOut.dispose();
      }

      // --------------------------------------------------------------------------
      //    startForm  -  create an instance of the DisplayFrame
      // --------------------------------------------------------------------------

      void startForm( boolean showVisible ){
        // The frame is always created, and briefly shown, even in hidden mode, so textOut is never
        // null for the status output that watch and checkReplies write.
        textOut = new TransporterFrame("Transporter POS  version " + getVersion(), this );
        textOut.setVisible( true );
        String mode = null;
        // Reads compress as it stands at this point, so the configuration and mode overrides in
        // main must already be applied for the line to be accurate.
        if( compress ){
          mode = "Compression on \n";
        }
        else{
          mode = "No Compression \n";
        }
        textOut.addToText(mode);
        textOut.removeCheckNow();

        // A hidden-mode frame is made invisible again right after setup.
        if( !showVisible ){
          textOut.setVisible( false );
        }
      }

      // --------------------------------------------------------------------------
      //    getVersion  - define the version code for this build.  This gets
      //   displayed in the title bar of the window
      // --------------------------------------------------------------------------

      String getVersion(){
          // The same string feeds the logger and the window title.
          return "2.42";
      }

      // ------------------------------------------------------------------------
      //  postReply - after data from the reply queue has been downloaded we have
      //  to post the data to the file system so that the requestor can upload it.
      // ------------------------------------------------------------------------

      public boolean postReply( String postName, String xmlData ){
          // Stays false unless both the write and the close of the file succeed.
          boolean result = false;
          try{
              // postName is resolved against the working directory, and an existing file of that
              // name is overwritten. FileWriter uses the platform default charset.
              String target = userDir + "\\" + postName;
              try( FileWriter post = new FileWriter( target ) ){
                  post.write( xmlData );
              }
              result = true;
          }
          catch(Exception e){
              this.handleException(e);
          }
          return result;
      }

      // --------------------------------------------------------------------------
      //    connectToFtp  - replies to requests are placed in a reply queue
      //           in order to be processed.
      // --------------------------------------------------------------------------

      public void connectToFtp() throws IOException{

      }

      // -------------------------------------------------------------------------
      //    disconnectFtp - disconnect when done.
      // -------------------------------------------------------------------------

      void disconnectFtp(){

      }

      // --------------------------------------------------------------------------
      //    checkReplies   check those queries asked for by the requestor
      //           and post them down to the file system.
      // --------------------------------------------------------------------------

      public void checkReplies(){
          // The size is read once. Because the loop below stops after acting on a single entry,
          // the list never shrinks while it is still being walked.
          int len = replyList.size();
          if( len > 0 ){
              String directory = "";
              try{
                  // If connecting fails, the method disconnects and returns, leaving every queued
                  // name in the list for the next call.
                  this.connectToFtp();
              }
              catch(IOException e){
                  this.handleException(e);
                  this.disconnectFtp();
                  return;
              }

              for( int i=0; i < len; i++ ){
                  String tempName = "";
                  String queryFile = replyList.get(i);
                  // A queued name is acted on only when it occurs somewhere in the directory text;
                  // otherwise the loop moves on to the next entry.
                  int pos = directory.indexOf(queryFile);
                  if( pos >= 0 ){
                      String postName = "";
                      // The target names come from substrings of the queued name: Items gives
                      // ApItems, Customers gives WeldaVio. Both tests run, so a name containing
                      // both ends up with WeldaVio, and a name containing neither leaves postName
                      // and tempName empty.
                      if( queryFile.indexOf("Items") >= 0 ){
                          postName = "ApItems.xml";
                          tempName = "ApItems.tmp";
                      }
                      if( queryFile.indexOf("Customers") >= 0 ){
                          postName = "WeldaVio.xml";
                          tempName = "WeldaVio.tmp";
                      }
                      try{
                         textOut.setStatus("downloading reply . . .");
                         this.handleResult("query " + queryFile +  " temp " + tempName +"\n" );
                         // Both the temporary file and the final file are deleted first, so the
                         // rename has a free target and no older reply survives.
                         this.removeLocalFile(tempName);
                         this.removeLocalFile(postName );
                         // With compression, the queued file itself is renamed to the post name;
                         // otherwise the .tmp file is. The File paths are relative, so they
                         // resolve against user.dir, and renameTo's false result on failure is
                         // ignored.
                         if( compress ){
                             File tempFile = new File( queryFile );
                             File postFile = new File( postName );
                             tempFile.renameTo( postFile );
                         }
                         else{
                             File tempFile = new File( tempName );
                             File postFile = new File( postName );
                             tempFile.renameTo( postFile );
                         }

                         // The entry is removed only after the rename steps finish without an
                         // exception; if they fail, it stays queued for a later call.
                         replyList.remove(i);
                         textOut.setStatus("watching for new requests . . . ");
                      }
                      catch( Exception e ){
                            this.handleException(e);
                      }
                     // Ends the loop after the first entry found, whether it succeeded or failed,
                     // so each call handles at most one reply.
                     i = len;
                  }
              }
              // Runs once per call that had queued entries, after the loop.
              this.disconnectFtp();
          }
      }

      // --------------------------------------------------------------------------
      //   pause  - sleep for the given number of milliseconds
      // --------------------------------------------------------------------------

      void pause( long delay ){
          try{
              // If the sleep is interrupted, the pause ends early and the interruption goes to
              // handleException.
              Thread.sleep( delay );
          }
          catch(Exception e){
            this.handleException(e);
          }
      }

      // --------------------------------------------------------------------------
      //  canPing - send test packet to the server
      // --------------------------------------------------------------------------

      public boolean canPing(){
          // Sends a LOGIN request with company, location and the local listening port, and returns
          // whatever sendRequest reports.
          textOut.setStatus("Connecting to server . . . ");
          String requestXML = "<TransporterRequest>\n";
          requestXML += "     <Company>" + company + "</Company>\n";
          requestXML += "     <Location>" + location + "</Location>\n";
          requestXML += "     <Action>LOGIN</Action>\n";
          requestXML += "     <Port>" + localPort + "</Port>\n";
          requestXML += "</TransporterRequest>\n";
          return sendRequest( requestXML );
      }

      // --------------------------------------------------------------------------
      //    watch - main program loop    this checks for new Adapter requests and
      // sends them out on the network.
      // --------------------------------------------------------------------------

      public void watch()
      {
          // wait for the gui to show
          try{
              Thread.sleep(1000);
          }
          catch( Exception e){
            this.handleException(e);
          }

          // A failed login only adds a message to the window; watching starts anyway.
          if( !this.canPing() ){
              textOut.addToText(" connection could not be made between this location and the server");
          }

          // The request file has a fixed name in the working directory, and its presence is the
          // signal that a request is waiting.
          File requestFile = new File( userDir + "\\FenraNo.xml" );
          boolean done = false;
          // The outer loop ends only when the abort file is seen or a QUIT request is read.
          while( !done ){
              textOut.setStatus("watching for new requests . . . ");
              // While no request file exists, each pass tries one reply, sleeps 10 seconds and
              // then checks for the abort file, so an abort is noticed within about 10 seconds
              // plus the time spent in checkReplies. The abort file is checked only in this idle
              // loop.
              while( !done && !requestFile.exists()){
                checkReplies();
                pause( 10000 );
                // is there an abort file installed in the users directory?
                done = this.abort.exists();
              }
              if( !done ){
      		      // Waits up to 30 pauses of 10 seconds, about five minutes, for the file to
      		      // become writable. If it never does, the outer loop comes round again and, since
      		      // the file still exists, starts a fresh wait.
      		      int timeout = 30;
      		      while( requestFile.canWrite() == false && timeout > 0 ){
      		        pause( 10000 );
      		        timeout--;
      		      }
                  if( requestFile.canWrite() ){
                      textOut.setStatus("checking request ...");
                      Request request = null;

                      // The file is parsed with the FenraNo context, and its root must map to
                      // Request.
                      try( FileInputStream requestStream = new FileInputStream( requestFile ) ){
                          JAXBContext jc = JAXBContext.newInstance( "FenraNo" );
                          Unmarshaller u = jc.createUnmarshaller();
                          // parse without DTDs or external entities
                          XMLInputFactory xif = XMLInputFactory.newFactory();
                          xif.setProperty( XMLInputFactory.SUPPORT_DTD, false );
                          xif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false );
                          request = (Request)u.unmarshal( xif.createXMLStreamReader( requestStream ) );
                      }
                      catch(Exception e){
                            this.handleException(e);
                            // an unreadable or half-written request file is read again on the next pass
                            continue;
                      }
                      // The action picks one of the branches below by case-insensitive comparison.
                      // An action that matches none of them sends nothing and leaves the file in
                      // place, so it is read again on the next pass.
                      String action = request.getAction();
                      String site = request.getSite();
                      // The data file path is used only by the five branches that attach a data
                      // payload.
                      String path = request.getDataFilePath();
                      this.handleResult(" action " +  action + "   site " + site);

                      // The adapter's action is passed to the server under a different name:
                      // EXPORT_ITEMS is sent as IMPORT_INVENTORY. Like the next two branches, this
                      // one sends no data payload.
                      if( action.compareToIgnoreCase("EXPORT_ITEMS") == 0 ){
                          textOut.setStatus("Get Items . . . .");
                          String requestXML = "<TransporterRequest>\n";
                          requestXML += "   <Company>" + company + "</Company>\n";
                          requestXML += "   <Location>" + location + "</Location>\n";
                          requestXML += "   <Action>IMPORT_INVENTORY</Action>\n";

                          // For these request-only actions, compression just asks the server to
                          // compress its reply.
                          if( this.compress ){
                              requestXML += "<ReplyXMLCompressed>true</ReplyXMLCompressed>\n";
                          }


                          String source = userDir + "\\FenraNo.xml";
                          // The whole request file is read back as text and placed inside
                          // AdapterRequest as-is, so its markup becomes child elements of the
                          // outgoing message.
                          String requestFileXML = this.getXml( source );
                          requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                          requestXML += "</TransporterRequest>\n";
                          // The request file is deleted only when sending succeeds; after a
                          // failure it stays, and the next pass reads and sends it again.
                          boolean sent = sendRequest( requestXML );
                          if( sent ){
                              requestFile.delete();
                          }
                      }

                      // EXPORT_CUSTOMERS is sent as IMPORT_CUSTOMERS, built the same way as the
                      // items branch.
                      if( action.compareToIgnoreCase("EXPORT_CUSTOMERS") == 0 ){
                          textOut.setStatus("Get Customers . . . .");
                          String requestXML = "<TransporterRequest>\n";
                          requestXML += "   <Company>" + company + "</Company>\n";
                          requestXML += "   <Location>" + location + "</Location>\n";
                          requestXML += "   <Action>IMPORT_CUSTOMERS</Action>\n";
                          if( this.compress ){
                              requestXML += "<ReplyXMLCompressed>true</ReplyXMLCompressed>\n";
                          }
                          String source = userDir + "\\FenraNo.xml";
                          String requestFileXML = this.getXml( source );
                          requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                          requestXML += "</TransporterRequest>\n";
                          boolean sent = sendRequest( requestXML );
                          if( sent ){
                              requestFile.delete();
                          }
                      }

                      // EXPORT_EMPLOYEES is sent as IMPORT_EMPLOYEES, built the same way as the
                      // items branch.
                      if( action.compareToIgnoreCase("EXPORT_EMPLOYEES") == 0 ){
                          textOut.setStatus("Get Employees . . . .");
                          String requestXML = "<TransporterRequest>\n";
                          requestXML += "   <Company>" + company + "</Company>\n";
                          requestXML += "   <Location>" + location + "</Location>\n";
                          requestXML += "   <Action>IMPORT_EMPLOYEES</Action>\n";
                          if( this.compress ){
                              requestXML += "<ReplyXMLCompressed>true</ReplyXMLCompressed>\n";
                          }
                          String source = userDir + "\\FenraNo.xml";
                          String requestFileXML = this.getXml( source );
                          requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                          requestXML += "</TransporterRequest>\n";
                          boolean sent = sendRequest( requestXML );
                          if( sent ){
                              requestFile.delete();
                          }
                      }

                      // IMPORT_EMPLOYEE_TIMES is sent as EXPORT_TIMES along with a data file. The
                      // message is built as bytes because the zipped payload is binary and cannot
                      // go through a String.
                      if( action.compareToIgnoreCase( "IMPORT_EMPLOYEE_TIMES" ) == 0 ){
                          textOut.setStatus("Import Times ....");
                          ByteArrayList requestXMLBytes = new ByteArrayList();
                          String requestXML = "<TransporterRequest>\n";
                          requestXML += "   <Company>" + company + "</Company>\n";
                          requestXML += "   <Location>" + location + "</Location>\n";
                          requestXML += "   <Action>EXPORT_TIMES</Action>\n";
                          String source = userDir + "\\FenraNo.xml";
                          String requestFileXML = this.getXml( source );
                          requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                          requestXMLBytes.appendString( requestXML );

                          // Drops the first character of the data file path, so a value like
                          // \Times.xml becomes userDir\Times.xml.
                          String dataPath = userDir + "\\" + path.substring(1);
                          String data = this.getXml( dataPath );

                          // With compression, the data text is encoded with the platform default
                          // charset, zipped, and appended raw between the CompressedData tags;
                          // otherwise the text goes inside a Data element unchanged.
                          if( this.compress ){
                              requestXMLBytes.appendString("   <CompressedData>" );
                              requestXMLBytes.appendBytes( this.zip(data.getBytes()) );
                              requestXMLBytes.appendString("   </CompressedData>\n" );
                          }
                          else{
                              requestXMLBytes.appendString( "   <Data>" + data + "</Data>\n");
                          }
                          // An empty Bytes element is appended as a placeholder, to be filled with
                          // the message size once the whole message is assembled.
                          requestXMLBytes.appendString( "    <Bytes></Bytes>\n" );
                          requestXMLBytes.appendString( "</TransporterRequest>\n" );

                          // find out the size of the request file - this has to be the
                          // exact byte count!

                          // find out how big the resulting message will be
                          int size =  requestXMLBytes.size();
                          // The size is taken while the placeholder is still empty, so it counts
                          // every byte except the digits put into it. For example, a measured 1234
                          // becomes <Bytes>1234</Bytes>.
                          String sizeText = "" + size;
                          String sizeXML = "<Bytes>" + sizeText + "</Bytes>";
                          requestXMLBytes.replace( "<Bytes></Bytes>", sizeXML );
                          // As in the other branches, the request file is deleted only after a
                          // successful send.
                          boolean sent = sendRequestBytes( requestXMLBytes );
                          if( sent ){
                              requestFile.delete();
                          }
                      }

  		                // IMPORT_INVENTORY_ADJUSTMENTS is sent as EXPORT_ADJUSTMENTS, with the
  		                // same payload, placeholder and size steps as the times branch.
  		                if( action.compareToIgnoreCase( "IMPORT_INVENTORY_ADJUSTMENTS" ) == 0 ){
                            textOut.setStatus("Import Item Adjustments ....");
                            ByteArrayList requestXMLBytes = new ByteArrayList();
                            String requestXML = "<TransporterRequest>\n";
                            requestXML += "   <Company>" + company + "</Company>\n";
                            requestXML += "   <Location>" + location + "</Location>\n";
                            requestXML += "   <Action>EXPORT_ADJUSTMENTS</Action>\n";
                            String source = userDir + "\\FenraNo.xml";
                            String requestFileXML = this.getXml( source );
                            requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                            requestXMLBytes.appendString( requestXML );

                            String dataPath = userDir + "\\" + path.substring(1);
                            String data = this.getXml( dataPath );
                            if( this.compress ){
                               requestXMLBytes.appendString("   <CompressedData>" );
                               requestXMLBytes.appendBytes( this.zip(data.getBytes()) );
                               requestXMLBytes.appendString("   </CompressedData>\n" );
                            }
                            else{
                               requestXMLBytes.appendString( "   <Data>" + data + "</Data>\n");
                            }
                            requestXMLBytes.appendString( "    <Bytes></Bytes>\n" );

                            requestXMLBytes.appendString( "</TransporterRequest>\n" );

                            int size =  requestXMLBytes.size();
                            String sizeText = "" + size;
                            String sizeXML = "<Bytes>" + sizeText + "</Bytes>";
                            requestXMLBytes.replace( "<Bytes></Bytes>", sizeXML );
                            boolean sent = this.sendRequestBytes(requestXMLBytes);
                            if( sent ){
                                requestFile.delete();
                            }
                      }

                      // IMPORT_INVENTORY_RECEIPTS is sent as EXPORT_ITEM_RECEIPTS, with the same
                      // payload, placeholder and size steps as the times branch.
                      if( action.compareToIgnoreCase( "IMPORT_INVENTORY_RECEIPTS" ) == 0 ){
                          textOut.setStatus("Import Item Receipts ....");
                          ByteArrayList requestXMLBytes = new ByteArrayList();
                          String requestXML = "<TransporterRequest>\n";
                          requestXML += "   <Company>" + company + "</Company>\n";
                          requestXML += "   <Location>" + location + "</Location>\n";
                          requestXML += "   <Action>EXPORT_ITEM_RECEIPTS</Action>\n";
                          String source = userDir + "\\FenraNo.xml";
                          String requestFileXML = this.getXml( source );
                          requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                          requestXMLBytes.appendString( requestXML );

                          String dataPath = userDir + "\\" + path.substring(1);
                          String data = this.getXml( dataPath );
                          if( this.compress ){
                             requestXMLBytes.appendString("   <CompressedData>" );
                             requestXMLBytes.appendBytes( this.zip(data.getBytes()) );
                             requestXMLBytes.appendString("   </CompressedData>\n" );
                          }
                          else{
                             requestXMLBytes.appendString( "   <Data>" + data + "</Data>\n");
                          }
                          requestXMLBytes.appendString( "    <Bytes></Bytes>\n" );
                          requestXMLBytes.appendString( "</TransporterRequest>\n" );

                          int size =  requestXMLBytes.size();
                          String sizeText = "" + size;
                          String sizeXML = "<Bytes>" + sizeText + "</Bytes>";
                          requestXMLBytes.replace( "<Bytes></Bytes>", sizeXML );
                          boolean sent = this.sendRequestBytes(requestXMLBytes);
                          if( sent ){
                            requestFile.delete();
                          }
                      }

                      // IMPORT_SALES is sent as EXPORT_SALES, with the same payload, placeholder
                      // and size steps as the times branch.
                      if( action.compareToIgnoreCase("IMPORT_SALES") == 0 ){
                        textOut.setStatus("Import Sales ....");
                        ByteArrayList requestXMLBytes = new ByteArrayList();
                        String requestXML = "<TransporterRequest>\n";
                        requestXML += "   <Company>" + company + "</Company>\n";
                        requestXML += "   <Location>" + location + "</Location>\n";
                        requestXML += "   <Action>EXPORT_SALES</Action>\n";
                        String source = userDir + "\\FenraNo.xml";
                        String requestFileXML = this.getXml( source );
                        requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                        requestXMLBytes.appendString( requestXML );

                        String dataPath = userDir + "\\" + path.substring(1);
                        String data = this.getXml( dataPath );

                        if( this.compress ){
                            requestXMLBytes.appendString("   <CompressedData>" );
                            requestXMLBytes.appendBytes( this.zip(data.getBytes()) );
                            requestXMLBytes.appendString("   </CompressedData>\n" );
                        }
                        else{
                            requestXMLBytes.appendString( "   <Data>" + data + "</Data>\n");
                        }

                        requestXMLBytes.appendString( "    <Bytes></Bytes>\n" );
                        requestXMLBytes.appendString( "</TransporterRequest>\n" );

                        int size =  requestXMLBytes.size();
                        String sizeText = "" + size;
                        String sizeXML = "<Bytes>" + sizeText + "</Bytes>";
                        requestXMLBytes.replace( "<Bytes></Bytes>", sizeXML );
                        boolean sent = this.sendRequestBytes(requestXMLBytes);
                        if( sent ){
                            requestFile.delete();
                        }
                      }

                      // IMPORT_ITEMS is sent as EXPORT_ITEMS, with the same payload, placeholder
                      // and size steps as the times branch.
                      if( action.compareToIgnoreCase("IMPORT_ITEMS") == 0 ){
                          textOut.setStatus("Import Items ....");
                          ByteArrayList requestXMLBytes = new ByteArrayList();
                          String requestXML = "<TransporterRequest>\n";
                          requestXML += "   <Company>" + company + "</Company>\n";
                          requestXML += "   <Location>" + location + "</Location>\n";
                          requestXML += "   <Action>EXPORT_ITEMS</Action>\n";
                          String source = userDir + "\\FenraNo.xml";
                          String requestFileXML = this.getXml( source );
                          requestXML += "   <AdapterRequest>" + requestFileXML + "</AdapterRequest>\n";
                          requestXMLBytes.appendString( requestXML );

                          String dataPath = userDir + "\\" + path.substring(1);
                          String data = this.getXml( dataPath );

                          if( this.compress ){
                             requestXMLBytes.appendString("   <CompressedData>" );
                             requestXMLBytes.appendBytes( this.zip(data.getBytes()) );
                             requestXMLBytes.appendString("   </CompressedData>\n" );
                          }
                          else{
                             requestXMLBytes.appendString( "   <Data>" + data + "</Data>\n");
                          }

                          requestXMLBytes.appendString( "    <Bytes></Bytes>\n" );
                          requestXMLBytes.appendString( "</TransporterRequest>\n" );

                          int size =  requestXMLBytes.size();
                          String sizeText = "" + size;
                          String sizeXML = "<Bytes>" + sizeText + "</Bytes>";
                          requestXMLBytes.replace( "<Bytes></Bytes>", sizeXML );
                          boolean sent = this.sendRequestBytes(requestXMLBytes);
                          if( sent ){
                          requestFile.delete();
                          }
                      }

                      // QUIT ends the loop without sending anything and leaves the request file in
                      // place.
                      if( action.compareToIgnoreCase("QUIT") == 0 ){
                          done = true;
                      }
                  }   // can open file?
              }       // if not done
          }           // not finished
      }

      // --------------------------------------------------------------------------
      //    getResponse - handle any reply directly from the server when we send a
      //       request
      // --------------------------------------------------------------------------

      String getResponse( BufferedReader input ){
          // Collects lines only while the reader reports ready, joining them with no separators.
          // It returns just what is already buffered and stops at end of stream, when nothing is
          // ready, or on an exception, so a reply still in transit comes back partial or empty.
          String result = "";
          String line = "";
          boolean done =  false;
          while( !done ){
              try{
                  if( input.ready() ){
                      line = input.readLine();
                      if( line == null ){
                          done = true;
                      }
                      else{
                        result += line;
                      }
                  }
                  else{
                    done = true;
                  }
              }
              catch(Exception e){
                this.handleException(e);
                done = true;
              }
          }
          return result;
      }
}
