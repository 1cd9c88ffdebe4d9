/*
 * Draws a text string into a new transparent ARGB bitmap of a given size. The public renderString
 * overloads set up a Paint with colour, alpha, an optional drop shadow and a typeface, then hand
 * the canvas to drawSingleLineString or drawMultilineString. The multi-line path wraps words to
 * the bitmap width and falls back to the single-line path when everything fits on one line. Both
 * drawing paths measure the sample string to get a line height, and compare the integer alignment
 * with the enum's ordinals.
 */
package com.dalbetro.japppipe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class ADStringRenderer {
	
	/**
	 * Measured instead of the real text, so vertical placement does not depend on which letters
	 * the string contains.
	 */
	public static final String sampleString = "Ag";
	/**
	 * Callers pass alignment as an int that is compared with these ordinals (0 Left, 1 Center, 2
	 * Right); any other value is drawn centred.
	 */
	public static enum ADStringRendererAlignment { Left, Center, Right }
	
    static public Bitmap renderString(String strToRender, int width, int height, String fontName, int fontSize, 
    		int alignment, int red, int green, int blue, int alpha, 
    		float fontSOX, float fontSOY, int fontSORed, int fontSOGreen, int fontSOBlue, int fontSOAlpha) 
    {
    	// Single-line form; the spacing of 125 passed on has no effect, because allowedLines is 1.
    	return renderString(strToRender, width, height, fontName, fontSize, alignment, red, green, blue, alpha, fontSOX,
    			fontSOY, fontSORed, fontSOGreen, fontSOBlue, fontSOAlpha, 1 /*lines*/, 125 /*line spacing*/);
    }
    
    static public Bitmap renderString(String strToRender, int width, int height, 
    		String fontName, int fontSize, int alignment, int red, int green, int blue, int alpha,
    		float fontSOX, float fontSOY, int fontSORed, int fontSOGreen, int fontSOBlue, int fontSOAlpha,
        int allowedLines, int lineSpacing)
    {
        ADLog.d("ADStringRenderer", "asapppipe", "called renderString with strToRender: " + strToRender + " width: " + width + " height: " + height + " fontName: " + fontName +
                " size: " + fontSize + " r: " + red + " g: " + green + " b: " + blue + " alpha: " + alpha);
    	
    	// No bitmap is made for null text or a non-positive size; the caller gets null.
    	if (strToRender == null || width <= 0 || height <= 0) {
    		return null;
    	}
    	
        Bitmap stringImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas renderCanvas = new Canvas(stringImage);
        Paint renderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        renderPaint.setColor(Color.rgb(red, green, blue));
        // Color.rgb gives full opacity, so the alpha only takes effect because it is set after
        // setColor.
        renderPaint.setAlpha(alpha);
        renderPaint.setTextSize(fontSize);

        // A shadow is added only when an offset is positive; the offsets are truncated to whole
        // pixels and the blur radius is fixed at 1.
        if (fontSOX > 0 || fontSOY > 0) {
            renderPaint.setShadowLayer(1.0f, (int)(fontSOX), (int)(fontSOY), Color.argb(fontSOAlpha, fontSORed, fontSOGreen, fontSOBlue));
        }

        // Any name containing Helvetica maps to the system sans-serif face, bold when the name
        // also contains Bold; every other name is loaded as a font file from the app's assets
        // through the main activity.
        if (fontName.indexOf("Helvetica") >= 0) {
            boolean bold = fontName.indexOf("Bold") >= 0;
            Typeface tf = Typeface.create(Typeface.SANS_SERIF, (bold) ? Typeface.BOLD : Typeface.NORMAL);
            renderPaint.setTypeface(tf);
        } else {
            renderPaint.setTypeface(Typeface.createFromAsset(ADMainActivity.getMainActivity().getAssets(), fontName));
        }

        // Any allowedLines other than 1, including 0, goes through word wrapping.
        if (allowedLines == 1) {
        	drawSingleLineString(strToRender, renderCanvas, width, height, renderPaint, alignment);
        } else {
        	drawMultilineString(strToRender, renderCanvas, width, height, renderPaint, alignment, allowedLines, lineSpacing);
        }
        
        return stringImage;
    }
    
    private static void drawSingleLineString(final String lineToDraw, final Canvas canvas, final int width, final int height, final Paint painter, final int alignment) {
        Rect stringBounds = new Rect();
        painter.getTextBounds(sampleString, 0, sampleString.length(), stringBounds);
        
        // The baseline sits half the sample height below the vertical centre: a height of 40 and a
        // sample height of 20 give y = 30.
        int x = 0, y = (height + stringBounds.height()) / 2;
        if (alignment == ADStringRendererAlignment.Left.ordinal()) {
        	painter.setTextAlign(Paint.Align.LEFT);
        	x = 0;
        } else if (alignment == ADStringRendererAlignment.Right.ordinal() ) {
        	painter.setTextAlign(Paint.Align.RIGHT);
        	x = width;
        } else {
        	painter.setTextAlign(Paint.Align.CENTER);
        	x = width / 2;
        }
        canvas.drawText(lineToDraw, x, y, painter);
    }
    
    private static void drawMultilineString(final String rawLine, final Canvas canvas, final int width, final int height, final Paint painter, final int alignment,
    										final int allowedLines, final int lineSpacing) 
    {
    	Rect stringBounds = new Rect();
    	// Splitting on single spaces means a run of spaces yields empty words.
    	String[] words = rawLine.split(" ");
    	// One extra slot: the first line starts empty, so a too-wide first word moves to the next line.
    	String[] lines = new String[words.length + 1];
    	int lineHeight = 0; //Actual height of each line of text.
    	
        painter.getTextBounds(sampleString, 0, sampleString.length(), stringBounds);
        int x = 0;
        if (alignment == ADStringRendererAlignment.Left.ordinal()) {
        	painter.setTextAlign(Paint.Align.LEFT);
        	x = 0;
        } else if (alignment == ADStringRendererAlignment.Right.ordinal() ) {
        	painter.setTextAlign(Paint.Align.RIGHT);
        	x = width;
        } else {
        	painter.setTextAlign(Paint.Align.CENTER);
        	x = width / 2;
        }
        
        lineHeight = stringBounds.height();
        if (lineSpacing > 100) {
        	// With lineSpacing 125 and a sample height of 20, lineHeight becomes 25; values of 100
        	// or less keep the plain sample height, so lines are never packed tighter than that.
        	lineHeight = (int)((lineSpacing / 100.0) * stringBounds.height());
        }
        
        int line = 0;
    	lines[line] = "";
        for (int i = 0; i < words.length; i++) {
        	// Words are joined by one space; no line starts with one.
        	String lineToPlace = lines[line].isEmpty() ? words[i] : lines[line] + " " + words[i];
            painter.getTextBounds(lineToPlace, 0, lineToPlace.length(), stringBounds);
            // A line keeps a word only if its measured width is strictly less than the bitmap
            // width.
            if (stringBounds.width() < width) {
            	lines[line] = lineToPlace;
            } else {
            	// An allowedLines of 0 means no limit. At most allowedLines lines are drawn; the
            	// words past the last of them are left out.
            	if (line + 1 == allowedLines) {
            		break;
            	}
            	line += 1;
            	lines[line] = words[i];
            }
        }
        
        // When nothing wrapped, the original string is drawn unchanged through the single-line
        // path, with its vertical centring.
        if (line + 1 <= 1) {
            drawSingleLineString(rawLine, canvas, width, height, painter, alignment);
        } else {
        	// The block of lines is centred; y is the first line's baseline, one lineHeight below
        	// the block's top. Lines that do not fit extend past the top or bottom edge of the bitmap.
        	int y = (height - (lineHeight * (line + 1))) / 2 + lineHeight;
	        for (int i = 0; i < line + 1; i++) {
	        	canvas.drawText(lines[i], x, y, painter);
	        	y += lineHeight;
	        }
        }
    }
}
