/*
 * Applies one XSLT stylesheet to every entry of a directory. Each result goes either to its own
 * file or, when no extension is given, to standard output. Progress and errors are reported
 * through a MessageListener.
 */
package edu.ucsd.library.util.xml;

import edu.ucsd.library.util.DefaultMessageListener;
import edu.ucsd.library.util.MessageListener;
import edu.ucsd.library.util.XsltUtil;

import java.io.File;
import java.util.HashMap;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class BatchTransform
{

	public static final String usage = "BatchTransform dir xsl [extension]";


	private BatchTransform()
	{
		// deny instantiation
	}


	public static void process(String dir, String xsl, String ext,
			MessageListener listener)
	{

		File xmlDir = new File(dir);
		// File.list returns null when dir is not a directory, so the later read of files.length
		// throws, and main's catch reports it.
		String[] files = xmlDir.list();
		StreamResult out = null;
		StreamSource xml = null;
		StreamSource stylesheet = new StreamSource(xsl);
		TransformerFactory factory = TransformerFactory.newInstance();


		// Without an extension, a single standard-output result is shared by all files.
		if (ext == null || ext.equals(""))
		{
			out = new StreamResult(System.out);
			System.err.println("Writing results to standard output"); 
		}

		listener.eventInfo(2,
				"BatchTransform: processing " + files.length + " files.");

		for (int i=0; i<files.length; i++)
		{

			try
			{

				listener.eventInfo(2, files[i]);

				xml = new StreamSource(dir + File.separator + files[i]);
				HashMap params = null;

				// The output name is the entry name plus ext, relative to the working directory
				// rather than dir. Without ext, the stylesheet instead receives a filename
				// parameter.
				if (ext != null && !ext.equals(""))
					out = new StreamResult(files[i] + "." + ext);
				else
				{
					params = new HashMap();
					params.put("filename", files[i]);
				}

				XsltUtil.xslt(factory, params, stylesheet, xml, out);

			}
			catch (Exception ex)
			{
				listener.eventAbort("Error: " + ex.getMessage());
			}

		}

	}


	public static void main(String[] args)
	{
		try
		{
			String dir = args[0];
			String xsl = args[1];
			String ext = null;

			// ext is taken only when exactly three arguments are given; with fewer than two,
			// args[1] throws and the catch below prints the usage.
			if (args.length == 3) ext = args[2];
			
			MessageListener listener = new DefaultMessageListener(1);

			if (dir == null || dir.equals("") || xsl==null || xsl.equals(""))
			{
				listener.eventAbort("usage: " + usage);
			}
			else
			// proceed...
			{
				process(dir, xsl, ext, listener);
			}
		}
		catch(Exception ex)
		{
			System.err.println(ex.getMessage());
			System.err.println("usage: " + usage);
		}
	}

}
