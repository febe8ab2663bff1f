package edu.ucsd.library.util;

import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A suite of functions for scaling JPEG images.
 */
public class JPEGUtils
{
	
	/**
	 * Prevent new instances of this class.
	 */
	private JPEGUtils()
	{
	}

	/**
	 * Load a image from source file.
	 * 
	 * @param fileName
	 *            The source file of the image.
	 * @return BufferedImage The image object.
	 */
	public static BufferedImage loadBufferedImage( String fileName )
	{
		// Every loader returns null on any failure. ImageIO.read also returns null when no
		// registered reader accepts the data.
		BufferedImage bi = null;
		try
		{
			FileInputStream fis = new FileInputStream( fileName );
			try
			{
				bi = ImageIO.read( fis );
			}
			finally
			{
				fis.close();
			}
		}
		catch ( Exception e )
		{
		}
		return bi;
	}

	/**
	 * Load a image from an InputStream.
	 * 
	 * @param is
	 *            The InputStream.
	 * @return BufferedImage The image object.
	 */
	public static BufferedImage loadBufferedImage( InputStream is )
	{
		BufferedImage bi = null;
		try
		{
			// ImageIO.read does not close the caller's stream.
			bi = ImageIO.read( is );
		}
		catch ( Exception e )
		{
		}
		return bi;
	}

	/**
	 * Load a image from a URL.
	 * 
	 * @param url
	 *            The source URL of the image.
	 * @return BufferedImage The image object.
	 */
	public static BufferedImage loadBufferedImage( URL url )
	{
		BufferedImage bi = null;
		try
		{
			bi = ImageIO.read( url );
		}
		catch ( Exception e )
		{
		}
		return bi;
	}

	/**
	 * Load a image from a file.
	 * 
	 * @param f
	 *            The source file.
	 * @return BufferedImage The image object.
	 */
	public static BufferedImage loadBufferedImage( File f )
	{
		BufferedImage bi = null;
		try
		{
			bi = ImageIO.read( f );
		}
		catch ( Exception e )
		{
		}
		return bi;
	}

	/**
	 * Scale the image to target sizes.
	 * 
	 * @param nMaxWidth
	 *            The target width.
	 * @param nMaxHeight
	 *            The target height.
	 * @param srcImg
	 *            The source image.
	 * @return BufferedImage The scaled image.
	 */
	public static BufferedImage scaleToSize( int nMaxWidth, int nMaxHeight, BufferedImage srcImg )
	{
		int nHeight = srcImg.getHeight();
		int nWidth = srcImg.getWidth();

		// The smaller ratio keeps the aspect ratio within both bounds. For example, 800x600 into
		// 400x400 gives min(0.5, 0.667) = 0.5, which yields 400x300. A ratio above 1 enlarges the
		// image.
		double scaleX = (double)nMaxWidth/nWidth;
		double scaleY = (double)nMaxHeight/nHeight;
		double fScale = Math.min( scaleX, scaleY );

		return scale( fScale, srcImg );
	}

	/**
	 * Scale the image.
	 * 
	 * @param scale
	 *            The scale ratio.
	 * @param srcImg
	 *            The source image.
	 * @return BufferedImage The scaled image.
	 */
	public static BufferedImage scale( double scale, BufferedImage srcImg )
	{
		// A ratio of exactly 1 returns the same instance, not a copy, so changes to the result
		// also change the source.
		if ( scale == 1 )
			return srcImg;
		// Null hints make AffineTransformOp use nearest-neighbour interpolation.
		AffineTransformOp op =
			new AffineTransformOp( AffineTransform.getScaleInstance( scale, scale ), null );

		return op.filter( srcImg, null );
	}

	/**
	 * Convert the image to grayscale.
	 * 
	 * @param srcImg
	 *            The source image.
	 * @return BufferedImage The grayscale image.
	 */
	public static BufferedImage convertToGrayscale( BufferedImage srcImg )
	{
		// The op creates the destination image because none is passed.
		BufferedImageOp op = new ColorConvertOp( ColorSpace.getInstance( ColorSpace.CS_GRAY ), null );
		return op.filter( srcImg, null );
	}
}
