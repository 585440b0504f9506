/*
 * Builds a ProcessImageDTO from an IData holding width, height and image bytes, and can locate and
 * crop away a uniform border. When coordinates are requested, the bytes are decoded and the
 * top-left pixel's color is taken as the background. An RGBImageFilter callback then records the
 * bounding box of all other pixels in this instance's fields. That box is copied into the DTO and,
 * if cropping is asked for, the image is cut from the box's start corner and re-encoded as PNG.
 * The coordinate fields and flags are never reset, so later images on the same instance compare
 * against earlier bounds.
 */
package wm.monitor;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.monitor.common.util.Debug;
import com.wm.monitor.dto.ProcessImageDTO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

public class ImageData {

	/**
	 * Bounding box written by filterRGB. The flags mark that a start or end has been seen, so a
	 * real coordinate of 0 is told apart from the initial value. yCoordinateEnd needs no flag
	 * because every non-background pixel overwrites it.
	 */
	private int xCoordinateStart = 0;
	private int yCoordinateStart = 0;
	private int xCoordinateEnd = 0;
	private int yCoordinateEnd = 0;
	private boolean isXCoordinateStartSet;
	private boolean isXCoordinateEndSet;
	private boolean isYCoordinateStartSet;

	public ProcessImageDTO getImageData(IData imageIData, boolean calculateImageCoordinates, boolean isCropImage) {
		try {
			ProcessImageDTO imageDTO = new ProcessImageDTO();
			int width = 0;
			int height = 0;
			byte[] imageBytes = null;
			// A missing width or height stays 0. A value that is not an Integer throws
			// ClassCastException, and the method then returns null through the catch.
			if (ValuesEmulator.get(imageIData, "width") != null) {
				width = (Integer) ValuesEmulator.get(imageIData, "width");
			}
			if (ValuesEmulator.get(imageIData, "height") != null) {
				height = (Integer) ValuesEmulator.get(imageIData, "height");
			}
			imageDTO.setWidth(width);
			imageDTO.setHeight(height);
			if (ValuesEmulator.get(imageIData, "imageByteArray") != null) {
				imageBytes = (byte[]) ValuesEmulator.get(imageIData, "imageByteArray");
			}
			imageDTO.setImageBytes(imageBytes);
			if (imageBytes == null) {
				// error no image byte
				Debug.logDebugPlus(4, 908, 119, "imageBYTES is NULL");
				return null;
			} else {
				Debug.logDebugPlus(4, 1000, 119, "imageBYTES is not NULL");
			}
			// Without this flag the bytes are never decoded, and the DTO carries only the input
			// values.
			if (calculateImageCoordinates) {
				imageDTO = this.getUpdatedImageDTO(imageDTO, calculateImageCoordinates, isCropImage);
			}
			return imageDTO;
		} catch (Exception e) {
			Debug.logDebugPlus(4, 1000, 119, "Exception at getImage " + e.getStackTrace());
		}
		return null;
	}

	private ProcessImageDTO getUpdatedImageDTO(ProcessImageDTO imageDTO, boolean calculateImageCoordinates, boolean isCropImage) throws IOException {
		BufferedImage bufferedImageFromBytes = this.getBufferedImageFromBytes(imageDTO.getImageBytes());
		this.applyFilterAndSetCroppingCoordinates(imageDTO, bufferedImageFromBytes);
		// Example: in a 10x10 image with content first in row 2 and leftmost in column 3, the crop
		// starts at (3,2) and is 7x8. The end coordinates play no part, so the crop runs to the
		// right and bottom edges. Its size comes from the IData width and height, not from the
		// decoded image.
		if (isCropImage) {
			BufferedImage croppedImage = Scalr.crop(bufferedImageFromBytes, xCoordinateStart, yCoordinateStart, imageDTO.getWidth() - xCoordinateStart, imageDTO.getHeight() - yCoordinateStart, Scalr.OP_ANTIALIAS);
			byte[] croppedImageBytes = this.getBytesFromImage(croppedImage);
			imageDTO.setWidth(imageDTO.getWidth() - xCoordinateStart);
			imageDTO.setHeight(imageDTO.getHeight() - yCoordinateStart);
			imageDTO.setImageBytes(croppedImageBytes);
		}
		return imageDTO;
	}

	private void applyFilterAndSetCroppingCoordinates(ProcessImageDTO imageDTO, BufferedImage bufferedImageFromBytes) {
		try {
			// Any failure here is only logged and leaves the fields at their earlier values, and
			// getUpdatedImageDTO still crops with them.
			int color = bufferedImageFromBytes.getRGB(0, 0);
			Image filteredImage = this.createFilteredImage(bufferedImageFromBytes, new Color(color));
			// Drawing the filtered image is what pulls its pixels through filterRGB, and the
			// rendered buffer is then discarded.
			this.drawImage(filteredImage);
			imageDTO.setxCoordinateStart(xCoordinateStart);
			imageDTO.setyCoordinateStart(yCoordinateStart);
			imageDTO.setxCoordinateEnd(xCoordinateEnd);
			imageDTO.setyCoordinateEnd(yCoordinateEnd);
		} catch (Exception e) {
			Debug.logDebugPlus(4, 908, 119, "Execption: filteredImage " + e.getMessage());
			e.printStackTrace();
		}
	}

	private BufferedImage getBufferedImageFromBytes(final byte[] imageStream) throws IOException {
		InputStream in = new ByteArrayInputStream(imageStream);
		BufferedImage bufferedImageFromBytes = ImageIO.read(in);
		return bufferedImageFromBytes;
	}

	private byte[] getBytesFromImage(BufferedImage image) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", baos);
		baos.flush();
		byte[] imageByteArray = baos.toByteArray();
		baos.close();
		return imageByteArray;
	}

	private Image createFilteredImage(BufferedImage bufferedImg, final Color color) {
		ImageFilter filter = new RGBImageFilter() {

			// the color we are looking for... Alpha bits are set to opaque
			public int markerRGB = color.getRGB() | 0xFF000000;

			public final int filterRGB(int x, int y, int rgb) {
				if (rgb != markerRGB) {
					// The x bounds are a true minimum and maximum. yStart keeps the row of the
					// first hit and yEnd the row of the last, which are the top and bottom rows
					// when pixels arrive in row order.
					if (!isXCoordinateStartSet || x < xCoordinateStart) {
						xCoordinateStart = x;
						isXCoordinateStartSet = true;
					}
					if (!isYCoordinateStartSet) {
						yCoordinateStart = y;
						isYCoordinateStartSet = true;
					}
					if (!isXCoordinateEndSet || x > xCoordinateEnd) {
						xCoordinateEnd = x;
						isXCoordinateEndSet = true;
					}
					yCoordinateEnd = y;
					// Pixels are never altered, since both branches return rgb unchanged.
					return rgb;
				} else {
					return rgb;
				}
			}
		};

		ImageProducer ip = new FilteredImageSource(bufferedImg.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}

	private void drawImage(Image image) {
		BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = bufferedImage.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
	}

}
