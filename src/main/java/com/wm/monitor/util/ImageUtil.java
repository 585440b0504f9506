package com.wm.monitor.util;

import com.wm.monitor.app.StepTransition;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.common.util.PkgUtil;
import com.wm.util.Table;
import com.wm.util.Values;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * @class       ImageUtil
 *
 * @description This class is used to generate annotated process model images,
 *      mostly via SVG format. It saves the generated files to a directory within
 *      the WmMonitor package (on the package side).
 */
public class ImageUtil
{
    /** The file name base used for process models */
    public static final String PROCESS_FILE_BASE = "process_image";

    /** home directory, the base for saving the files */
    public static final String HOME_DIRECTORY = System.getProperty( "user.dir" );

    /** output directory (all saved files are saved here) */
    public static final String OUTPUT_DIRECTORY = HOME_DIRECTORY +
        File.separator + "packages" + File.separator + "WmMonitor" + File.separator +
            "pub" + File.separator + "images" + File.separator + "processes";

    /** url pointing to the directory where the files are saved */
    public static final String URL_DIRECTORY = File.separator + "WmMonitor" +
        File.separator + "images" + File.separator + "processes";

    /** The file name base used for the inline node views */
    public static final String NODE_FILE_BASE = "node_image";

    // Basic strings pertinent to building an SVG file
    public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.0//EN' " +
        "'http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd'>";

    public static final String SVG_START = "\n<svg>\n";

    public static final String SVG_END = "\n</svg>";

    public static final String SVG_START_DETAIL = "<svg " +
        "xmlns=\"http://www.w3.org/2000/svg\" " +
        "xmlns:xlink=\"http://www.w3.org/1999/xlink\">";

    // referencing svg defs (where the flow steps are defined)
    public static final String DEFS_START = "\n<defs>\n";

    public static final String DEFS_END = "\n</defs>";

    public static final String USE_STEPS = "\n<use xlink:href=\"#steps\"/>";

    public static final String USE_TRANSITIONS = "\n<use xlink:href=\"#transitions\"/>";

    // transparent rectangle drawn over node image, providing the clickable link
    public static final String JPG_LINK_END = " width=\"50\" height=\"50\" fill=\"red\" " +
        "stroke=\"red\" stroke-width=\"0.5\" stroke-opacity=\"0\" fill-opacity=\"0\" />";

    // transparent highlighting on transitions
    public static final String TRANSITION_FILTER =
        "<defs><filter id=\"highlight\" filterUnits=\"userSpaceOnUser\" " +
        "x=\"0\" y=\"0\" width=\"100%\" height=\"100%\">\n" +
        "<feMorphology in=\"SourceGraphic\" " +
        "operator=\"dilate\" radius=\"1.5, 1.5\" />\n" +
        "</filter></defs>";

    // offsets for icons placed over images
    public static final int ICON_X_OFFSET = 9;
    public static final int ICON_Y_OFFSET = -5;


    //------------------------ The following methods are used for model views

