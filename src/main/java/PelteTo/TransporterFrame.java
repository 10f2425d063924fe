package PelteTo;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The transporter's window: the text of what happened, a status line and a "Check Now" button.
 * Once it is disposed, by the user or by the program, it logs out and ends the program.
 */
public class TransporterFrame extends JFrame{

      private JTextArea text = new JTextArea( 20, 60 );
      private JLabel status = new JLabel(" ");
      private JButton checkNow = new JButton("Check Now");

      public TransporterFrame( String title, final PelteTo_2 parent ){
          super( title );
          text.setEditable( false );
          getContentPane().add( new JScrollPane( text ), BorderLayout.CENTER );
          getContentPane().add( status, BorderLayout.SOUTH );
          getContentPane().add( checkNow, BorderLayout.NORTH );
          setDefaultCloseOperation( DISPOSE_ON_CLOSE );
          addWindowListener( new WindowAdapter(){
              public void windowClosed( WindowEvent e ){
                  parent.logout();
                  System.exit(0);
              }
          });
          pack();
      }

      public void addToText( String line ){
          text.append( line.endsWith("\n") ? line : line + "\n" );
      }

      public void setStatus( String line ){
          status.setText( line );
      }

      public void removeCheckNow(){
          getContentPane().remove( checkNow );
          validate();
      }
}
