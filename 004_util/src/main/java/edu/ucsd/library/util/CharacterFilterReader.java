package edu.ucsd.library.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that drops the characters XML 1.0 does not allow: control characters other than
 * tab, line feed and carriage return, unpaired surrogates aside.
 */
public class CharacterFilterReader extends FilterReader
{
   public CharacterFilterReader(Reader in)
   {
      super(in);
   }

   public int read() throws IOException
   {
      int c;
      do
      {
         c = in.read();
      }
      while (c != -1 && !isAllowed((char)c));
      return c;
   }

   public int read(char[] buf, int off, int len) throws IOException
   {
      int n;
      do
      {
         n = in.read(buf, off, len);
         if (n == -1)
            return -1;
         int kept = off;
         for (int i = off; i < off + n; i++)
         {
            if (isAllowed(buf[i]))
               buf[kept++] = buf[i];
         }
         n = kept - off;
      }
      while (n == 0 && len > 0);
      return n;
   }

   public static boolean isAllowed(char c)
   {
      return c == '\t' || c == '\n' || c == '\r'
         || (c >= 0x20 && c <= 0xFFFD);
   }
}
