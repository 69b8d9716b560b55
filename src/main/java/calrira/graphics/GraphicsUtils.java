package calrira.graphics;

import calrira.array.ArrayTransform;
import calrira.array.ComplexArray1D;
import calrira.array.ComplexArray2D;
import calrira.array.FilterKernel;
import calrira.errors.ConformanceException;
import calrira.errors.NotIntegerException;
import calrira.expr.BasicListExpression;
import calrira.expr.Environment;
import calrira.expr.EvaluationException;
import calrira.expr.ExpressionConstants;
import calrira.expr.FunctionException;
import calrira.expr.GraphicsExpression;
import calrira.expr.ListExpression;
import calrira.expr.WriteException;
import calrira.encoding.Base64Codec;
import calrira.io.StreamException;
import calrira.interval.Constants;
import calrira.interval.DecimalNumber;
import calrira.interval.DomainException;
import calrira.interval.Fraction;
import calrira.interval.NumberValue;
import calrira.interval.NumericException;
import calrira.units.DimensionlessUnit;
import calrira.units.Unit;
import calrira.units.UnitMath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class GraphicsUtils
{
  private static Class  graphics2DClass    =  null;
  private static boolean graphics2DChecked =  false;
  private static Class  bufferedImageClass =  null;
  private static boolean bufferedImageChecked =  false;
  
  private static Class  imageIOClass       =  null;
  private static boolean imageIOChecked    =  false;

  private static boolean awtImageChecked   = false;
  private static Class awtImageClass       = null;

  private static boolean androidBitmapChecked   = false;
  private static Class androidBitmapClass       = null;

  private static boolean awtFrameChecked   =  false;
  private static Class  awtFrameClass      =  null;

  private static boolean swingJFrameChecked   =  false;
  private static Class  swingJFrameClass      =  null;

  private static boolean printableChecked     =  false;
  private static Class  printableClass        =  null;


  /** Return true if this is a Graphics2D object, or false if we don't
      believe this is one, or if we couldn't correctly determine whether
      it is one. */
  public static boolean isGraphics2D(Object object) {
    // The flag is set only when the class lookup fails, so once it is set every object reports
    // false. Until then the lookup runs on each call.
    if (graphics2DChecked) {
      return false;
    }

    try {
      graphics2DClass = Class.forName("java.awt.Graphics2D");
    } catch (ClassNotFoundException e) {
      graphics2DChecked = true;
      return false;
    }

    return ((graphics2DClass != null) && (graphics2DClass.isInstance(object)));
  }

  /** Return true if this is a BufferedImage object, or false if we don't
      believe this is one, or if we couldn't correctly determine whether
      it is one. */
  public static boolean isBufferedImage(Object object) {
    // The flag is set only when the class is missing, so once it is set every object reports
    // false.
    if (bufferedImageChecked) {
      return false;
    }

    try {
      bufferedImageClass = Class.forName("java.awt.image.BufferedImage");
    } catch (ClassNotFoundException e) {
      bufferedImageChecked = true;
      return false;
    }

    return ((bufferedImageClass != null) && (bufferedImageClass.isInstance(object)));
  }


  /** Return the BufferedImage class, or null if it doesn't exist on the system. */
  public static Class getBufferedImageClass() {
    if (bufferedImageChecked && (bufferedImageClass==null))
      return null;

    // After a successful load the flag stays false, so this returns the cached class when it is
    // non-null and retries otherwise.
    if (!bufferedImageChecked || (bufferedImageClass==null)) {
      try {
        bufferedImageClass = Class.forName("java.awt.image.BufferedImage");
      } catch (ClassNotFoundException e) {
        bufferedImageChecked = true;
        return null;
      }
    }

    return bufferedImageClass;
  }


  public static CalriraImage renderToNewImage(GraphicsExpression expr, RenderSettings settings,
                                            String source, Environment env)
      throws EvaluationException,
             NotIntegerException, FunctionException {
    // Width and height must be integer-valued; the new image is always colour.
    CalriraImage image = createImage(UnitMath.getIntValue(settings.width),
                           UnitMath.getIntValue(settings.height), false, source, env);

    renderToImage(expr, image, settings, env);

    return image;
  }

  public static void renderToImage(GraphicsExpression expr, CalriraImage image,
                                   RenderSettings settings, Environment env)
      throws EvaluationException {
    try {
      // The target bitmap is passed to the renderer through settings, so this must be set before
      // the view is created. It overwrites any image already in the caller's settings.
      settings.image = image.getImage();
      env.getGraphicsViewFactory().createView("ImageRenderer", expr.getGraphics(), env,
                          "Calrira graphics", settings);
    }
    catch (FunctionException e) {
      env.outputln("GraphicsUtils.renderToImage:  unexpected security exception when rendering in-memory.");
      throw e;
    }
  }


  /**
   * Create a new image backed by a platform bitmap.
   * @param width the image width
   * @param height the image height
   * @param isGrayscale a boolean which must be true for grayscale or false for color
   * @param source a description of the source of this file to pass to the image, for error messages
   * @param env the current environment to use when e.g. writing error messages
   * @return the new image
   * @throws EvaluationException if the bitmap can't be created
   */
  public static CalriraImage createImage(int width, int height, boolean isGrayscale,
                                       String source,
                                       Environment env)
     throws EvaluationException {
     return createImageFromObject(createPlatformBitmap(width, height, isGrayscale), source, env);
  }


  /**
   * Create a platform bitmap appropriate to the current runtime system, based on
   * the available classes at runtime:  an Android bitmap if Android is available,
   * otherwise a BufferedImage.
   * @param width the image width
   * @param height the image height
   * @param isGrayscale true for grayscale or false for color
   * @return a platform bitmap object appropriate to the size and type requested.
   */
  public static Object createPlatformBitmap(int width, int height, boolean isGrayscale)
      throws EvaluationException {
    if (isAndroidAvailable())
      return createAndroidBitmap(width, height, isGrayscale);
    else
      return createBufferedImage(width, height, isGrayscale);
  }

  private static Object createAndroidBitmap(int width, int height, boolean isGrayscale)
      throws EvaluationException {
    Object image;
    Object argbConst;

    try {
      // Relies on androidBitmapClass having been set by isAndroidAvailable, so call this only
      // after that returned true. The bitmap is always ARGB_8888.
      image = androidBitmapClass;

      Class configClass = Class.forName("android.graphics.Bitmap$Config");
      argbConst = configClass.getField("ARGB_8888").get(null);

      Class[] argTypes = new Class[3];
      argTypes[0] = Integer.TYPE;
      argTypes[1] = Integer.TYPE;
      argTypes[2] = configClass;

      Object[] args = new Object[3];
      args[0] = width;
      args[1] = height;
      args[2] = argbConst;

      Method methodReturned =
          androidBitmapClass.getMethod("createBitmap", argTypes);

      image = methodReturned.invoke(null, args);
    } catch (Exception e) {
      throw new EvaluationException("Error when trying to construct Android bitmap:\n  " + e, null);
    }
    return image;
  }

  private static Object createBufferedImage(int width, int height, boolean isGrayscale)
      throws EvaluationException {
    // Everything here goes through reflection, so this class still loads where java.awt.image is
    // absent. Any reflective failure is wrapped in an EvaluationException.
    Class clazz = getBufferedImageClass();
    if (clazz == null)
      throw new EvaluationException("Your Java platform does not support the BufferedImage class.",
                   null);

    Object image;
    try {
      Class[] argTypes = new Class[3];
      argTypes[0] = Integer.TYPE;
      argTypes[1] = Integer.TYPE;
      argTypes[2] = Integer.TYPE;

      java.lang.reflect.Field typeField = null;
      if (isGrayscale) {
        typeField = clazz.getField("TYPE_BYTE_GRAY");
      } else {
        typeField = clazz.getField("TYPE_INT_ARGB");
      }

      Integer type = (Integer) typeField.get(null);

      java.lang.reflect.Constructor constructor = clazz.getConstructor(argTypes);

      image = constructor.newInstance(width, height, type);
    } catch (Exception e) {
      throw new EvaluationException("Error when constructing buffered image:\n  " + e, null);
    }

    return image;
  }


  /** Return true if the Java ImageIO class is available. */
  public static synchronized boolean isImageIOAvailable() {
    // Synchronised so the check-then-set of the flag and class runs once; a null class with the
    // flag set means the class is absent.
    if (imageIOChecked) {
      return (imageIOClass != null);
    }

    try {
      imageIOClass = Class.forName("javax.imageio.ImageIO");
    } catch (ClassNotFoundException e) {
      imageIOChecked = true;
      return false;
    }

    imageIOChecked = true;
    return true;
  }

  /** Return true if the AWT Image class is available. */
  public static synchronized boolean isAwtImageAvailable() {
    if (awtImageChecked) {
      return (awtImageClass != null);
    }

    try {
      awtImageClass = Class.forName("java.awt.Image");
    } catch (ClassNotFoundException e) {
      awtImageChecked = true;
      return false;
    }

    awtImageChecked = true;
    return true;
  }


  /** Return true if an Android bitmap object is available. */
  public static synchronized boolean isAndroidAvailable() {
    if (androidBitmapChecked) {
      return (androidBitmapClass != null);
    }

    try {
      androidBitmapClass = Class.forName("android.graphics.Bitmap");
    } catch (ClassNotFoundException e) {
      androidBitmapChecked = true;
      return false;
    }

    androidBitmapChecked = true;
    return true;
  }

  /**
   * Return true if an AWT Frame class is available.
   */
   public static synchronized boolean isAwtFrameAvailable() {
    if (awtFrameChecked) {
      return (awtFrameClass != null);
    }

    try {
      awtFrameClass = Class.forName("java.awt.Frame");
    } catch (ClassNotFoundException e) {
      awtFrameChecked = true;
      return false;
    }

    awtFrameChecked = true;
    return true;
  }

  /**
   * Return true if a Java Printable class is available.
   */
   public static synchronized boolean isPrintableAvailable() {
    if (printableChecked) {
      return (printableClass != null);
    }

    try {
      printableClass = Class.forName("java.awt.print.Printable");
    } catch (ClassNotFoundException e) {
      printableChecked = true;
      return false;
    }

    printableChecked = true;
    return true;
  }


  /**
   * Return true if a Swing JFrame class is available.
   */
   public static synchronized boolean isSwingJFrameAvailable() {
    if (swingJFrameChecked) {
      return (swingJFrameClass != null);
    }

    try {
      swingJFrameClass = Class.forName("javax.swing.JFrame");
    } catch (ClassNotFoundException e) {
      swingJFrameChecked = true;
      return false;
    }

    swingJFrameChecked = true;
    return true;
  }


  private static Unit  inchUnit     = null;
  private static boolean inchLoaded;
  public static Unit getInchUnit(Environment env) {
    // Unsynchronised fast check; loadInchUnit re-checks the flag under the lock, so the unit is
    // looked up only once.
    if (!inchLoaded)
      loadInchUnit(env);
    return inchUnit;
  }

  private static synchronized void loadInchUnit(Environment env) {
    if (inchLoaded) return;

    inchUnit = env.getUnitManager().getUnit("inch");
    if (inchUnit == null) {
      Unit meter = env.getUnitManager().getUnit("m");
      if (meter == null) {
        env.outputln("GraphicsUtils.getInch:  Can't get unit 'inch' or 'm'.  " +
                               "Graphics may not work correctly.");
        inchUnit = null;
      } else {
        try {
          // Falls back to 254/10000 m (0.0254 m) when no 'inch' unit is defined. On any failure
          // the unit stays null, and the loaded flag is still set so the warning prints once.
          inchUnit = UnitMath.multiply(Fraction
                                  .construct(254, 10000), meter);
        } catch (DomainException de) {
          inchUnit = null;
        } catch (NumericException e2) {
          inchUnit = null;
        }
      }
    }
    inchLoaded = true;
  }


  private static Unit  secondUnit     = null;
  private static boolean secondLoaded;
  public static Unit getSecondUnit(Environment env) {
    if (!secondLoaded)
      loadSecondUnit(env);
    return secondUnit;
  }

  private static synchronized void loadSecondUnit(Environment env) {
    if (secondLoaded) return;

    secondUnit = env.getUnitManager().getUnit("s");
    if (secondUnit == null) {
      env.outputln("GraphicsUtils.getSecond:  Can't get unit 's'.  " +
                             "Animations may not work correctly.");
    }
    // Set even when the lookup fails, so the warning prints only once.
    secondLoaded = true;
  }

  private static Unit  radianUnit     = null;
  private static boolean radianLoaded;
  public static Unit getRadianUnit(Environment env) {
    if (!radianLoaded)
      loadRadianUnit(env);
    return radianUnit;
  }

  public static NumberValue unitToRadians(Unit u, Environment env) throws
      ConformanceException, NumericException {
    Unit radian = getRadianUnit(env);
    // The unit must be an angle; 180 degree gives about 3.14159.
    return UnitMath.divideToNumber(u, radian);
  }


  private static synchronized void loadRadianUnit(Environment env) {
    if (radianLoaded) return;

    radianUnit = env.getUnitManager().getUnit("radian");
    if (radianUnit == null) {
      env.outputln("GraphicsUtils.getRadian:  Can't get unit 'radian'.  " +
                             "Graphics may not work correctly.");
    }
    radianLoaded = true;
  }

  private static Unit  degreeUnit     = null;
  private static boolean degreeLoaded;
  public static Unit getDegreeUnit(Environment env) {
    if (!degreeLoaded)
      loadDegreeUnit(env);
    return degreeUnit;
  }

  private static synchronized void loadDegreeUnit(Environment env) {
    if (degreeLoaded) return;

    degreeUnit = env.getUnitManager().getUnit("degree");
    if (degreeUnit == null) {
      env.outputln("GraphicsUtils.getDegree:  Can't get unit 'degree'.  " +
                             "Graphics may not work correctly.");
    }
    degreeLoaded = true;
  }


  /**
   * Get the pixel unit, a fixed fraction of an inch.
   */
  public static Unit getPixelUnit(Environment env) {
    try {
      Unit inch = getInchUnit(env);
      // One pixel is Constants.PIXEL_INCHES of an inch; null if the multiplication fails.
      return UnitMath.multiply(Constants.PIXEL_INCHES, inch);
    } catch (NumericException ex) {
      return null;
    }
  }


  public static Unit getPointUnit(Environment env) {
    try {
      Unit inch = getInchUnit(env);
      // One point is 1/72 inch.
      return UnitMath.divide(inch, DimensionlessUnit.construct(72));
    } catch (NumericException ex) {
      env.outputln("GraphicsUtils.getSeventySecondInch: problem dividing:\n  " + ex);
      return null;
    }
  }


  // return a Unit representing 72 per inch
  public static Unit getPointsPerInchUnit(Environment env) {
    try {
      Unit inch = getInchUnit(env);
      // The reciprocal of the point unit: 72 per inch.
      return UnitMath.divide(DimensionlessUnit.construct(72), inch);
    } catch (NumericException ex) {
      env.outputln("GraphicsUtils.get72PerInch: problem dividing:\n  " + ex);
      return null;
    }
  }


  public static int packArgb(int r, int g, int b, int a) {
    // Each channel must be 0..255, or it spills into the neighbouring byte. Alpha 255 sets the
    // sign bit, so opaque packed values are negative ints.
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  public static int packRgb(int r, int g, int b) {
    return (255 << 24) | (r << 16) | (g << 8) | b;
  }


  // Define helper methods for translating from our values to
  // java color values.

  public static int packRgb(double r, double g, double b) {
    // Inputs are 0..1 and truncate: 1.0 gives 255 and 0.5 gives 127.
    return packRgb((int)(r * 255), (int)(g * 255), (int)(b * 255));
  }

  public static int packArgb(double r, double g, double b, double a) {
    return packArgb((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));
  }


  public static double getNormalizedAlpha(Paint paint) {
    // 128 gives about 0.502.
    return (double) paint.getAlpha() / 255;
  }


  public static Paint scaleAlpha(Paint paint, double factor) {
    // Truncates: factor 0.5 on alpha 255 gives 127.
    return new BasicColor(paint.getRed(), paint.getGreen(),
                            paint.getBlue(),
                            (int)(paint.getAlpha() * factor));
  }

  public static String formatAlpha(Paint paint) {
    // Formats only the alpha, to at most three decimals, so alpha 128 becomes "0.502".
    return GraphicsUtils.decimalFormat.format(GraphicsUtils.getNormalizedAlpha(paint));
  }

  public static String formatNumber(double x) {
    return GraphicsUtils.decimalFormat.format(x);
  }

  public static ListExpression colorToByteArray(int pixel) {
    BasicListExpression list = new BasicListExpression(4);
    // List order is red, green, blue, alpha, even though alpha is the top byte of the packed
    // value.
    list.appendChild(ExpressionConstants.fromInt((pixel >>> 16) & 0xFF));
    list.appendChild(ExpressionConstants.fromInt((pixel >>> 8) & 0xFF));
    list.appendChild(ExpressionConstants.fromInt( pixel        & 0xFF));
    list.appendChild(ExpressionConstants.fromInt((pixel >>> 24) & 0xFF));
    return list;
  }

  public static ListExpression colorToNormalizedArray(int pixel) {
    BasicListExpression list = new BasicListExpression(4);
    try {
      // Values are exact fractions of 255, so 128 stays 128/255 rather than a rounded decimal.
      list.appendChild(ExpressionConstants.construct(Fraction.construct((pixel >>> 16) & 0xFF, 255)));
      list.appendChild(ExpressionConstants.construct(Fraction.construct((pixel >>> 8) & 0xFF, 255)));
      list.appendChild(ExpressionConstants.construct(Fraction.construct((pixel & 0xFF), 255)));
      list.appendChild(ExpressionConstants.construct(Fraction.construct((pixel >>> 24) & 0xFF, 255)));
    } catch (DomainException de) {
      // Shouldn't happen
    }
    return list;
  }


  /** Return the grayscale value of the color pixel (in the range from 0 to 255).
      A pixel that is not fully opaque is blended with the given background gray level.
      @param pixel  an a8r8g8b8 packed ARGB value
      @param backgroundGray the background gray level to blend with a transparent pixel.  Will be
             ignored if the color is opaque. 
      @return the grayscale value of the color pixel (in the range from 0 to 255).

  */
  public static short toGrayLevel(int pixel, int backgroundGray) {
    int a = (pixel >>> 24) & 0xFF;
    int r = (pixel >>> 16) & 0xFF;
    int g = (pixel >>>  8) & 0xFF;
    int b =   pixel        & 0xFF;
    
    if (a == 255) {             // If it's fully opaque...
        return (short) ((r + g + b) / 3);
    } else {
        // Blends the channel average with the background in proportion to alpha: (avg*a +
        // bg*(255-a))/255, written over a common denominator of 765. White at a=128 over bg 0
        // gives 765*128/765 = 128. Fully transparent black over bg 255 gives 255. Integer division
        // truncates.
        return (short) (((r + g + b) * a - 3*backgroundGray * (a - 255))/(3 * 255));
    }
  }
  
  
  /** Return the gray level of the pixel as a double; see toGrayLevel. */
  public static double getGrayValue(int pixel, int backgroundGray) {
    return (toGrayLevel(pixel, backgroundGray)); 
  }    
  

  public static int getRedChannel(int pixel) {
    return((pixel >>> 16) & 0xFF);  
  }
  
  public static int getGreenChannel(int pixel) {
    return((pixel >>> 8) & 0xFF);  
  }    

  public static int getBlueChannel(int pixel) {
    return(pixel & 0xFF);  
  }

  /** Get the alpha channel, the top 8 bits of the packed pixel. */
  public static int getAlphaChannel(int pixel) {
    return((pixel >>> 24) & 0xFF);  
  }    



  public static int packGray(int t) {
    return packRgb(t, t, t);
  }

  public static int packGray(double c) {
    return packRgb(c, c, c);
  }

  /** Get the list of strings representing the supported write formats on this Java platform.
   *
   * @param env the current unit environment.
   * @return an array of Strings giving the formats (file extensions) that we support.
   */
  private static String[] getSupportedWriteFormats(Environment env) {
    String[] s;
    // Prefers ImageIO's own list. If ImageIO is missing or the reflective call fails, the fixed
    // Android list is used; null means neither platform was found.
    if (GraphicsUtils.isImageIOAvailable()) {
      try {
        Method method = imageIOClass.getMethod("getWriterFormatNames",
                                               (Class[]) null);
        s = (String[]) method.invoke(null, (Object[]) null);
        return s;
      } catch (Exception e) {
        env.outputln("GraphicsUtils:getWriterFormatNames:\n  " + e);
      }
    }

    // Return a basic set of stuff if we know we support it but don't know
    // to ask ImageIO.
    if (GraphicsUtils.isAndroidAvailable()) {
      s = new String[4];
      s[0] = "JPEG";
      s[1] = "JPG";
      s[2] = "PNG";
      s[3] = "WEBP";
      return s;
    }

    return null;
  }

  /**
   * Given a file object that may contain a name with an extension that specifies the file
   * type, check that we can handle the extension, and return the format we can use to write.
   * Currently, this just returns the extension.
   *
   * @param destination the file to be written
   * @return The file writing format for this file, or null if we can't determine it from the extension.
   */
  public static String getFileFormat(Object destination, Environment env) {
    if (destination instanceof File) {
      // First, get the file extension.
      String localName = ((File) destination).getName();
      // The extension is whatever follows the last '.': "a.tar.png" gives "png", and "image."
      // gives an empty extension that matches nothing.
      int pos = localName.lastIndexOf('.');
      if (pos == -1) {
        env.outputln("Warning:  No extension specified on image file '" + localName +
                               "'.  Image file will probably not render correctly.");
        GraphicsUtils.printSupportedFormats(env);
        return null;
      }

      String ext = localName.substring(pos + 1);
      String[] formats = GraphicsUtils.getSupportedWriteFormats(env);
      if (formats != null) {
        for (String format : formats) {
          // Matching ignores case, but the extension is returned as written.
          if (format.equalsIgnoreCase(ext)) {
            return ext;
          }
        }
      }
      env.outputln("Warning:  unknown extension '" + ext + "' when writing image file '" +
                             ((File) destination).getName() + "'.  Image file will probably not render correctly.");
      GraphicsUtils.printSupportedFormats(env);
      // An unrecognised extension is still returned after the warning, so the write is attempted.
      // Null comes back only when there is no extension or destination is not a File.
      return ext;
    }

    env.outputln(
        "Error:  No format specified when writing image.  Image file will probably not render correctly.");
    GraphicsUtils.printSupportedFormats(env);
    return null;
  }


  /**
   * Print the supported formats for writing.
   *
   * @param env the environment to print to
   */
  private static void printSupportedFormats(Environment env) {
    env.outputln("The file formats supported for writing by your Java platform are: ");
    String[] formats = GraphicsUtils.getSupportedWriteFormats(env);
    if (formats != null) {
      for (String format : formats) {
        env.output("\"" + format + "\" ");
      }
    }
    env.outputln(".");
    env.outputln(
        "To force writing to a file without a recognized extension, instead use the method:");
    env.outputln("   g.writeFormat[\"filename\", \"format\" ... ]");
    env.outputln("      where \"format\" is one of the format strings listed above.");
  }

  /**
   * Create an appropriate type of CalriraImage given an arbitrary object containing an image.  The object
   * will be loaded dynamically at runtime and passed to the CalriraImage wrapper.
   * @param object an object containing an image of whatever type based on the current runtime platform.
   * @param source the source is used for error messages, when the image couldn't be loaded.
   * @param environment the Calrira environment, used for error messages.
   * @return a CalriraImage wrapping the image or null if it couldn't be loaded.
   */
  public static CalriraImage createImageFromObject(Object object, String source, Environment environment) {
    if (object == null) return null;

    // This is a bit tricky.  Since the classes might not exist on
    // all systems, we can't check their types directly, since just the
    // symbol '.class' would cause exceptions on systems that
    // didn't have those classes.
    if (GraphicsUtils.isBufferedImage(object)) {
      try {
        object.getClass();
        Class calriraBufferedImage = Class.forName("calrira.graphics.CalriraBufferedImage");

        if (calriraBufferedImage != null) {
          Constructor constructor = calriraBufferedImage.getConstructor(GraphicsUtils.getBufferedImageClass(), String.class);
          return (CalriraImage) constructor.newInstance(object, source);
        }
      } catch (Exception e) {
        environment.outputln("Couldn't find calrira.graphics.ImageIOImageLoader:\n  " + e);
      }
    }

    if (GraphicsUtils.isAndroidAvailable()) {
      // This branch runs whenever Android classes exist, whatever the object's type. An object
      // that is not a Bitmap fails in newInstance, is reported, and falls through to the generic
      // wrapper.
      try {
        object.getClass();
        Class calriraBitmapClass = Class.forName("calrira.android.CalriraBitmap");
        if (calriraBitmapClass != null) {
          Constructor constructor = calriraBitmapClass.getConstructor(androidBitmapClass, String.class);
          return (CalriraImage) constructor.newInstance(object, source);
        }
      } catch (Exception e) {
        environment.outputln("Couldn't find calrira.android.CalriraBitmap:\n  " + e);
      }
    }

    // Fall back on old stuff.
    try {
      object.getClass();
      Class basicImageClass = Class.forName("calrira.graphics.BasicCalriraImage");
      object.getClass();
      Class imageClass = Class.forName("java.awt.Image");

      if (basicImageClass == null) {
        return null;
      }
      Constructor constructor = basicImageClass.getConstructor(imageClass, String.class);
      return (CalriraImage) constructor.newInstance(object, source);
    } catch (Exception e) {
      environment.outputln("Couldn't find calrira.graphics.CalriraBitmap:\n  " + e);
    }
    return null;
  }


  /** If we're on Android, resolve relative files against a "calrira" folder in external storage. */
  public static File resolveFile(File f) {
    // Absolute paths and non-Android platforms are left unchanged; any reflective failure also
    // leaves f unchanged.
    if (GraphicsUtils.isAndroidAvailable() && !f.isAbsolute()) {
      try {
        f.getClass();
        Class environmentClass = Class.forName("android.os.Environment");
        if (environmentClass != null) {
          File externalStorage = (File) environmentClass.getMethod("getExternalStorageDirectory", (Class[]) null).invoke(null, (Object[]) null);
          File calriraFolder = new File(externalStorage, "calrira");
          f = new File(calriraFolder, f.toString());
        }
      } catch (Exception e) {
      }
    }
    return f;
  }


  /** Rotate the point (x,y) by the given angle about the origin (x1,y1)
      and return the new x coordinate.

      This function works only for consistent units, i.e. the units used
      should be able to be directly added together, e.g. meters and kilometers,
      but not meters and inches.
  */  
  public static Unit rotatedX(Unit x, Unit y, Unit x1, Unit y1, double angle)
      throws ConformanceException, NumericException {
    // angle is in radians. Differences are measured as y1 - y, so y grows downward. Rotating (1,0)
    // about (0,0) by PI/2 gives x 0 and y -1, up to the rounding of cos(PI/2), about 6e-17.
    DecimalNumber cs = new DecimalNumber(Math.cos(angle));
    DecimalNumber sn = new DecimalNumber(Math.sin(-angle));
    
    Unit dx = UnitMath.subtract(x, x1);
    Unit dy = UnitMath.subtract(y1, y);
    
    return UnitMath.add(UnitMath.add(x1, UnitMath.multiply(cs, dx)),
                        UnitMath.multiply(sn, dy));
  }

  /** Rotate the point (x,y) by the given angle about the origin (x1,y1)
      and return the new y coordinate.

      This function works only for consistent units, i.e. the units used
      should be able to be directly added together, e.g. meters and kilometers,
      but not meters and inches.
  */

  public static Unit rotatedY(Unit x, Unit y, Unit x1, Unit y1, double angle)
      throws ConformanceException, NumericException {
    // Uses the same conventions as rotatedX; the two together give both coordinates of
    // one rotated point.
    DecimalNumber cs = new DecimalNumber(Math.cos(angle));
    DecimalNumber sn = new DecimalNumber(Math.sin(-angle));
    
    Unit dx = UnitMath.subtract(x, x1);
    Unit dy = UnitMath.subtract(y1, y);
    
    return UnitMath.subtract(UnitMath.add(y1, UnitMath.multiply(sn, dx)),
                             UnitMath.multiply(cs, dy));
  }

  public static String toBase64(CalriraImage b, String formatString, Environment environment) throws FunctionException, WriteException, EvaluationException, StreamException {
    OutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      b.write(baos, formatString, environment);

      // The whole encoded image is held in memory before encoding.
      return Base64Codec.encode(((ByteArrayOutputStream) baos).toByteArray());

    } catch (IOException e) {
      throw new StreamException("Animation.toBase64:  IO Exception:\n  " + e.getMessage(), null);
    }
  }

  public static CalriraImage fromComplexArray(ComplexArray2D a, int width, int height, Environment environment) throws EvaluationException {
    CalriraImage img;
    img = GraphicsUtils.createImage(width, height, true, "<<From ComplexArray2D>>",
                            environment);

    final int transparent = BasicColor.TRANSPARENT.getPacked();

    // Render pixels to image
    int h = a.getHeight();
    int w = a.getWidth();

    // Check lots of conditions that can violate the assumptions
    // of the following quick code.  If any is true, zoom the
    // array to the unit window first.
    if (// The left edge of the spectrum is left of the image buffer
        a.getViewLeft() < 0.0
        ||
        // The right edge of the spectrum is right of the image buffer
        a.getViewRight() > 1.0
        ||
        // The top edge of the spectrum is above the image buffer
        a.getViewTop() < 0.0
        ||
        // The bottom edge of the spectrum is below the image buffer
        a.getViewBottom() > 1.0
        ) {
      a = a.zoom(0.0, 1.0, 0.0, 1.0);
    }

    // The image is cleared to transparent only when the array exceeds it in either dimension. Only
    // the overlapping min(w,width) by min(h,height) region is drawn.
    if (h > height || w > width) {
      // Slowly clear the whole image if the spectrum is bigger.
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          img.setPixelPacked(x, y, transparent);
    }

    int pixel;
    int visibleWidth  = (w < width  ? w : width);
    int visibleHeight = (h < height ? h : height);
    for (int y = 0; y < visibleHeight; y++) {
      // Get a single row to reduce the cost of recomputing the zoom
      // view over and over.
      ComplexArray1D row = a.getRow(y);

      for (int x = 0; x < visibleWidth; x++) {
        // packGray(double) scales by 255, so magnitude 1.0 gives full white and magnitude 0.5
        // gives 127. Magnitudes above 1 are drawn as full white.
        pixel = packGray(Math.min(row.getMagnitude(x), 1.0));
        img.setPixelPacked(x, y, pixel);
      }
    }

    return img;
  }

  private static final double logLimit = 17.0;
  
  public static CalriraImage fromSpectrum(ComplexArray2D a, int width, int height,
                                        boolean linear, boolean color, boolean center,
                                        Environment environment) throws EvaluationException {
    a = a.toSpectrum();
    CalriraImage img;
    img = GraphicsUtils.createImage(width, height, !color,
                                                   "<<From ComplexArray2D>>",
                                                   environment);

    final int transparent = BasicColor.TRANSPARENT.getPacked();

    // Determine rendering window
    int h      = a.getHeight();
    int w      = a.getWidth();
    // With centring, the zero-frequency corner is shifted to the middle. For w=5 the offset is 3,
    // so array column 0 lands at image column 3.
    int xStart = center ? (w + 1) / 2 : 0;
    int yStart = center ? (h + 1) / 2 : 0;

    if (!linear) { // Logarithmic
      a = a.zoom(
          0.0, 1.0, -Math.PI, Math.PI);
    }

    if (h > height || w > width) {
      // Slowly clear the whole image if the spectrum is bigger.
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          img.setPixelPacked(x, y, transparent);
    }

    int pixel;
    int x2, y2;
    double logMagnitude = 0.0, magnitude = 0.0;
    double gray = 0.0;

    // Linear magnitudes are divided by 255 before taking the log
    double scale = 1.0;
    if (linear) {
      scale = 1.0 / 255.0;
    }

    for (int y = 0; y < h; y++) {
      // Get a single row to reduce the cost of recomputing the zoom
      // view over and over.
      ComplexArray1D row = a.getRow(y);
      y2 = (y + yStart) % h;

      for (int x = 0; x < w; x++) {
        x2 = (x + xStart) % w;

        // Calculate pixel color
        magnitude = row.getMagnitude(x);
        // A zero magnitude gives a log of negative infinity, which falls below -logLimit and
        // becomes transparent.
        logMagnitude = Math.log(magnitude * scale);

        // logLimit 17 sets the dynamic range: magnitudes under e^-17 (about 4.1e-8, after scaling)
        // are drawn transparent. Above that, the level is sqrt((ln m + 17)/17), so m=1 gives full
        // intensity and m=e^-8.5 gives sqrt(0.5), about 0.707, or packed 180.
        if (logMagnitude < -logLimit) {
          pixel = transparent;
        } else if (color) {
          double level = (logMagnitude + logLimit) / logLimit;
          level = Math.pow(level, 0.5);
          // Red carries the phase, mapped from -PI..PI onto 0..1; green and blue carry the log
          // magnitude. toComplexFromPolar relies on exactly this layout.
          pixel = packRgb((row.getPhase(x) + Math.PI)/
                          (2*Math.PI),
                          level,
                          level);
        } else {
          gray = (logMagnitude + logLimit) / logLimit;
          gray = Math.pow(gray, 0.5);
          pixel = packGray(gray);
        }

        if (x2 < width && y2 < height)
          img.setPixelPacked(x2, y2, pixel);
      }
    }

    return img;
  }


  public static ComplexArray2D toComplexArray(CalriraImage image)
      throws EvaluationException {
    int w = image.getWidth();
    int h = image.getHeight();
    ComplexArray1D[] a = new ComplexArray1D[h];
    for (int i = 0; i < h; i++) {
      a[i] = new ComplexArray1D(w);
      for (int j = 0; j < w; j++) {
        // A background of 255 means transparent pixels read as white.
        double d = getGrayValue(image.getPixelPacked(j, i), 255); 
        a[i].setReal(j, d);
      }
    }

    return new ComplexArray2D(a);
  }
  
  /** Create a set of 2D complex arrays, one for each channel of the image */
  public static ComplexArray2D[] toChannelArrays(CalriraImage image)
      throws EvaluationException {
      ComplexArray2D[] a = new ComplexArray2D[4];
    
      // Index order is red, green, blue, alpha, matching toChannelArray and toImage.
      for (int i = 0; i <= 3; i++) {
          a[i] = toChannelArray(image, i);
      }

      return a;
  }

  public static ComplexArray2D toChannelArray(CalriraImage image, int channel)
      throws EvaluationException {
      // An out-of-range channel prints a message and returns null rather than throwing.
      if (channel < 0 || channel > 3) {
      System.err.println("GraphicsUtils.createComplexArray2DChannelFromImage:  invalid channel " + channel);
      return null;
    }

    int w = image.getWidth();
    int h = image.getHeight();
    ComplexArray1D[] a = new ComplexArray1D[h];
    for (int i = 0; i < h; i++) {
      a[i] = new ComplexArray1D(w);
      for (int j = 0; j < w; j++) {
        int pixel = image.getPixelPacked(j, i);
          double d = 0;
          switch (channel) {
              case 0:
                  d = getRedChannel(pixel);
                  break;
              case 1:
                  d = getGreenChannel(pixel);
                  break;
              case 2:
                  d = getBlueChannel(pixel);
                  break;
              case 3:
                  d = getAlphaChannel(pixel);  
                  break;
          }
        a[i].setReal(j, d);
      }
    }

    return new ComplexArray2D(a);
  }

  public static CalriraImage toImage(ComplexArray2D[] a, Environment env)
      throws EvaluationException {
    // Dimensions come from the first array, and at least three arrays of that size are required.
    // Alpha is used only when a fourth array is present; otherwise pixels are opaque.
    final int w = a[0].getWidth();
    final int h = a[0].getHeight();

    CalriraImage image = createImage(w, h, false, "combined", env);

    boolean hasAlpha = (a.length > 3);
    
    for (int y=0; y<h; y++)
    {
      for (int x=0; x<w; x++)
      {
        int alpha = 255;
        // Rounds and then clamps each channel: 127.5 becomes 128, 300.4 becomes 255, and -2
        // becomes 0.
        int r = clampChannel((int) Math.round(a[0].getValue(y, x)));
        int g = clampChannel((int) Math.round(a[1].getValue(y, x)));
        int b = clampChannel((int) Math.round(a[2].getValue(y, x)));
        if (hasAlpha)
            alpha = clampChannel((int) Math.round(a[3].getValue(y, x)));
        image.setPixelPacked(x, y, packArgb(r, g, b, alpha));
      }
    }

    return image;
  }
  
  public static int clampChannel(int c) {
      if (c < 0) return 0;
      if (c > 255) return 255;
      
      return c;
  }


  public static CalriraImage applyFilter(CalriraImage image, double radius, Environment env) throws EvaluationException {
      return toImage(applyFilter(toChannelArrays(image), radius), env);
      
  }
      

  public static ComplexArray2D[] applyFilter(ComplexArray2D[] a, double radius)
     throws EvaluationException {
      FilterKernel w = FilterKernel.create(radius);
      ComplexArray2D[] results = new ComplexArray2D[a.length];

      for (int i = 0; i < a.length; i++) {
          // Applies the kernel along rows, transposes, applies it again, and transposes back, so
          // one 1-D kernel filters both axes and the result keeps the input's orientation. Every
          // channel, alpha included, is filtered.
          results[i] = a[i].convolve(w).transpose().convolve(w).transpose();
      }
      
      return results;
  }


  public static CalriraImage applyFilterPair(CalriraImage image, double radius1, double amount, Environment env) throws EvaluationException {
      return toImage(applyFilterPair(toChannelArrays(image), radius1, amount), env);      
  }
  
  public static ComplexArray2D[] applyFilterPair(ComplexArray2D[] a, double radius1, double amount) throws EvaluationException {
      // Only the first three channels are kept, so toImage receives no alpha array and the result
      // is fully opaque.
      int comps = Math.min(3, a.length);
      ComplexArray2D[] results = new ComplexArray2D[comps];
      ComplexArray2D[] filtered = applyFilter(a, radius1);
      ComplexArray2D temp;
      
      for (int i = 0; i < comps; i++) {
          // Each channel becomes a + amount*(a - blurred). For example, a pixel of 100 whose
          // blurred value is 80 gives 110 with amount=0.5. toImage clamps any overshoot to
          // 0..255.
          temp = a[i].subtract(filtered[i]);
          temp.scale(amount);
          temp.add(a[i]);
          
          results[i] = temp;
      }
      
      return results;
          
  }

  public static CalriraImage roundTripImage(CalriraImage image, Environment env)
    throws EvaluationException {
      ComplexArray2D[] bands = toChannelArrays(image);
      ComplexArray2D[] results = transformChannels(bands);
      return toImage(results, env);
  }
        

  public static ComplexArray2D[] transformChannels(ComplexArray2D[] a) throws EvaluationException {
      return transformChannelArrays(a, ArrayTransform.DEFAULT, false);
  }
  
  public static CalriraImage transformImage(CalriraImage image, ArrayTransform trans, boolean includeAlpha, Environment env)
    throws EvaluationException {
      ComplexArray2D[] bands = toChannelArrays(image);
      ComplexArray2D[] results = transformChannelArrays(bands, trans, includeAlpha);
      return toImage(results, env);
  }
        

  public static ComplexArray2D[] transformChannelArrays(ComplexArray2D[] a, ArrayTransform trans, boolean includeAlpha) throws EvaluationException {
      int chans = 3;
      if (includeAlpha) chans = 4;
    
      // Alpha is transformed only when includeAlpha is set; otherwise three arrays are returned
      // and toImage makes every pixel opaque.
      int comps = Math.min(a.length, chans);
      ComplexArray2D[] results = new ComplexArray2D[comps];

      for (int i = 0; i < comps; i++) {
          results[i] = a[i].transform(trans);
      }

      return results;
  }

  public static ComplexArray2D toComplexFromPolar(CalriraImage image, boolean center)
      throws EvaluationException {
    final int w = image.getWidth();
    final int h = image.getHeight();

    ComplexArray1D[] a = new ComplexArray1D[h];
    int xStart = center ? (w + 1) / 2 : 0;
    int yStart = center ? (h + 1) / 2 : 0;

    int x2, y2;
    double mag = 0.0, mag2 = 0.0;
    double phase = 0.0;
    final double twoPi = 2 * Math.PI;

    for (int i = 0; i < h; i++)
      a[i] = new ComplexArray1D(w);

    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int pixel = image.getPixelPacked(x, y);

        // Magnitude is stored logarithmically in the green channel
        mag = getGreenChannel(pixel)/255.0;
        
        // Inverts the colour mapping of fromSpectrum: green g/255 was sqrt((ln m + 17)/17), so m =
        // exp(17*g*g - 17), and multiplying by 255 undoes the linear 1/255 scale. Green 255
        // decodes to 255; green 0 decodes to 255*e^-17, so transparent or black pixels still give
        // a tiny nonzero magnitude rather than zero.
        mag2 = Math.exp(logLimit * mag * mag - logLimit);
        mag2 = mag2 * 255.0;
        
        // Phase -PI to PI, stored in the red channel
        phase = getRedChannel(pixel);
        // Red 0 maps to -PI and red 255 to +PI, the inverse of the phase encoding in fromSpectrum.
        phase = ((phase / 255.0) * twoPi - Math.PI);
          
        // Subtracting the start offset undoes the centring shift; adding w first keeps the operand
        // of % non-negative. For w=5, xStart=3: x=0 goes to 2, x=3 goes to 0.
        x2 = (x - xStart + w) % w;
        y2 = (y - yStart + h) % h;
        
        mag = mag2;
        a[y2].set(x2, mag * Math.cos(phase),
                     mag * Math.sin(phase));
      }
    }

    return new ComplexArray2D(a);
  }

  
  public static CalriraImage flipHorizontal(CalriraImage image, Environment env) throws EvaluationException {
    final int w = image.getWidth();
    final int h = image.getHeight();
    CalriraImage image2 = createImage(w, h, false, "flipped " + image.getSource(), env);
    
    for (int i=0; i<h; i++)
      for (int j=0; j<w; j++)
          image2.setPixelPacked(w-j-1, i, image.getPixelPacked(j, i));

      return image2;
  }
  
  public static CalriraImage flipVertical(CalriraImage image, Environment env) throws EvaluationException {
    final int w = image.getWidth();
    final int h = image.getHeight();
    CalriraImage image2 = createImage(w, h, false, "flipped " + image.getSource(), env);
    
    for (int i=0; i<h; i++)
      for (int j=0; j<w; j++)
          image2.setPixelPacked(j, h-i-1, image.getPixelPacked(j, i));

      return image2;
  }

    
  private static final DecimalFormat decimalFormat;

  static {
    // Always use '.' as the decimal separator, regardless of locale.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    symbols.setDecimalSeparator('.');
    // "#.###" gives up to three decimals with no trailing zeros: 0.5 prints "0.5" and 1.0 prints
    // "1".
    decimalFormat = new DecimalFormat("#.###", symbols);
  }
}