    /**
     * Place an icon indicating execution status on the passed process model
     * image for each corresponding step and return the byte array of the
     * newly annotated image. This method is to be used with process model views.
     */
    public static byte[] getAnnotatedProcessImage( byte[] originalImage,
                                                   Map statusMap,
                                                   Map boundsMap )
    {
        // ImageIcon loads the image fully, so its width and height are known here. With unreadable
        // bytes they are -1, and the BufferedImage constructor throws.
        Image procImage = new ImageIcon( originalImage ).getImage();
        // ARGB keeps the transparency of the status icons while they are drawn.
        // nodeIconToByteArray converts the result to 3-byte BGR before encoding it as JPEG.
        BufferedImage newImage = new BufferedImage( procImage.getWidth( null ),
            procImage.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = newImage.createGraphics();

        // Draw original process image onto it
        g.drawImage( procImage, null, null );

        String key;
        int status;
        ImageIcon statusIcon;
        Rectangle location;

        // Only keys that have a status are drawn. A key that has a status but no bounds is skipped
        // without any message.
        Iterator iter = statusMap.keySet().iterator();
        while( iter.hasNext() )
        {
            key = ( String )iter.next();

            status = (( Integer )statusMap.get( key )).intValue();

            location = ( Rectangle )boundsMap.get( key );

            // Retrieve the designated status icon and draw it at the
            // appropriate place over the step if there are bounds for it
            statusIcon = getStatusImageIcon( status );
            if ( statusIcon != null && location != null )
            {
                // if key contains an underscore, then it is an inline transition.
                if ( key.indexOf( '_' ) != -1 )
                {
                    g.drawImage( statusIcon.getImage(),
                                (int) (location.getX() - ICON_X_OFFSET),
                                (int) (location.getY()), null);
                }
                else
                {
                    g.drawImage( statusIcon.getImage(),
                                (int) (location.getX() + ICON_X_OFFSET),
                                (int) (location.getY() + ICON_Y_OFFSET), null);
                }
            }

        }

        // write this annotated image to an output stream and return it
        return nodeIconToByteArray( new ImageIcon( newImage ));
    }

    /**
     * Loop through each step and generate the corresponding annotation
     * string.
     */
    public static StringBuffer getAnnotations( Map statusMap, Map boundsMap,
        Map<String, Object> generated, boolean webService )
    {
        String key;
        int status;
        Rectangle r;
        Iterator iter = statusMap.keySet().iterator();
        StringBuffer s = new StringBuffer();

        String path;
        while ( iter.hasNext() )
        {
            key = ( String )iter.next();

            // Every key in statusMap is recorded as handled, even one that gets no icon because it
            // has no path or no bounds. generateAnnotations then skips it.
            generated.put( key, null );

            // Every value in statusMap must be an Integer; a null value throws.
            status = (( Integer )statusMap.get( key )).intValue();
            r = ( Rectangle )boundsMap.get( key );

            path = getStatusImage( status, webService );

            // if image is available and bounds exist, generate the
            // annotation for this node
            if ( path != null && r != null )
            {
                s.append( "\n<image x=\"" );
                // if key contains an underscore, then it is an inline transition.
                if ( key.indexOf( '_' ) != -1 )
                    s.append( r.x - 9 );
                else
                    s.append( r.x + 9 );

                s.append( "\" y=\"" );
                // if key contains an underscore, then it is an inline transition.
                if ( key.indexOf( '_' ) != -1 )
                    s.append( r.y );
                else
                    s.append( r.y - 5 );

                // The icons here are 20 by 20. getAnnotationsForSVG uses 30 by 30 with the same
                // offsets.
                s.append( "\" height=\"20\" width=\"20\" xlink:href=\"" );
                s.append( path );
                s.append( "\"/>" );
            }

        }
        return s;
    }

    /**
     * Loop through each step and generate the corresponding annotation
     * string.  This method assumes that the annotations apply to the
     * input document represented as a series of svg elements which define
     * the steps.
     */
    public static StringBuffer getAnnotationsForSVG( Map statusMap, Map boundsMap,
        Map<String, Object> generated, boolean webService, Map stepInlineMap)
    {
        String key;
        int status;
        Rectangle r;
        Iterator iter = statusMap.keySet().iterator();
        StringBuffer s = new StringBuffer();

        String path;
        while ( iter.hasNext() )
        {
            key = ( String )iter.next();

            generated.put( key, null );

            status = (( Integer )statusMap.get( key )).intValue();
            r = null;
            int x = 0;
            int y = 0;
            // The bounds of an inline child are relative to its parent. The parent's origin is
            // added: a child at (10, 20) inside a parent at (300, 40) gives (310, 60). This throws
            // if either the parent or the child has no bounds.
            if (stepInlineMap.get(key) != null) {
                Rectangle parentLocation = (Rectangle) boundsMap.get(stepInlineMap.get(key));
                int midXLocation = (int) parentLocation.getX();
                int midYLocation = (int) parentLocation.getY();
                Rectangle currentLocation = (Rectangle) boundsMap.get(key);
                //add sub image offset with parent base image offset
                x = (int) currentLocation.getX() + midXLocation;
                y = (int) currentLocation.getY() + midYLocation;
                int width = (int) currentLocation.getWidth();
                int height = (int) currentLocation.getHeight();
                r = new Rectangle(x, y, width, height);
            }
            else {
                r = ( Rectangle )boundsMap.get( key );
            }
            path = getStatusImage( status, webService );

            // if image is available and bounds exist, generate the
            // annotation for this node
            if ( path != null && r != null )
            {
                s.append( "\n<image x=\"" );
                // if key contains an underscore, then it is an inline transition.
                if ( key.indexOf( '_' ) != -1 )
                    s.append( r.x - 9 );
                else
                    s.append( r.x + 9 );

                s.append( "\" y=\"" );
                // if key contains an underscore, then it is an inline transition.
                if ( key.indexOf( '_' ) != -1 )
                    s.append( r.y );
                else
                    s.append( r.y - 5 );

                s.append( "\" height=\"30\" width=\"30\" xlink:href=\"" );
                s.append( path );
                s.append( "\"/>" );
            }

        }
        return s;
    }

    /**
     * Reads the passed image stream into a byte array
     */
    public static byte[] getByteImage( InputStream inStream)
    {
        // A null stream gives an empty array. If a read fails, the bytes read up to that point are
        // returned after the error is logged.
        ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
        try {
            if (inStream != null) {
                byte[] imageBytes = new byte[1024];
                int byteCount = 0;
                // read returns -1 only at the end of the stream, and a count of 0 writes nothing,
                // so the loop copies exactly the bytes that were read.
                while ((byteCount = inStream.read(imageBytes, 0, 1024)) > -1) {
                    jpegData.write(imageBytes, 0, byteCount);
                }
                jpegData.close();
            }
        }
        catch (Exception e) {
            Debug.logError(0, 119,
                    Debug.stackTraceToString(e));
        }
        return jpegData.toByteArray();
    }

    /**
     * Obtain the Image Icon corresponding to the given status.
     * Only the following status images can be represented:
     * Failed, Running, Waiting, Succeeded.
     */
    public static ImageIcon getStatusImageIcon( int state )
    {
        ImageIcon image = null;
        String path = "/com/wm/monitor/icons/";

        try
        {
            URL url = null;

            // Running
            if ( state == 1 ||
                 state == 4096 ||
                 state == 2048 )
            {
                // getResource looks the icon up on the classpath next to this class. If the icon
                // is missing, url is null and an empty ImageIcon results.
                url = ImageUtil.class.getResource( path + "20.status.running.gif" );
                image = new ImageIcon( url );
            }

            // Waiting
            else if ( state == 16 ||
                 state == 8192 ||
                 state == 16384 ||
                 state == 33024 ||
                 state == 33025 )
            {
                url = ImageUtil.class.getResource( path + "20.status.waiting.gif" );
                image = new ImageIcon( url );
            }

            // Success
            else if ( state == 2 ||
                      state == 33026 )
            {
                url = ImageUtil.class.getResource( path + "20.status.succeeded.gif" );
                image = new ImageIcon( url );
            }

            // Failed
            else if ( state == 4 ||
                      state == 64 ||
                      state == 512 ||
                      state == 1024 )
            {
                url = ImageUtil.class.getResource( path + "20.status.failed.gif" );
                image = new ImageIcon( url );
            }

            // Waiting
            else if ( state == 8 )
            {
                url = ImageUtil.class.getResource( path + "20.status.waiting.gif" );
                image = new ImageIcon( url );
            }

            // Success - but greyed out
            else if ( state == 20 ||
                      state == 768 )
            {
                url = ImageUtil.class.getResource( path + "20.status.succeeded.grey.gif" );
                image = new ImageIcon( url );
            }

            // Failed - but greyed out
            else if ( state == 21 )
            {
                url = ImageUtil.class.getResource( path + "20.status.failed.grey.gif" );
                image = new ImageIcon( url );
            }
        }
        catch ( Exception e )
        {
            Debug.logError( 45, 119, e.toString());

            Debug.logDebugPlus( 4, 45,
                    119, Debug.stackTraceToString(e));
        }

        return image;
    }

    /**
     * Obtain the Image Icon path corresponding to the given status.
     * Only the following status images can be represented:
     * Failed, Running, Waiting, Succeeded.
     */
    public static String getStatusImage( int state, boolean webService )
    {
        String path = "/WmMonitor/images/";

        // Web service output uses a relative path to the portlet icons; everything else uses the
        // package's public images URL.
        if (webService)
            path = "../../../../ui/portlets/wm_bam_instance_image/icons/";

        try
        {
            // Running
            if ( state == 1  ||
                 state == 4096 ||
                 state == 2048 )
            {
                path += "20.status.running.gif";
            }

            // Waiting
            else if ( state == 16 ||
                state == 8192 ||
                state == 16384 ||
                state == 33024 ||
                state == 33025 )
            {
                path += "20.status.waiting.gif";
            }

            // Success
            else if ( state == 2 ||
                      state == 33026 )
            {
                path += "20.status.succeeded.gif";
            }

            // Failed
            else if ( state == 4 ||
                      state == 64 ||
                      state == 512 ||
                      state == 1024 )
            {
                path += "20.status.failed.gif";
            }

            // Waiting
            else if ( state == 8 )
            {
                path += "20.status.waiting.gif";
            }

            // Success - but greyed out
            else if ( state == 20 ||
                      state == 768 )
            {
                path += "20.status.succeeded.grey.gif";
            }

            // Failed - but greyed out
            else if ( state == 21 )
            {
                path += "20.status.failed.grey.gif";
            }
        }
        catch ( Exception e )
        {
            Debug.logError( 45, 119, e.toString());

            Debug.logDebugPlus( 4, 45,
                    119, Debug.stackTraceToString(e));
        }

        // An unlisted status still returns the bare directory, never null. Callers that test for
        // null therefore still write an <image> element for it.
        return path;
    }

    /**
     * Convert an image icon to a byte array stream
     */
    private static byte[] nodeIconToByteArray( ImageIcon icon )
    {
        BufferedImage image = createBufferedImage( icon );
        ByteArrayOutputStream output = new ByteArrayOutputStream();  // Output the image to a byte array
        try
        {
            // JPEG has no alpha channel, which is why createBufferedImage first draws onto an
            // opaque BGR image. If encoding fails, an empty array is returned.
            ImageIO.write( image, "jpg", output );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }

        return output.toByteArray();
    }

    /**
     * Create a buffered image from an image icon
     */
    public static BufferedImage createBufferedImage( ImageIcon icon )
    {
        // Transparent pixels in the icon become black on this opaque image.
        BufferedImage source = new BufferedImage( icon.getIconWidth(), icon.getIconHeight(),
            BufferedImage.TYPE_3BYTE_BGR );

        Graphics2D imgG = source.createGraphics();
        imgG.drawImage( icon.getImage(), null, null);

        return source;
    }

    /**
     * Saves the annotated node icon image byte array as a .gif file in the
     * output directory and returns its url
     */
    public static String saveNodeImage( byte[] stream, String extension )
        throws IOException
    {
        if ( stream == null )
        {
            return null;
        }

        FileOutputStream outputStream = null;

        try
        {
            // The file is always named with a "gif" extension, whatever extension is passed in.
            // The bytes are written exactly as given, without conversion.
            String filename = ImageUtil.createTempFileName( NODE_FILE_BASE,
                "gif" );
            String outputFile = OUTPUT_DIRECTORY + File.separator + filename;
            // The URL is built with File.separator, so it contains forward slashes only on systems
            // that use them as the path separator.
            String outputURL = new String( URL_DIRECTORY + File.separator + filename );

            File out = new File( outputFile );
            outputStream = new FileOutputStream( out );

            outputStream.write( stream );
            // The stream is closed here and again in finally. Closing a FileOutputStream a second
            // time has no effect.
            outputStream.close();

            return outputURL;
        }
        catch ( IOException e )
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    }

    /**
     * Takes the annotated image byte array and saves it in the output directory
     */
    public static String saveJPGImage( byte[] stream )
        throws IOException
    {
        if ( stream == null )
        {
            return null;
        }

        FileOutputStream outputStream = null;

        try
        {
            String filename = ImageUtil.createTempFileName( PROCESS_FILE_BASE,
                "jpg");
            String outputFile = OUTPUT_DIRECTORY + File.separator + filename;
            String outputURL = new String( URL_DIRECTORY + File.separator + filename );

            File out = new File( outputFile );
            outputStream = new FileOutputStream( out );

            outputStream.write( stream );
            outputStream.close();

            return outputURL;
        }
        catch ( IOException e )
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    }

    /**
     * Creates an image wrapper which can provide image links, based on the
     * passed url to a .jpg file.
     */
    public static String saveJPGModelImage(String jpgURL, Table subProcs)
            throws IOException
    {
        String filename = ImageUtil.createTempFileName( PROCESS_FILE_BASE,
            "svg" );
        String outputFile = OUTPUT_DIRECTORY + File.separator + filename;
        String outputURL = new String( URL_DIRECTORY + File.separator + filename );

        FileOutputStream outputStream = null;

        try
        {
            File out = new File( outputFile );
            outputStream = new FileOutputStream( out );
            outputStream.write( XML_HEADER.getBytes() );
            outputStream.write( SVG_START.getBytes() );

            String strSVG = "\n<image ";

            outputStream.write( strSVG.getBytes() );

            // The translate(-2,-2) is the same shift used in saveJPGInstanceImage, so the link
            // rectangles line up with the picture in both wrappers.
            strSVG = "x=\"0\" y=\"0\" height=\"100%\" width=\"100%\" " +
                "transform=\"translate(-2,-2)\"";
            outputStream.write( strSVG.getBytes() );

            strSVG = " xlink:href=\"";
            outputStream.write( strSVG.getBytes() );
            outputStream.write( jpgURL.getBytes() );
            outputStream.write( "\"/>".getBytes() );

            // stand alone model jpg must have node link for sub process' model details
            if ( subProcs != null && subProcs.getRowCount() > 0 )
            {
                StringBuffer s = createModelImageLinks( subProcs );
                outputStream.write( s.toString().getBytes() );
            }

            outputStream.write( SVG_END.getBytes() );
            outputStream.close();

            return outputURL;
        }
        catch ( IOException e )
        {
            Debug.logDebugPlus( 4, 45,
                    119, Debug.stackTraceToString(e));
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    }

    /**
     * Creates an svg image wrapper around a .jpg file to support annotations/tooltips.
     * Based on the passed jpg url and annotations string buffer, the method creates
     * a corresponding .svg wrapper.  An example of an .svg jsp string is given below
     * (annotation tag: <a>):
     *
     * <?xml version="1.0" encoding="UTF-8"?>
     * <!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.0//EN'
     * 'http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd'>
     * <svg xmlns="http://www.w3.org/2000/svg"
     *      xmlns:xlink="http://www.w3.org/1999/xlink">
     * <image xlink:href="file:///webMDev/wm-webm/billed.jpg"
     *      width="100%" height="100%" x="0" y="0" transform="translate(-2,-2)"/>
     * <a xlink:href="javascript:top.callInstanceStatus(
     *                  'D25EB77C-9A77-D2DF-9D93-FE96C4F6A132',
     *                  'Node ID',
     *                  'Node State',
     *                  'Type (service/flow)',
     *                  'Status Text')">
     *        <rect x="19" y="222" width="50" height="50"
     *              stroke-opacity="0" fill-opacity="0"/>
     * </a>
     * </svg>
     */
	public static String saveJPGInstanceImage(String jpgURL,
                                              StringBuffer annotations, Table subProcs)
            throws IOException
    {
        String filename = ImageUtil.createTempFileName(
            PROCESS_FILE_BASE, "svg" );
        String outputFile = OUTPUT_DIRECTORY + File.separator + filename;
        String outputURL = new String( URL_DIRECTORY + File.separator + filename );

        FileOutputStream outputStream = null;
        try
        {
            File out = new File( outputFile );
            outputStream = new FileOutputStream( out );

            outputStream.write( XML_HEADER.getBytes() );

            String strSVG = SVG_START_DETAIL;
            outputStream.write( strSVG.getBytes() );

            strSVG = "<image xlink:href=\"";
            outputStream.write( strSVG.getBytes() );
            outputStream.write( jpgURL.getBytes() );
            outputStream.write( ("\" width=\"100%\" height=\"100%\" x=\"0\" y=\"0\""+
                " transform=\"translate(-2,-2)\"/>").getBytes() );

            // flow instance status image must have node link for sub process' model details
            if ( subProcs != null && subProcs.getRowCount() > 0 )
            {
                StringBuffer s = createInstanceImageLinks( subProcs );
                outputStream.write( s.toString().getBytes() );
            }

            // The annotations are written after the links, so the status icons are drawn over the
            // link rectangles. A null annotations buffer throws after the file has been created.
            outputStream.write( annotations.toString().getBytes() );

            strSVG = SVG_END;
            outputStream.write( strSVG.getBytes() );
            outputStream.close();

            return outputURL;
        }
        catch ( IOException e )
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    }

    /**
     * Creates individual links for sub processes under current process
     *
     * @param subProcTable table of sub processes.  Index 0 is the mangled
     * name of the sub procedure, index 1 is the node ID and x and y are the
     * coordinates (index 2 and 3 respectively) within the parent process
     * where the link area will be placed.
     */
    public static final StringBuffer createModelImageLinks(Table subProcTable)
    {
        StringBuffer s = new StringBuffer();

        for( int i = 0; i < subProcTable.getRowCount(); i++ )
        {
            Values v = subProcTable.getRow( i );

            String key = (String) v.get( 0 );
            String stepid = (String) v.get( 1 );
            String x = (String) v.get( 2 );
            String y = (String) v.get( 3 );

            s.append( "\n<a xlink:href=" );
            s.append( "\"javascript:callModelDetail(" );

            // Key and step id are placed between single quotes without escaping, so a value that
            // contains a quote breaks the javascript: call.
            s.append( "'" );
            s.append( key );
            s.append( "'," );

            s.append( "'" );
            s.append( stepid );
            s.append( "')\"" );
            s.append( ">" );

            s.append( "\n<rect x=\"" );
            s.append( x );
            s.append( "\" y=\"" );
            s.append( y );
            s.append( "\"" );
            s.append( JPG_LINK_END );
            s.append( "\n</a>\n" );
        }

        return s;
    }

    /**
     * Creates individual links for sub processes under the current process
     * instance.  The input consists of a table of sub-processes.
     * <p>
     * The Stringbuffer returned is a series of <a> tags, each defining an svg
     * rectangle which when clicked will pop up the process instance sub process
     * details window.
     * <p>
     * The following table demonstrates the indexes/columns of the subTable:
     * <p>
     * Index   Description
     * 0       Index
     * 1       Service Name
     * 2       X value
     * 3       Y value
     * 4       State
     * 5       State Code
     * 6       NodeID
     * 7       Status (failed, running, etc.) descriptor
     * 8       Step ID
     *
     * @param subTable  the table of sub-processes
     * @return s the string buffer of <a> tags beyond desired elements to link
     */
    public static StringBuffer createInstanceImageLinks( Table subTable )
    {
        StringBuffer s = new StringBuffer();

        for( int i = 0; i < subTable.getRowCount(); i++ )
        {
            Values v = subTable.getRow( i );

            // <a> tags fill in the generic node ID and status text
            s.append( "\n<a xlink:href=" );
            s.append( "\"javascript:top.callInstanceStatus('" );
            // The argument order is column 1, 6, 0, 7, 8, which is not column order. Columns 2 and
            // 3 give the corner of the 50 by 50 link rectangle.
            s.append((String) v.get( 1 ));
            s.append( "','" );
            s.append((String) v.get( 6 ));
            s.append( "','" );
            s.append((String) v.get( 0 ));
            s.append( "','" );
            s.append((String) v.get( 7 ));
            s.append( "','" );
            // step ID
            s.append((String) v.get( 8 ));
            s.append( "')\">" );

            // (index offset for x, y - 2, 3 respectively)
            s.append( "\n<rect x=\"" );
            s.append((String) v.get( 2 ));
            s.append( "\" y=\"" );
            s.append((String) v.get( 3 ));
            s.append( "\"" );
            s.append( JPG_LINK_END );
            s.append( "\n</a>\n" );
        }

        return s;
    }

    /**
     * Creates an svg image with annotations to support tooltips.  Based on the passed byte
     * array of the svg document and annotations string buffer, the method creates a
     * corresponding .svg.  An example of an .svg follows (annotation tag: <image>):
     *
     * <?xml version="1.0" encoding="UTF-8"?>
     * <!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.0//EN'
     * 'http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd'>
     * <svg>
     *      <defs>
     *          ...steps and paths...
     *      </defs>
     *      <use xlink:href="#steps"/>
     *      <use xlink:href="#transitions"/>
     *      <image x="297" y="49" height="20" width="20" xlink:href="/WmMonitor/images/20.status.running.gif"/>
     * </svg>
     */
    public static final String saveSVGInstanceImage(byte[] stream,
                                                    StringBuffer transitions, StringBuffer annotations, Table subProcs)
            throws IOException
    {
        if ( stream == null )
        {
            return null;
        }

        String svgVersion = "0.0";
        String strStream = new String( stream );
        if ( strStream.startsWith( "<?xml" ))
        {
            svgVersion = "7.0";
            // Cuts the last 8 characters off a stream that starts with an XML declaration. That is
            // the length of "\n</svg>" plus one character, so the closing tag goes and SVG_END can
            // be written again after the annotations. A stream that does not end this way loses
            // other content.
            String strStreamShort = strStream.substring( 0, (strStream.length() - 8) );
            stream = strStreamShort.getBytes();
        }

        FileOutputStream outputStream = null;

        String filename = ImageUtil.createTempFileName(
            PROCESS_FILE_BASE, "svg" );
        String outputFile = OUTPUT_DIRECTORY + File.separator + filename;
        String outputURL = new String( URL_DIRECTORY + File.separator + filename );

        try
        {
            File file = new File( outputFile );
            outputStream = new FileOutputStream( file );

            // Encapsulate header info to support svg version 7.0 w/o extra svg tags
            if ( !svgVersion.equals( "7.0" ))
            {
                outputStream.write( XML_HEADER.getBytes());
                outputStream.write( SVG_START.getBytes());
                outputStream.write(DEFS_START.getBytes());
            }

            outputStream.write( stream );

            // Encapsulate header info to support svg version 7.0 w/o extra svg tags
            if ( !svgVersion.equals( "7.0" ))
            {
                outputStream.write(DEFS_END.getBytes());
            }

            // The <use> references are written after the defs, so they draw the "steps" and
            // "transitions" groups that the stream defines.
            outputStream.write( USE_STEPS.getBytes());
            // write the transitions element/call
            outputStream.write(USE_TRANSITIONS.getBytes());

            // transparent highlighting on transitions
            final String FILTER = TRANSITION_FILTER;
            outputStream.write( FILTER.getBytes() );

            // insert the instance model links
            if (subProcs != null && subProcs.getRowCount() > 0)
            {
                StringBuffer s = createInstanceImageLinks(subProcs);
                outputStream.write(s.toString().getBytes());
            }

            // insert all of the previously generated annotations here
            outputStream.write( transitions.toString().getBytes() );
            outputStream.write( annotations.toString().getBytes() );

            outputStream.write( SVG_END.getBytes() );
            outputStream.close();

            return outputURL;
        }
        catch ( IOException e )
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    } // saveSVGInstanceImage()

    /**
     * Places a status icon over each node of the passed image and returns the
     * annotated image as a jpg byte array.  Nodes of inline processes are placed
     * relative to the bounds of their parent.
     *
     * @param originalImage bytes of the image to annotate
     * @param statusMap keys of nodes in ID format, and their status
     * @param boundsMap location coordinates for each node
     * @param stepInlineMap map of Node IDs and associated inline hierarchy
     */
    public static byte[] getAnnotatedProcessImageForJpg( byte[] originalImage, Map statusMap,
                  Map boundsMap, Map stepInlineMap)
    {
        Image procImage = new ImageIcon( originalImage ).getImage();

        // Create the new image, which we'll draw on
        BufferedImage newImage = new BufferedImage( procImage.getWidth( null ),
            procImage.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = newImage.createGraphics();

        // Draw original process image onto it
        g.drawImage( procImage, null, null );

        String key;
        int status;
        int x = 0;
        int y = 0;
        ImageIcon statusIcon;
        Rectangle location;

        Iterator iter = statusMap.keySet().iterator();   // iterator for hashmap containg node ID keys and status values
        while( iter.hasNext() )
        {
            key = ( String )iter.next();   // get nodeID from next position in hashmap

            status = (( Integer )statusMap.get( key )).intValue();   /* create status integer */

            location = ( Rectangle )boundsMap.get( key );

            // For inline nodes, x and y are the parent origin plus the child offset. x and y keep
            // their values from the previous key when neither branch runs.
            if (stepInlineMap.get(key) != null)
            {
                Rectangle parentLocation = (Rectangle) boundsMap.get(stepInlineMap.get(key));
                int midXLocation = (int) parentLocation.getX();
                int midYLocation = (int) parentLocation.getY();
                Rectangle currentLocation = (Rectangle) boundsMap.get(key);
                //add sub image offset with parent base image offset
                x = (int) currentLocation.getX() + midXLocation;
                y = (int) currentLocation.getY() + midYLocation;
            }
            else if ( location != null )
            {
                x = (int) location.getX();
                y = (int) location.getY();
            }

            /* Retrieve the designated status icon and draw it at the appropriate place over the step */
            statusIcon = getStatusImageIcon( status );
            // Drawing still requires direct bounds for the key itself. Unlike the SVG case,
            // non-inline nodes here get no +9 on x.
            if ( statusIcon != null && location != null )
            {
                // if key contains an underscore, then it is an inline transition.
                if ( key.indexOf( '_' ) != -1 )
                {
                    g.drawImage( statusIcon.getImage(), x - ICON_X_OFFSET, y, null);
                }
                else
                {
                    g.drawImage( statusIcon.getImage(), x, y + ICON_Y_OFFSET, null);
                }
            }

        }

        // write this annotated image to an output stream and return it
        return nodeIconToByteArray( new ImageIcon( newImage ));

    }

    /**
     * Creates an svg image with annotations to support tooltips.  Based on the passed byte
     * array of the svg document and annotations string buffer, the method creates a
     * corresponding .svg.  An example of an .svg follows (annotation tag: <image>):
     *
     * <?xml version="1.0" encoding="UTF-8"?>
     * <!DOCTYPE svg PUBLIC '-//W3C//DTD SVG 1.0//EN'
     * 'http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd'>
     * <svg>
     *      <defs>
     *          ...steps and paths...
     *      </defs>
     *      <use xlink:href="#steps"/>
     *      <use xlink:href="#transitions"/>
     *      <image x="297" y="49" height="20" width="20" xlink:href="/WmMonitor/images/20.status.running.gif"/>
     * </svg>
     */
    public static final byte[] createSVGInstanceImage(byte[] stream,
                                                StringBuffer transitions, StringBuffer annotations, Table subProcs)
            throws IOException
    {
        if ( stream == null )
        {
            return null;
        }

        String svgVersion = "0.0";
        String strStream = new String( stream );
        if ( strStream.startsWith( "<?xml" ))
        {
            svgVersion = "7.0";
            // Drops the last 8 characters, the same as in saveSVGInstanceImage, so that the <use>
            // elements and annotations written below end up inside the caller's own root element.
            String strStreamShort = strStream.substring( 0, (strStream.length() - 8) );
            stream = strStreamShort.getBytes();
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            // Encapsulate header info to support svg version 7.0 w/o extra svg tags
            if ( !svgVersion.equals( "7.0" ))
            {
                outputStream.write( XML_HEADER.getBytes());
                outputStream.write( SVG_START.getBytes());
                outputStream.write(DEFS_START.getBytes());
            }

            outputStream.write( stream );

            // Encapsulate header info to support svg version 7.0 w/o extra svg tags
            if ( !svgVersion.equals( "7.0" ))
            {
                outputStream.write(DEFS_END.getBytes());
            }

            outputStream.write( USE_STEPS.getBytes());
            outputStream.write(USE_TRANSITIONS.getBytes());

            // transparent highlighting on transitions
            final String FILTER = TRANSITION_FILTER;
            outputStream.write( FILTER.getBytes() );

            // insert all of the previously generated annotations here
            outputStream.write( transitions.toString().getBytes() );
            outputStream.write( annotations.toString().getBytes() );

            // insert the instance model links
            if (subProcs != null && subProcs.getRowCount() > 0)
            {
                StringBuffer s = createInstanceImageLinks(subProcs);
                outputStream.write(s.toString().getBytes());
            }

            outputStream.write( SVG_END.getBytes() );
            outputStream.close();

            return outputStream.toByteArray();
        }
        catch ( IOException e )
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    } // createSVGInstanceImage()


    //--------------------------------------------------------------------------
    //------------------------  File Model Creation Methods
    //--------------------------------------------------------------------------

    /**
     * Saves the passed svg image to the output directory, appending links
     * for any sub processes.
     *
     * @param stream byte array containing svg image
     * @param subProcs a table of sub procs, may be null if image is service
     * @throws IOException
     * @return the url of the saved file
     */
    public static final String saveSVGModelImage(byte[] stream, Table subProcs)
            throws IOException
    {
        if ( stream == null )
        {
            return null;
        }

        String filename = ImageUtil.createTempFileName(
            PROCESS_FILE_BASE, "svg" );
        String outputFile = OUTPUT_DIRECTORY + File.separator + filename;
        String outputURL = new String( URL_DIRECTORY + File.separator + filename );

        FileOutputStream outputStream = null;

        try
        {
            File out = new File( outputFile );
            outputStream = new FileOutputStream( out );

            // The stream is written as-is, with no header, and the links are appended after it.
            // They end up after any closing </svg> the stream contains.
            outputStream.write( stream );

            // now add sub proc links if any
            if ( subProcs != null && subProcs.getRowCount() > 0 )
            {
                StringBuffer s = createModelImageLinks( subProcs );
                outputStream.write( s.toString().getBytes() );
            }

            outputStream.close();

            return outputURL;
        }
        catch ( IOException e )
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }
    } // saveSVGModelImage()

    /**
     * This method creates an svg image for use with model views. An example of an
     * .svg follows:
     *
     * <?xml version="1.0" encoding="UTF-8"?>
     * <!DOCTYPE svg
     *      PUBLIC '-//W3C//DTD SVG 1.0//EN'
     *      'http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd'>
     * <svg>
     *      <defs>
     *          ...steps and paths...
     *      </defs>
     *      <use xlink:href="#steps"/>
     *      <use xlink:href="#transitions"/>
     * </svg>
     */
    public static final byte[] createSVGModelImage(byte[] stream) throws IOException
    {
        if (stream == null)
        {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try
        {
            outputStream.write(XML_HEADER.getBytes());
            outputStream.write(SVG_START.getBytes());

            outputStream.write(DEFS_START.getBytes());
            outputStream.write(stream);
            outputStream.write(DEFS_END.getBytes());

            outputStream.write(USE_STEPS.getBytes());
            outputStream.write(USE_TRANSITIONS.getBytes());
            outputStream.write(SVG_END.getBytes());
            outputStream.close();

            return outputStream.toByteArray();
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if ( outputStream != null )
            {
                outputStream.close();
            }
        }

    } // createSVGModelImage()


    //--------------------------------------------------------------------------
    //--------------------------  Utility Methods
    //--------------------------------------------------------------------------

    /**
     * This method iterates through the passed vector of step transitions
     * and generates the transitions portion of the svg document.
     *
     * @param transitions - a vector of step transitions
     * @return the written string buffer
     */
    public static final StringBuffer generateTransitions(Vector transitions)
    {
        StepTransition st;
        StringBuffer s = new StringBuffer();

        for (int i = 0; i < transitions.size(); i++)
        {
            st = (StepTransition) transitions.get(i);
            // write out the transitions element (for call above)
            s.append( "<use xlink:href=\"#" );
            // Each transition refers to a definition with the id concat() plus "-line" that must
            // exist in the document's defs, drawn 3 wide.
            s.append( st.concat() );
            s.append( "-line" );
            s.append( "\" stroke-width=\"3\"/>" );
            s.append( "\n" );
        }

        return s;
    } // generateTransitions()

    /**
     * This method iterates through the passed vector of step transitions
     * and constructs the corresponding annotation (<image>) tag for each one of them.
     *
     * @param statusMap - the map containing each node's status
     * @param boundsMap - the map containing each node's bounding box
     * @param transitions - a vector of step transitions
     * @return the generated annotations
     */
    public static final StringBuffer generateAnnotations(HashMap statusMap,
        HashMap boundsMap, Vector transitions, String nodeID, boolean webService)
    {
        StringBuffer s;
        String path = null;
        HashMap<String, Object> generated = new HashMap<String, Object>();

        // write out all of the previously generated annotations
        s = getAnnotations( statusMap, boundsMap, generated, webService );

        String source;      // represent the source node in converted inline format
        String target;      // represent the target node in converted inline format
        Integer sourceStatus;                 // value of status Code passed as int rather than string
        Integer targetStatus;                 // value of status Code passed as int rather than string
        String srcInlineID;
        String tgtInlineID;
        StepTransition st;

        // loop through each transition and generate the corresponding annotation string
        for (int i = 0; i < transitions.size(); i++)
        {
            st = (StepTransition) transitions.get(i);
            source = st.getSourceID();
            target = st.getTargetID();
            sourceStatus = (Integer) statusMap.get(source);
            targetStatus = (Integer) statusMap.get(target);
            srcInlineID = st.getSrcInlineID();
            tgtInlineID = st.getTgtInlineID();
            // A node counts only once. If getAnnotations already marked it in generated, it gets
            // no second icon. This branch checks the real source first; only when the source has
            // no status, or has already been done, is its inline parent considered.
            if (sourceStatus != null && !generated.containsKey(source))
            {
                generated.put(source, null);

                path = getStatusImage( sourceStatus.intValue(), webService);
                Rectangle r = ( Rectangle )boundsMap.get( source );
                if ( r != null )
                {
                    s.append( "\n<image x=\"" );
                    s.append( r.x + 9 );
                    s.append( "\" y=\"" );
                    s.append( r.y - 5 );
                    s.append( "\" height=\"20\" width=\"20\" xlink:href=\"" );
                    s.append( path );
                    s.append( "\"/>" );
                }
            }
            else if (srcInlineID != null && (!srcInlineID.equals(nodeID)) &&
                    (!generated.containsKey(srcInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (srcInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        // A source match is conclusive, so the scan stops. Target matches only set
                        // the running fallback.
                        break;
                    }
                    else
                    {
                        if (srcInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                // path still holds whatever the earlier branch or iteration left in it. When the
                // inline node is neither a source nor a target, the old path may be reused here.
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                {
                    if (transitionIn)
                        // running indicator
                        path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(srcInlineID, null);

                    // The icon is placed at the bounds of tgtInlineID even though this is the
                    // srcInlineID branch, so nothing is drawn when the target has no inline ID.
                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID); /* instead of key, uses tgtInlineID */
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }
            else if (tgtInlineID != null && (!tgtInlineID.equals(nodeID)) &&
                    (!generated.containsKey(tgtInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (tgtInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (tgtInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                {
                    if (transitionIn)
                        // running indicator
                        path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(tgtInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID);
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }

            // This check is independent of the source branches, so one transition can add up to
            // two icons: one for the source side and one for the target side.
            if (targetStatus != null && !generated.containsKey(target))
            {
                generated.put(target, null);

                path = getStatusImage( targetStatus.intValue(), webService );
                Rectangle r = ( Rectangle )boundsMap.get( target );
                if ( r != null )
                {
                    s.append( "\n<image x=\"" );
                    s.append( r.x + 9 );
                    s.append( "\" y=\"" );
                    s.append( r.y - 5 );
                    s.append( "\" height=\"20\" width=\"20\" xlink:href=\"" );
                    s.append( path );
                    s.append( "\"/>" );
                }

            }
            else if (srcInlineID != null && (!srcInlineID.equals(nodeID)) &&
                    (!generated.containsKey(srcInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (srcInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (srcInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                {
                    if (transitionIn)
                        // running indicator
                        path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(srcInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID); /* instead of key, uses tgtInlineID */
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }
            else if (tgtInlineID != null && (!tgtInlineID.equals(nodeID)) &&
                    (!generated.containsKey(tgtInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (tgtInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (tgtInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                {
                    if (transitionIn)
                        // running indicator
                        path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(tgtInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID);
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }
        }   /* for (int i = 0; i < transitions.size(); i++) */

        return s;

    } /* generateAnnotations() */

    /**
     * This method iterates through the passed vector of step transitions
     * and constructs the corresponding annotation (<image>) tag for each one of them.
     *
     * @param statusMap - the map containing each node's status
     * @param boundsMap - the map containing each node's bounding box
     * @param transitions - a vector of step transitions
     * @return the generated annotations
     */
    public static final StringBuffer generateAnnotationsForSVG(HashMap statusMap,
                HashMap boundsMap, Vector transitions, String nodeID, boolean webService,
                Map stepInlineMap)
    {
        StringBuffer s;
        String path = null;
        HashMap<String, Object> generated = new HashMap<String, Object>();

        // write out all of the previously generated annotations
        s = getAnnotationsForSVG( statusMap, boundsMap, generated, webService, stepInlineMap );

        String source;      // represent the source node in converted inline format
        String target;      // represent the target node in converted inline format
        Integer sourceStatus;                 // value of status Code passed as int rather than string
        Integer targetStatus;                 // value of status Code passed as int rather than string
        String srcInlineID;
        String tgtInlineID;
        StepTransition st;

        // loop through each transition and generate the corresponding annotation string
        for (int i = 0; i < transitions.size(); i++)
        {
            st = (StepTransition) transitions.get(i);
            source = st.getSourceID();
            target = st.getTargetID();
            sourceStatus = (Integer) statusMap.get(source);
            targetStatus = (Integer) statusMap.get(target);
            srcInlineID = st.getSrcInlineID();
            tgtInlineID = st.getTgtInlineID();
            if (sourceStatus != null && !generated.containsKey(source))
            {
                generated.put(source, null);

                path = getStatusImage( sourceStatus.intValue(), webService);
                Rectangle r = ( Rectangle )boundsMap.get( source );
                if ( r != null )
                {
                    s.append( "\n<image x=\"" );
                    s.append( r.x + 9 );
                    s.append( "\" y=\"" );
                    s.append( r.y - 5 );
                    s.append( "\" height=\"20\" width=\"20\" xlink:href=\"" );
                    s.append( path );
                    s.append( "\"/>" );
                }
            }
            else if (srcInlineID != null && (!srcInlineID.equals(nodeID)) &&
                    (!generated.containsKey(srcInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (srcInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (srcInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                {
                    if (transitionIn)
                        // running indicator
                        path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(srcInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID); /* instead of key, uses tgtInlineID */
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }
            else if (tgtInlineID != null && (!tgtInlineID.equals(nodeID)) &&
                    (!generated.containsKey(tgtInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (tgtInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (tgtInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                if (transitionIn)
                {
                    // running indicator
                    path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(tgtInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID);
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }

            if (targetStatus != null && !generated.containsKey(target))
            {
                generated.put(target, null);

                path = getStatusImage( targetStatus.intValue(), webService );
                Rectangle r = ( Rectangle )boundsMap.get( target );
                if ( r != null )
                {
                    s.append( "\n<image x=\"" );
                    s.append( r.x + 9 );
                    s.append( "\" y=\"" );
                    s.append( r.y - 5 );
                    s.append( "\" height=\"20\" width=\"20\" xlink:href=\"" );
                    s.append( path );
                    s.append( "\"/>" );
                }
            }
            else if (srcInlineID != null && (!srcInlineID.equals(nodeID)) &&
                    (!generated.containsKey(srcInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (srcInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (srcInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                {
                    if (transitionIn)
                        // running indicator
                        path = getStatusImage(1, webService);
                }

                if (path != null)
                {
                    generated.put(srcInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID); /* instead of key, uses tgtInlineID */
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }
            else if (tgtInlineID != null && (!tgtInlineID.equals(nodeID)) &&
                    (!generated.containsKey(tgtInlineID)))
            {
                // check to see if the inline node is a transition source or target
                boolean transitionOut = false;
                boolean transitionIn = false;
                for (int j = 0; j < transitions.size(); j++)
                {
                    StepTransition t = (StepTransition) transitions.get(j);
                    if (tgtInlineID.equals(t.getSourceID()))
                    {
                        // found a transition that has it as a source
                        // must be a transitionOut
                        transitionOut = true;
                        break;
                    }
                    else
                    {
                        if (tgtInlineID.equals(t.getTargetID()))
                        {
                            // found a transition that has it as a target
                            transitionIn = true;
                        }
                    }
                }
                if (transitionOut)
                {
                    // succeeded indicator
                    path = getStatusImage(2, webService);
                }
                else
                if (transitionIn)
                    // running indicator
                    path = getStatusImage(1, webService);

                if (path != null)
                {
                    generated.put(tgtInlineID, null);

                    Rectangle r = (Rectangle) boundsMap.get(tgtInlineID);
                    if (r != null)
                    {
                        s.append("\n<image x=\"");
                        s.append(r.x + 9);
                        s.append("\" y=\"");
                        s.append(r.y - 5);
                        s.append("\" height=\"20\" width=\"20\" xlink:href=\"");
                        s.append(path);
                        s.append("\"/>");
                    }
                }
            }
        }   /* for (int i = 0; i < transitions.size(); i++) */

        return s;

    }

    /**
     * Create a temporary file name consisting of the parameter base plus the current
     * system time plus an integer from 0 to 999 plus '.' and the extension.
     *
     * @param base - the base of the file name
     * @param ext - the extension of the file name, e.g. "svg"
     *
     * @return the file name string
     */
    public static String createTempFileName(String base, String ext)
    {
        long time = System.currentTimeMillis();
        // Gives a value from 0 to 999 that is appended directly after the millisecond time without
        // a separator. Two calls in the same millisecond can still produce the same name.
        int extra = (int) (Math.random() * 1000);
        StringBuffer result = new StringBuffer(base);
        result.append(time);
        result.append(extra);
        result.append('.');
        result.append(ext);
        return result.toString();
    }

    /**
     * An efficient method which determines the height and width of a jpg
     * file from looking at a small number of bytes.
     *
     * @param is stream of the jpg file
     * @return the integer array containing height and width respectively
     */
    public static int[] getDimensions(InputStream is) throws IOException
    {
        // Reads only JPEG segment headers, never the pixel data: after the two SOI bytes each
        // segment is 0xFF, a type byte and a big-endian length that counts itself. Returns
        // {height, width} from the first SOF0 to SOF3 segment, or throws when the stream ends
        // first.
        DataInputStream dis = new DataInputStream(new BufferedInputStream(is, 512));
        //skip the SOI marker
        dis.skipBytes(2);
        int nextByte;
        int frameType;
        int frameLength;
        int height;
        int width;
        while ((nextByte = dis.read()) != -1)
        {
            if (nextByte != 255)
            {
                throw new IOException(PkgUtil.msg(918));
            }
            //fill bytes may have been used in between
            //segments, so there may be multiple 0xffs.
            while ((nextByte = dis.read()) == 255)
            {
                // Extra 0xFF bytes may pad the gap between segments, so every one of them is
                // consumed and the first byte that is not 0xFF becomes the segment type.
                ;
            }
            frameType = nextByte;
            frameLength = dis.readUnsignedShort();
            // The length field includes its own two bytes, so anything below 2 cannot be a real
            // segment, and skipping frameLength - 2 would go backwards.
            if (frameLength < 2)
            {
                throw new IOException(PkgUtil.msg(919, new Integer(frameLength).toString()));
            }
            //type 0xffc0 indicates the beginning of a start of 
            //frame segment, which contains a descriptor of type,
            //height, and width for the image.
            if (frameType >= 0xc0 && frameType <= 0xc3)
            {
                //skip the precision byte.
                if (dis.read() != -1)
                {
                    // In a start-of-frame segment the height comes before the width, which is why
                    // the array holds height at index 0 and width at index 1.
                    height = dis.readUnsignedShort();
                    width = dis.readUnsignedShort();
                    int[] dimensions = new int[2];
                    dimensions[0] = height;
                    dimensions[1] = width;
                    return dimensions;
                }
                // The stream ended right after the segment header, so there are no dimensions to
                // read and control falls through to the EOFException.
                break;
            }
            // Two of the length bytes were already read with readUnsignedShort. A length of 18,
            // for example, skips 16 more bytes to reach the next 0xFF.
            dis.skipBytes(frameLength - 2);
        }
        throw new EOFException(PkgUtil.msg(920));

    }
}
