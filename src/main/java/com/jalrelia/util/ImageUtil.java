/*
 * Reads an image file with the first ImageIO reader that recognises it. It scales the image down
 * to fit a square bound while keeping its proportions. It then writes the result to a stream owned
 * by the caller, in the source format or as PNG.
 */
package com.jalrelia.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 图片工具类
 * 
 */
public class ImageUtil {

	/**
	 * 生成缩略图：按比例缩放，使宽和高都不超过size（小图不放大），以原图格式写入输出流（无法识别格式时用png）
	 * 
	 * @param file
	 *            图片文件路径
	 * @param size
	 *            缩略图最大边长（像素）
	 * @param os
	 *            缩略图输出流（不关闭）
	 * @throws IOException
	 *             文件不是可识别的图片或读写失败
	 */
	public static void zoomPicture(String file, int size, OutputStream os) throws IOException {
		String formatName = null;
		BufferedImage source = null;
		ImageInputStream iis = ImageIO.createImageInputStream(new File(file));
		// createImageInputStream returns null when no stream provider handles a File, and that
		// case is reported as an IOException.
		if (null == iis) {
			throw new IOException("无法读取图片文件：" + file);
		}
		try {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) {
				throw new IOException("不是可识别的图片：" + file);
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis, true, true);
				formatName = reader.getFormatName().toLowerCase();
				// Only the first image is read, so an animated GIF gives a single frame.
				source = reader.read(0);
			} finally {
				reader.dispose();
			}
		} finally {
			iis.close();
		}

		int width = source.getWidth();
		int height = source.getHeight();
		// Example: 800x600 with size 200 gives scale 0.25 and a 200x150 thumbnail; a 100x50 image
		// keeps scale 1 and its original size.
		double scale = Math.min(1.0, (double) size / Math.max(width, height));
		// The minimum of 1 keeps thin images drawable: 1000x1 at size 100 would otherwise round to
		// a height of 0.
		int newWidth = Math.max(1, (int) Math.round(width * scale));
		int newHeight = Math.max(1, (int) Math.round(height * scale));

		boolean jpeg = "jpeg".equals(formatName) || "jpg".equals(formatName);
		if (!jpeg && !"png".equals(formatName) && !"bmp".equals(formatName) && !"gif".equals(formatName)) {
			// Any reader format other than jpeg, jpg, png, bmp or gif is written as PNG.
			formatName = "png";
		}
		// jpeg不支持透明通道
		int imageType = jpeg || "bmp".equals(formatName) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage thumbnail = new BufferedImage(newWidth, newHeight, imageType);
		Graphics2D g = thumbnail.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			if (imageType == BufferedImage.TYPE_INT_RGB) {
				// Without the white fill, transparent source pixels would come out black in the
				// RGB image.
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, newWidth, newHeight);
			}
			g.drawImage(source, 0, 0, newWidth, newHeight, null);
		} finally {
			g.dispose();
		}
		if (!ImageIO.write(thumbnail, formatName, os)) {
			throw new IOException("无法写入缩略图，格式：" + formatName);
		}
	}
}
