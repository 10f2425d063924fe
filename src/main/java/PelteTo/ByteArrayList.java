/*
 * Holds message bytes as boxed Byte values so that text mixed with binary data, such as gzip
 * output, can be searched, cut and rebuilt in place. Strings enter and leave through the platform
 * default charset; getElement and replace both locate their text with find.
 */
package PelteTo;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable list of bytes, for messages that carry raw (zipped) data beside their text.
 */
public class ByteArrayList extends ArrayList<Byte>{

      public ByteArrayList(){
          super();
      }

      public ByteArrayList( List<Byte> bytes ){
          super( bytes );
      }

      public void appendBytes( byte[] bytes ){
          appendBytes( bytes, bytes.length );
      }

      /**
       * Only the first count bytes are added; a count beyond the array throws once the index runs
       * out, and the bytes before it stay added.
       */
      public void appendBytes( byte[] bytes, int count ){
          for( int i=0; i < count; i++ ){
              add( bytes[i] );
          }
      }

      public void appendString( String text ){
          appendBytes( text.getBytes() );
      }

      // --------------------------------------------------------------------------
      //    find - index of the first occurrence of the text, -1 if none
      // --------------------------------------------------------------------------

      public int find( String text ){
          return find( text, 0 );
      }

      private int find( String text, int from ){
          byte[] pattern = text.getBytes();
          // A pattern longer than the list makes last negative, so the loop never runs and -1 is
          // returned.
          int last = size() - pattern.length;
          for( int i=from; i <= last; i++ ){
              int j = 0;
              while( j < pattern.length && get(i + j) == pattern[j] ){
                  j++;
              }
              if( j == pattern.length ){
                  return i;
              }
          }
          return -1;
      }

      // --------------------------------------------------------------------------
      //    getElement - the bytes between <tag> and </tag>, empty if none
      // --------------------------------------------------------------------------

      public byte[] getElement( String tag ){
          int start = find( "<" + tag + ">" );
          if( start < 0 ){
              return new byte[0];
          }
          // Skips the opening tag, its name plus the two angle brackets: for tag B found at 3, the
          // content starts at 3 + 1 + 2 = 6.
          start += tag.length() + 2;
          // Searching from start means a closing tag placed before the opening one is never
          // matched; only the first pair counts, so "<B>one</B><B>two</B>" yields one.
          int end = find( "</" + tag + ">", start );
          if( end < 0 ){
              return new byte[0];
          }
          return new ByteArrayList( subList( start, end ) ).toByteArray();
      }

      // --------------------------------------------------------------------------
      //    replace - replace the first occurrence of the text
      // --------------------------------------------------------------------------

      public void replace( String text, String replacement ){
          int start = find( text );
          if( start >= 0 ){
              // Clearing the subList view removes the range from this list and shifts the later
              // bytes left, so the replacement is inserted at the same start.
              subList( start, start + text.getBytes().length ).clear();
              ByteArrayList inserted = new ByteArrayList();
              inserted.appendString( replacement );
              addAll( start, inserted );
          }
      }

      public byte[] toByteArray(){
          byte[] bytes = new byte[size()];
          for( int i=0; i < bytes.length; i++ ){
              bytes[i] = get(i);
          }
          return bytes;
      }

      public String toString(){
          return new String( toByteArray() );
      }
}
