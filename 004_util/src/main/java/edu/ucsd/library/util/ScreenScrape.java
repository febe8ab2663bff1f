/*
 * Downloads a page's text once, at construction, and then lets callers rewrite it in place with
 * regex replacements, search it or return it.
 */
package edu.ucsd.library.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gets the content from the web page, and modifies it
 */

 public class ScreenScrape {

   private String content;

   public ScreenScrape(String url)
       throws MalformedURLException, IOException
   {
      // An InputStreamReader created without a charset decodes the bytes with the platform default
      // encoding.
      BufferedReader in = new BufferedReader(
                              new InputStreamReader(new URL(url).openStream()));
      StringBuffer inputBuffer = new StringBuffer();
      try
      {
        String nextLine = in.readLine();
        while (nextLine != null)
        {
          // readLine strips line terminators and none are added back, so lines are joined
          // directly; for example, "a\nb" becomes "ab".
          inputBuffer.append(nextLine);
          nextLine = in.readLine();
        }
      }
      finally
      {
        in.close();
      }
      content = inputBuffer.toString();
   }

   public void replaceAll(String regex, String replacement)
   {
     // Each call overwrites the stored content, so the edits build on each other in the order they
     // are called.
     content = content.replaceAll(regex, replacement);
   }

   public void replaceFirst(String regex, String replacement)
   {
     content = content.replaceFirst(regex, replacement);
   }

   public int indexOf(String s)
   {
     return content.indexOf(s);
   }

   public String toString()
   {
     return content;
   }

 }
