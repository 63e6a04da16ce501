/*
 * Renders a stream of numbered drawing commands into up to 40 off-screen layers, each a
 * BufferedImage with its own Graphics2D, and reports which rectangle of the visible layer changed,
 * in the parent's coordinates. executeCommand dispatches on cmd.command to helpers that draw
 * frames, arrows, scroll bars, list rows, buttons, text and cached images. Most of these helpers
 * end up in fillRect, drawHorizontalLine and drawVerticalLine. The mirrored and mirroring flags
 * let the outermost helper of a call chain reflect its x coordinates once; nested helpers then see
 * mirroring set and draw the already flipped values unchanged. Images arrive through command 6
 * into a static cache keyed by id. A draw for a missing id records it for getPendingId and
 * takePendingId. Command 25 opens an in-place text field, and commitEdit sends its contents back
 * through the MessageSender.
 */
package com.obterel.javaclient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JTextField;

public class RenderPanel extends BasePanel
{
/**
 * Returns true when the panel is narrower than 1024 pixels. It uses the current component width,
 * which is 0 before any bounds are set, so an unplaced panel reports true.
 */
public boolean isSmallScreen()
{
	if( getWidth() < 1024 ) return true;
	return false;
}

/**
 * Allocates a fixed 40-slot layer table. Slots are filled only by command 1, so every other
 * command expects its target slot to have been created first.
 */
public RenderPanel( int viewNumber, ClientSession session )
{
	super(viewNumber);
	layers=new Layer[40];
	this.session=session;
}

/**
 * Indexed by cmd.target and, for copies, by cmd.param. Slot 0 is the base layer: its image is the
 * back buffer, and creating it sizes and places the panel.
 */
Layer[] layers;
boolean active=false;
/**
 * The sum of offset and origin translates layer coordinates into the parent's coordinates, both
 * for setBounds and for each dirty rectangle returned. Command 20 sets origin.
 */
Point offset=new Point(0,0);
Point origin=new Point(0,0);
// mirrored: the current layer is drawn right-to-left; mirroring: coordinates were already flipped by the caller
boolean mirroring=false;
/**
 * Most commands reload this from the target layer's own flag before drawing. It therefore follows
 * the layer being drawn, not a panel-wide setting.
 */
boolean mirrored=false;
/**
 * These ids are static, so all panels share them. When command 1 creates layer 0, currentOwner is
 * compared with baseId to decide whether the shared image cache is cleared.
 */
static int baseId=-1;
static int tempId=-1;
static int currentOwner=-1;
/**
 * Maps Integer image ids to CachedImage entries. Because the map is static, clearing or evicting
 * from one panel affects every panel.
 */
static Map imageCache=new LinkedHashMap();
/**
 * -1 means no layer is shown. Draw helpers return a dirty rectangle only when they drew into this
 * layer.
 */
int visibleLayer=-1;
TextRenderer textRenderer;
Rectangle bounds=new Rectangle();
ClientSession session;

/**
 * Drops every layer's image and then the table itself. After this call, every command that touches
 * layers fails, so it must be the last use of the panel.
 */
void releaseLayers()
{
	for( int iI=0; iI<layers.length; iI++ )
		if( layers[iI]!=null )
		{
			layers[iI].image=null;
			layers[iI]=null;
		}
	layers=null;
}

@Override
public BufferedImage getBackBuffer()
{
	// Requires that command 1 has already created layer 0.
	return layers[0].image;
}

@Override
public void onUpdate( )
{
}

/**
 * Copies a width×height block from layer cmd.target (the source) to layer cmd.param (the
 * destination). It returns the destination rectangle only when the destination is the visible
 * layer.
 */
Rectangle copyRegion( DrawCommand cmd )
{
	Rectangle result;
	int sourceX=cmd.left;
	int sourceY=cmd.top;
	int width=cmd.right-cmd.left;
	int height=cmd.bottom-cmd.top;
	int destX=cmd.destX;
	int destY=cmd.destY;
	boolean changed=false;
	// Flips when the current layer is mirrored and no outer helper has flipped yet, or when the
	// destination layer is mirrored. For example, sourceX 100 with width 50 becomes 1023-150 =
	// 873. A corner exactly at (0,0) is left unflipped.
	if( (!mirroring && mirrored) || layers[cmd.param].mirrored )
	{
		if( sourceX!=0 || sourceY!=0 ) sourceX=1023-(sourceX+width);
		if( destX!=0 || destY!=0 ) destX=1023-(destX+width);
		mirroring=true;
		changed=true;
	}
	Layer sourceLayer=layers[cmd.target];
	Layer destLayer=layers[cmd.param];
	if( cmd.target!=cmd.param )
		destLayer.graphics.drawImage(sourceLayer.image, destX, destY, destX+width, destY+height, sourceX, sourceY, sourceX+width, sourceY+height, null );
	else
	{
		// Rectangle.intersection returns an empty rectangle rather than null for disjoint
		// rectangles. So the temporary copy below is taken whenever the source starts above the
		// destination. That keeps rows from being overwritten before they are read when copying
		// downward within one layer.
		Rectangle r1=new Rectangle(sourceX, sourceY, width, height);
		Rectangle r2=new Rectangle(destX, destY, width, height);
		if( r1.intersection(r2)!=null && r1.y<r2.y )
		{
			// The buffer is one pixel larger in each direction, but only the width×height area is
			// written to it and read back from it.
			BufferedImage im=new BufferedImage(width+1, height+1, BufferedImage.TYPE_INT_RGB);
			im.getGraphics().drawImage(sourceLayer.image, 0, 0, width, height, sourceX, sourceY, sourceX+width, sourceY+height, null );
			destLayer.graphics.drawImage(im, destX, destY, destX+width, destY+height, 0, 0, width, height, null );
		}
		else
			destLayer.graphics.drawImage(sourceLayer.image, destX, destY, destX+width, destY+height, sourceX, sourceY, sourceX+width, sourceY+height, null );
	}
	// Clears mirroring only if this method set it, so an outer helper's flip stays in effect.
	if( changed ) mirroring=false;
	// The rectangle is in layer coordinates; executeCommand adds offset and origin.
	if( cmd.param==visibleLayer ) result=new Rectangle(destX, destY, width, height);
	else result=null;
	return result;
}

/**
 * pendingId holds the id of the last image a draw found missing, or -1. pendingTaken makes
 * takePendingId hand each miss out only once.
 */
int pendingId=-1;
boolean pendingTaken=false;

public int getPendingId( )
{
	return pendingId;
}

/**
 * Returns pendingId the first time after a miss and -1 on later calls until another miss resets
 * the flag. The value itself may already be -1 if cacheImage has since received that image.
 */
public int takePendingId( )
{
	if( pendingTaken ) return -1;
	pendingTaken=true;
	return pendingId;
}

/**
 * Draws a cached image at cmd.destX and cmd.destY into layer cmd.target. On a miss it draws
 * nothing and records the id as pending.
 */
Rectangle drawCachedImage( DrawCommand cmd )
{
	// Param 1 evicts the id before lookup. The draw then always misses and the id becomes pending.
	if( cmd.param==1 ) imageCache.remove(new Integer(cmd.imageId));
	Rectangle result=null;
	CachedImage image=(CachedImage)imageCache.get(new Integer(cmd.imageId));
	if( image==null )
	{
		// Zeroing param means that if the same command object is run again, it will not evict the
		// image again.
		cmd.param=0;
		pendingId=cmd.imageId;
		pendingTaken=false;
		return result;
	}
	pendingId=-1;
	int x=cmd.destX;
	int width;
	// Type 1 takes its width from the decoded AWT image. Other types use the width stored by
	// cacheImage.
	if( image.type==1 ) width=image.image.getWidth(null);
	else width=image.width;
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		x=1023-(x+width);
		mirroring=true;
		changed=true;
	}
	Layer layer=layers[cmd.target];
	// Types 1 and 2 hold an AWT Image. With transparent>0, drawImage fills the image's transparent
	// pixels with the command's RGB color.
	if( image.type==1 || image.type==2 )
	{
		if( cmd.transparent>0 )
		{
			Color backgroundColor=new Color(cmd.red, cmd.green, cmd.blue);
			layer.graphics.drawImage(image.image, x, cmd.destY, backgroundColor, null);
		}
		else
			layer.graphics.drawImage(image.image, x, cmd.destY, null);
	}
	else
	{
		// Raw RGB path: three bytes per pixel, row-major. The source rectangle is forced to the
		// whole image starting at cmd.left and cmd.top.
		int offset=0;
		int sourceWidth, sourceHeight;
		sourceWidth=image.width;
		sourceHeight=image.height;
		cmd.bottom=cmd.top+sourceHeight;
		cmd.right=cmd.left+sourceWidth;
		// Requires three bytes per pixel. The long cast keeps the product from overflowing int.
		// For example, a 100×50 image needs 15000 bytes; with fewer, or with no pixels at all,
		// nothing is drawn.
		if( image.pixels==null || offset+(long)(cmd.bottom-cmd.top)*(cmd.right-cmd.left)*3>image.pixels.length )
		{
			if( changed ) mirroring=false;
			return null;
		}
		Shape shape=layer.graphics.getClip();
		for( int iI=0; iI<cmd.bottom-cmd.top; iI++ )
		{
			int pi=offset+((cmd.top+iI)*sourceWidth+cmd.left)*3;
			int pj=((cmd.destY+iI)*layer.bounds.width+x)*3;
			for( int iJ=0; iJ<cmd.right-cmd.left; iJ++ )
			{
				// Stops the current row as soon as the source index leaves the pixel array.
				if( pi<0 || pi+2>=image.pixels.length ) break;
				int r=image.pixels[pi]&0xFF;
				int g=image.pixels[pi+1]&0xFF;
				int b=image.pixels[pi+2]&0xFF;
				// When the image is marked transparent, pixels that exactly match the key color
				// are skipped.
				if( !image.transparent || r!=image.keyRed || g!=image.keyGreen || b!=image.keyBlue )
				{
					int color=0xFF000000|(r<<16)|(g<<8)|b;
					int px=x+iJ;
					int py=cmd.destY+iI;
					// setRGB writes straight into the image and ignores the Graphics clip. So each
					// pixel is checked against the image bounds and the current clip shape here.
					if( px>=0 && py>=0 && px<layer.image.getWidth() && py<layer.image.getHeight()
						&& (shape==null || shape.contains(px, py)) ) layer.image.setRGB(px, py, color);
				}
				pi+=3;
				pj+=3;
			}
		}
	}
	if( cmd.target==visibleLayer ) result=new Rectangle(x, cmd.destY, cmd.right-cmd.left, cmd.bottom-cmd.top);
	if( changed ) mirroring=false;
	return result;
}

/**
 * Reads four bytes as a big-endian int. For example, bytes 0,0,1,2 give 258.
 */
int readInt( byte[] imageData, int i )
{
	return ((imageData[i]&0xFF)<<24)|((imageData[i+1]&0xFF)<<16)|((imageData[i+2]&0xFF)<<8)|(imageData[i+3]&0xFF);
}

/**
 * Builds a CachedImage from cmd.data and stores it under cmd.imageId. The image type comes from
 * cmd.target.
 */
void cacheImage( DrawCommand cmd )
{
	int i=0;
	CachedImage image=new CachedImage();
	image.type=cmd.target;
	image.id=cmd.imageId;
	if( image.id==8 ) i=0;
	decode:
	{
		switch( image.type )
		{
		case 0:
		{
			// Type 0 layout: width, height and the data offset (4 bytes each), a flag byte, key
			// red, green and blue, and a 4-byte pixel type. That is 20 header bytes, which this
			// check requires, along with a size that fits the array.
			if( cmd.data==null || cmd.size<i+20 || cmd.size>cmd.data.length ) return;
			image.width=readInt(cmd.data, i);
			i+=4;
			image.height=readInt(cmd.data, i);
			i+=4;
			int dataOfs=readInt(cmd.data, i);
			i+=4;
			// The pixel data runs from dataOfs to cmd.size, so the offset must lie inside that
			// range.
			if( dataOfs<0 || dataOfs>cmd.size ) return;
			// A flag byte of exactly 128 disables the key color. Any other value makes key-colored
			// pixels transparent when drawn.
			if( (cmd.data[i]&0xFF)==128 ) image.transparent=false;
			else image.transparent=true;
			i++;
			image.keyRed=cmd.data[i++]&0xFF;
			image.keyGreen=cmd.data[i++]&0xFF;
			image.keyBlue=cmd.data[i++]&0xFF;
			int type=readInt(cmd.data, i);
			i+=4;
			// Pixel type 1 is followed by a 256-entry palette of 768 bytes. Each byte from dataOfs
			// on is an index into it. For example, index 5 copies palette bytes paletteOfs+15 to
			// paletteOfs+17.
			if( type==1 )
			{
				// palette-indexed pixels expanded to RGB triples
				int pixelCount=cmd.size-dataOfs;
				int paletteOfs=i;
				i+=256*3;
				// Only checks that the palette fits within the array. The index bytes are bounded
				// by cmd.size, which was checked against the array length above.
				if( i>cmd.data.length ) return;
				image.pixels=new byte[pixelCount*3];
				int index=0;
				for( int j=dataOfs; j<cmd.size; j++ )
				{
					int colorIndex=cmd.data[j]&0xFF;
					image.pixels[index]=cmd.data[colorIndex*3+paletteOfs];
					image.pixels[index+1]=cmd.data[colorIndex*3+1+paletteOfs];
					image.pixels[index+2]=cmd.data[colorIndex*3+2+paletteOfs];
					index+=3;
				}
			}
			else
			{
				// Any other pixel type copies the bytes from dataOfs to cmd.size unchanged as RGB
				// triples.
				image.pixels=new byte[cmd.size-dataOfs];
				System.arraycopy(cmd.data, dataOfs, image.pixels, 0, cmd.size-dataOfs);
			}
			// Leaves the labeled block, skipping the ImageIcon decoding that follows the switch.
			break decode;
		}
		case 1:
		case 2:
		{
			// Types 1 and 2 fall out of the switch and decode the whole byte array as an image
			// through ImageIcon. Width and height are then read from the decoded image.
			break;
		}
		default:
			// Unknown types are still cached, with neither pixels nor an image. Drawing one goes
			// down the raw path and returns null there.
			break decode;
		}
		image.image=new ImageIcon(cmd.data).getImage();
		image.width=image.image.getWidth(null);
		image.height=image.image.getHeight(null);
	}
	// Receiving the awaited image clears the pending id.
	if( pendingId==cmd.imageId ) pendingId=-1;
	// Replaces any existing entry with the same id.
	imageCache.put(new Integer(cmd.imageId), image);
}

MessageSender sender;

public void setSender( MessageSender p )
{
	sender=p;
}

/**
 * Runs one command against the layers. It returns the changed area of the visible layer, copied
 * and shifted by offset plus origin, or null.
 */
Rectangle executeCommand( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer;
	switch( cmd.command )
	{
	case 1:
	{
		// A zero-width or zero-height request becomes a 1×1 layer at (0,0), so the layer always
		// has a non-empty image.
		if( cmd.right-cmd.left==0 || cmd.bottom-cmd.top==0 )
		{
			cmd.right=1;
			cmd.left=0;
			cmd.bottom=1;
			cmd.top=0;
		}
		if( cmd.target==5 );
		layers[cmd.target] = new Layer( this, cmd.left, cmd.top, cmd.right, cmd.bottom, cmd.param );
		// Creating layer 0 places and sizes the panel in the parent, sizes the text renderer's
		// area, marks the panel active and records the command's owner.
		if( cmd.target==0 )
		{
			int x=cmd.left+offset.x+origin.x;
			int y=cmd.top+offset.y+origin.y;
			setBounds(x, y, cmd.right-cmd.left, cmd.bottom-cmd.top);
			bounds.setRect(x, y, cmd.right-cmd.left, cmd.bottom-cmd.top);
			textRenderer=Messages.getInstance().getTextRenderer();
			textRenderer.setArea(layers[cmd.target].bounds.width, layers[cmd.target].bounds.height);
			active=true;
			currentOwner=cmd.ownerId;
			if( currentOwner!=baseId ) imageCache.clear(); // a new owner invalidates the cached images
		}
		break;
	}
	case 2:
	{
		// Later commands on this slot fail until command 1 creates it again.
		layers[cmd.target]=null;
		if( cmd.target==5 );
		if( cmd.target==0 ) active=false;
		break;
	}
	case 3:
	{
		// A copy takes its mirror state from the source layer. copyRegion also flips when the
		// destination layer is mirrored.
		mirrored=layers[cmd.target].mirrored;
		if( cmd.param==5 );
		result=copyRegion(cmd);
		// A translated result starting beyond x 1024 is discarded.
		if( result!=null && result.x>1024 ) result=null;
		break;
	}
	case 5:
	{
		mirrored=layers[cmd.target].mirrored;
		layer=layers[cmd.target];
		int sourceWidth=cmd.right-cmd.left;
		int sourceHeight=cmd.bottom-cmd.top;
		// Sets the clip for later drawing on this layer. When mirrored, the clip is reflected:
		// left 100 and right 150 give x 873 with width 50.
		if( !mirroring && mirrored ) layer.graphics.setClip(1023-cmd.right, cmd.top, sourceWidth, sourceHeight);
		else layer.graphics.setClip(cmd.left, cmd.top, sourceWidth, sourceHeight);
		break;
	}
	case 11:
	{
		layer=layers[cmd.target];
		mirrored=layers[cmd.target].mirrored;
		fillRect(layer.graphics, cmd.left, cmd.top, 1, 1);
		if( cmd.target==visibleLayer ) result=new Rectangle(cmd.left, cmd.top, 1, 1);
		break;
	}
	case 10:
	{
		mirrored=layers[cmd.target].mirrored;
		result=drawCachedImage(cmd);
		break;
	}
	case 14:
	{
		mirrored=layers[cmd.target].mirrored;
		switch( cmd.param )
		{
		case 1:
			result=drawSunkenFrame(cmd);
			break;
		case 2:
			result=drawRaisedFrame(cmd);
			break;
		}
		break;
	}
	case 8:
	{
		mirrored=layers[cmd.target].mirrored;
		layer=layers[cmd.target];
		int width=cmd.right-cmd.left;
		int height=cmd.bottom-cmd.top;
		int x=cmd.left;
		// Param 1 paints a horizontal gradient from a darker to a brighter shade of the current
		// color. The next line restores a solid paint in that color.
		if( cmd.param==1 )
		{
			Color dark=layer.graphics.getColor().darker();
			Color light=layer.graphics.getColor().brighter();
			GradientPaint gradient=new GradientPaint(x, cmd.top, dark, x+width, cmd.top, light);
			layer.graphics.setPaint(gradient);
		}
		fillRect(layer.graphics, x, cmd.top, width, height);
		layer.graphics.setPaint(layer.graphics.getColor());
		if( cmd.target==visibleLayer ) result=new Rectangle(cmd.left, cmd.top, width, height);
		break;
	}
	case 6:
	{
		cacheImage(cmd);
		break;
	}
	case 7:
	{
		mirrored=layers[cmd.target].mirrored;
		drawDottedLine(layers[cmd.target].graphics, cmd.left, cmd.top, cmd.right, cmd.bottom, cmd.param);
		if( cmd.target==visibleLayer ) result=new Rectangle(cmd.left, cmd.top, cmd.right-cmd.left, cmd.bottom-cmd.top);
		break;
	}
	case 4:
	{
		layer=layers[cmd.target];
		mirrored=layers[cmd.target].mirrored;
		// Style 1 sets the drawing color; any other style sets the background color.
		if( cmd.style==1 ) layer.graphics.setColor(new Color(cmd.red, cmd.green, cmd.blue));
		else layer.graphics.setBackground(new Color(cmd.red, cmd.green, cmd.blue));
		break;
	}
	case 16:
	{
		mirrored=layers[cmd.target].mirrored;
		result=drawArrow(cmd);
		break;
	}
	case 21:
	{
		mirrored=layers[cmd.target].mirrored;
		layer=layers[0];
		// bounds keeps the old size while layer 0 gets the new size from cmd.left and cmd.top. The
		// new blank image and Graphics replace the old ones, so content, color and clip on layer 0
		// are lost.
		bounds.setSize(layer.bounds.width, layer.bounds.height);
		layer.bounds.width=cmd.left;
		layer.bounds.height=cmd.top;
		setSize(layer.bounds.width, layer.bounds.height);
		layer.image=new BufferedImage(layer.bounds.width, layer.bounds.height, BufferedImage.TYPE_INT_RGB);
		layer.graphics=(Graphics2D)layer.image.getGraphics();
		if( isVisible() && visibleLayer>=0 ) result=layers[visibleLayer].bounds;
		break;
	}
	case 17:
	{
		mirrored=layers[cmd.target].mirrored;
		result=drawScrollBar(cmd);
		break;
	}
	case 18:
	{
		mirrored=layers[cmd.target].mirrored;
		result=drawListItem(cmd);
		break;
	}
	case 13:
	{
		layer=layers[cmd.target];
		mirrored=layers[cmd.target].mirrored;
		layer.drawMode=cmd.param;
		if( cmd.style==1 ) layer.drawModeActive=true;
		else layer.drawModeActive=false;
		break;
	}
	case 20:
	{
		mirrored=layers[cmd.target].mirrored;
		// bounds keeps the old position before origin moves. The panel is then relocated to offset
		// plus the new origin.
		bounds.setLocation(offset.x+origin.x, offset.y+origin.y);
		origin.x=cmd.left;
		origin.y=cmd.top;
		setLocation(offset.x+origin.x, offset.y+origin.y);
		if( isVisible() && visibleLayer>=0 ) result=layers[visibleLayer].bounds;
		break;
	}
	case 9:
	case 22:
	{
		mirrored=layers[cmd.target].mirrored;
		// drawText hides the text when cmd.imageId is 22 and cmd.option is non-zero.
		result=drawText(cmd);
		break;
	}
	case 19:
	{
		layer=layers[cmd.target];
		mirrored=layers[cmd.target].mirrored;
		if( cmd.param==1 )
		{
			// Showing a layer makes it the one whose changes are reported, sizes the panel to it
			// and reports the whole layer as changed.
			visibleLayer=cmd.target;
			setSize(layer.bounds.width, layer.bounds.height);
			result=layer.bounds;
			setVisible(true);
		}
		else
		{
			setVisible(false);
			visibleLayer=-1;
		}
		break;
	}
	case 15:
	{
		mirrored=layers[cmd.target].mirrored;
		switch( cmd.param )
		{
		case 1:
		{
			result=drawTextItem(cmd);
			break;
		}
		case 2:
		{
			result=drawButton(cmd);
			break;
		}
		case 3:
		{
			// Param 3 with text draws a labeled icon; without text it draws just the icon.
			if( cmd.data!=null && cmd.data.length!=0 ) result=drawLabeledButton(cmd);
			else result=drawIcon(cmd);
			break;
		}
		}
		break;
	}
	case 23:
	{
		// The mirror flag is written only to layer 1.
		if( cmd.param==1 ) mirrored=true;
		else mirrored=false;
		layers[1].mirrored=mirrored;
		break;
	}
	case 24:
	{
		boolean visible=false;
		// Targets 1 and 3 show both the session overlay and this panel. Any other target hides
		// both.
		if( cmd.target==1 || cmd.target==3 ) visible=true;
		session.setOverlayVisible(visible);
		setVisible(visible);
		break;
	}
	case 25:
	{
		showEditor(cmd);
		break;
	}
	}
	if( result!=null )
	{
		// Copies before translating so that a layer's own bounds object is never shifted. For
		// example, (10,20) with offset (0,0) and origin (300,40) becomes (310,60).
		result=new Rectangle(result);
		result.x+=offset.x+origin.x;
		result.y+=offset.y+origin.y;
	}
	return result;
}

void setClipRegion( Graphics g, int x, int y, int width, int height )
{
	// Reflects the clip the same way fillRect reflects a rectangle.
	if( !mirroring && mirrored ) g.setClip(1023-(x+width), y, width, height);
	else g.setClip(x, y, width, height);
}

/**
 * This is the core of the mirror protocol. When mirrored and not already flipped, the rectangle is
 * reflected: x 10 with width 5 becomes 1023-15 = 1008. mirroring is cleared again only if this
 * call set it.
 */
void fillRect( Graphics g, int x, int y, int width, int height )
{
	boolean changed=false;
	if( !mirroring && mirrored ) {
		x = 1023 - ( x + width );
		changed = mirroring = true;
	}
	g.fillRect( x, y, width, height );
	if( changed ) mirroring = false;
}

/**
 * Decodes cmd.data and draws it in font cmd.param&0x3F, clipped to the command box. Bits 0xc0 of
 * param become the ctrl flag. Empty data draws nothing.
 */
Rectangle drawText( DrawCommand cmd )
{
	int left=cmd.left;
	int width=cmd.right-cmd.left;
	Rectangle result=null;
	String text="";
	if( cmd.data.length == 0 ) return null;
	try { text=Dialogs.decodeString(cmd.data, 0, cmd.data.length); }
	catch( java.io.UnsupportedEncodingException e ) { e.printStackTrace(); }
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		// Mirroring uses the measured text width, capped at the box width, so the text's right end
		// maps to the reflected left edge.
		int tlen=textRenderer.getTextWidth(text, cmd.param, false);
		if( tlen>width ) tlen=width;
		left=1023-(left+tlen);
		mirroring=true;
		changed=true;
	}
	Layer layer=layers[cmd.target];
	int clipWidth=cmd.right-cmd.left;
	int clipHeight=cmd.bottom-cmd.top;
	boolean ctrl=(cmd.param&0xc0)>0;
	textRenderer.setArea(layer.bounds.width, layer.bounds.height);
	Shape shape=layer.graphics.getClip();
	Rectangle r2=layer.graphics.getClipBounds();
	Rectangle r1=new Rectangle(left, cmd.top, clipWidth, clipHeight);
	// Intersects the box with the layer's existing clip. With no clip, the box alone is used; the
	// original clip is restored after drawing.
	if( r2!=null ) r2=r1.intersection(r2);
	if( r2==null ) layer.graphics.setClip(r1);
	else layer.graphics.setClip(r2);
	int textWidth=0;
	int hidden=0;
	if( cmd.imageId==22 ) hidden=cmd.option;
	if( hidden==0 )
		textWidth=textRenderer.drawText(layer.graphics, cmd.param&0x3F, left, cmd.top, text, ctrl);
	layer.graphics.setClip(shape);
	// The reported height is a fixed 40. The rectangle uses the unmirrored left edge and the drawn
	// width, which is 0 when the text is hidden.
	if( cmd.target==visibleLayer ) result=new Rectangle(cmd.left, cmd.top, textWidth, 40);
	if( changed ) mirroring=false;
	return result;
}

/**
 * Draws a cached image through drawCachedImage using a synthetic command. The image's key color
 * becomes the background color that types 1 and 2 use for their transparent pixels. A missing id
 * becomes pending.
 */
void drawImageAt( int target, int x, int y, int id )
{
	DrawCommand cmd=new DrawCommand();
	CachedImage image=(CachedImage)imageCache.get(new Integer(id));
	cmd.left=cmd.top=cmd.right=cmd.bottom=0;
	cmd.destX=x;
	cmd.destY=y;
	cmd.imageId=id;
	cmd.transparent=cmd.red=cmd.green=cmd.blue=0;
	cmd.target=target;
	if( image!=null )
	{
		cmd.right=image.width;
		cmd.bottom=image.height;
		cmd.transparent=image.transparent?1:0;
		cmd.red=image.keyRed;
		cmd.green=image.keyGreen;
		cmd.blue=image.keyBlue;
	}
	drawCachedImage(cmd);
}

/**
 * Draws one list or tree row for styles 1 to 5: connector lines, an expander box, an optional
 * check box, the item image and the text. cmd.option is the number of indent columns, cmd.state a
 * bit mask of columns, and cmd.value holds flags.
 */
Rectangle drawListItem( DrawCommand cmd )
{
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	int right=cmd.right;
	int bottom=cmd.bottom;
	textRenderer.setArea(layer.bounds.width, layer.bounds.height);
	String text="";
	try { text=Dialogs.decodeString(cmd.data, 0, cmd.data.length); }
	catch( UnsupportedEncodingException e ) { e.printStackTrace(); }
	int textLen=textRenderer.getTextWidth(text, cmd.param, false);
	textRenderer.getTextHeight(cmd.option);
	int type=cmd.style;
	int columnCount=cmd.option;
	int levels=cmd.state;
	int flags=cmd.value;
	int imageId=cmd.imageId;
	if( type==1 || type==2 || type==3 || type==4 || type==5 )
	{
		// Flag 0x100000 leaves the background unfilled and also suppresses the focus bevel further
		// down.
		if( (flags&0x100000)==0 )
		{
			layer.graphics.setColor(lightColor);
			fillRect(layer.graphics, left, top, right-left, bottom-top);
		}
		layer.graphics.setColor(borderColor);
		int x=left+2+4;
		int mask=0x80000000;
		// Columns are 20 pixels wide. For style 1, each column whose bit is set, counted down from
		// the top bit, gets a vertical connector. With two columns and left 0, x visits 6 and 26
		// and ends at 46, then drops to 42.
		for( int iI=0; iI<columnCount; iI++ )
		{
			if( type==1 && (levels&(mask>>>iI))!=0 )
				drawDottedLine(layer.graphics, x, top+1, x, bottom, 0);
			x+=20;
		}
		x-=4;
		// Flag 0x40000 draws a 9×9 expander box at (x, top+3) with a horizontal stroke. Flag
		// 0x20000 clear adds the vertical stroke through it.
		if( (flags&0x40000)!=0 )
		{
			layer.graphics.setColor(Color.black);
			drawDottedLine(layer.graphics, x+2, top+7, x+7, top+7, 1);
			if( (flags&0x20000)==0 ) drawDottedLine(layer.graphics, x+4, top+5, x+4, top+10, 1);
			layer.graphics.setColor(borderColor);
			drawBevel(layer.graphics, x, top+4-1, x+5+4-x, top+9+4-1-(top+4-1), 1);
			if( type==1 )
			{
				Stroke stroke=layer.graphics.getStroke();
				layer.graphics.setStroke(dashStroke);
				drawDottedLine(layer.graphics, x+5+5, top+7, x+11+5, top+7, 1);
				layer.graphics.setStroke(stroke);
				if( columnCount>0 ) drawDottedLine(layer.graphics, x+4, top, x+4, top+3, 1);
				// Flag 0x80000 clear continues the vertical connector below the box to top+16.
				if( (flags&524288)==0 ) drawDottedLine(layer.graphics, x+4, top+8+3, x+4, top+16, 0);
			}
		} else
			if( type==1 )
			{
				layer.graphics.setColor(borderColor);
				drawDottedLine(layer.graphics, x+5+1, top+7, x+11+5, top+7, 0);
				// Without an expander, flag 0x80000 clear draws the connector through the full
				// row; set, it stops at the middle.
				if( (flags&0x80000)==0 ) drawDottedLine(layer.graphics, x+4, top, x+4, top+16, 0);
				else drawDottedLine(layer.graphics, x+4, top, x+4, top+8+-1, 1);
			}
		Color color=layer.graphics.getColor();
		// Styles 3 and 4 draw a 12×12 box at x+16. Flag 0x400000 fills it with the face color and
		// flag 0x200000 adds a mark drawn with arrow style 9.
		if( type==3 || type==4 )
		{
			DrawCommand sf=new DrawCommand();
			x+=16;
			int y=top+1+1;
			if( (flags&0x400000)!=0 )
			{
				Color bfColor=layer.graphics.getColor();
				layer.graphics.setColor(faceColor);
				fillRect(layer.graphics, x, y, 14-2, 14-2);
				layer.graphics.setColor(bfColor);
			}
			sf.target=cmd.target;
			sf.left=x;
			sf.top=y;
			sf.right=x+14-2;
			sf.bottom=y+14-2;
			drawRaisedFrame(sf);
			if( (flags&0x200000)!=0 )
			{
				layer.graphics.setColor(Color.black);
				sf.style=9;
				sf.size=4;
				sf.left=x+6;
				sf.top=y+12-3;
				drawArrow(sf);
			}
		}
		layer.graphics.setColor(color);
		// Style 5 moves x back 10 and draws no image. Other styles advance 16 and draw the image
		// given by cmd.imageId.
		if( type==5 ) x-=10; else
		{
			x+=16;
			imageId=cmd.imageId;
			drawImageAt(cmd.target, x, top, imageId);
		}
		// Flag 2 fills a highlight behind the text, from x+18 with width textLen+4, and switches
		// the text to the light color.
		if( (flags&2)!=0 )
		{
			Color color2=new Color(0x31, 0x6a, 0xc5);
			layer.graphics.setColor(color2);
			fillRect(layer.graphics, x+18, top, x+textLen+22-(x+18), bottom-top);
			layer.graphics.setColor(lightColor);
		}
		else layer.graphics.setColor(Color.black);
		drawTextAt(layer, cmd.param, x+20, top, text, false);
		// Flag 4 draws a dotted bevel around the text area, yellow when highlighted, unless flag
		// 0x100000 is set.
		if( (flags&4)!=0 )
		{
			if( (flags&2)!=0 ) layer.graphics.setColor(Color.yellow);
			else layer.graphics.setColor(Color.black);

			Stroke stroke=layer.graphics.getStroke();
			layer.graphics.setStroke(dashStroke);
			if( (flags&0x100000)==0 ) drawBevel(layer.graphics, x+18, top, x+textLen+22-(x+18), bottom-top, 0);
			layer.graphics.setStroke(stroke);
		}
	}
	// List rows never report a dirty rectangle themselves.
	return null;
}

/**
 * When mirrored, reflects x using the text's measured width, so the text keeps its extent on the
 * opposite side.
 */
void drawTextAt( Layer layer, int fontId, int x, int y, String text, boolean ctrl )
{
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		x=1023-(x+textRenderer.getTextWidth(text, fontId, ctrl));
		mirroring=true;
		changed=true;
	}
	textRenderer.drawText(layer.graphics, fontId, x, y, text, ctrl);
	if( changed ) mirroring=false;
}

/**
 * Draws a flat one-pixel border in borderColor and fills the inside with faceColor. For left 0 and
 * right 17, the fill starts at 1 and is 15 wide.
 */
void drawEdge( Graphics2D gc, int left, int top, int right, int bottom )
{
	gc.setColor(borderColor);
	drawBevel(gc, left, top, right-left, bottom-top, 1);
	gc.setColor(faceColor);
	fillRect(gc, left+1, top+1, right-1-(left+1), bottom-1-(top+1));
}

/**
 * Style 1 only: two square end buttons with arrows, a light grey track between them and a thumb
 * frame. cmd.option 1 selects horizontal. The button size equals the bar's thickness.
 */
Rectangle drawScrollBar( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	int right=cmd.right;
	int bottom=cmd.bottom;
	int width=right-left;
	int height=bottom-top;
	boolean horizontal=cmd.option==1;
	int buttonSize=horizontal?bottom-top:right-left;
	int type=cmd.style;
	int begin=cmd.state;
	int size=cmd.value;
	int flags=cmd.extra;
	DrawCommand sf=new DrawCommand();
	sf.target=cmd.target;
	if( type==1 )
	{
		if( horizontal )
		{
			// Flags 0x40 and 0x80 draw the first and second button as a flat edge instead of a
			// sunken frame.
			if( (flags&0x40)!=0 ) drawEdge(layer.graphics, left, top, left+buttonSize, bottom);
			else
			{
				sf.left=left;
				sf.top=top;
				sf.right=left+buttonSize;
				sf.bottom=bottom;
				drawSunkenFrame(sf);
			}
			layer.graphics.setColor(Color.black);
			sf.style=3;
			sf.left=left+6;
			sf.top=(bottom+top)/2;
			sf.size=4;
			drawArrow(sf);
			if( (flags&0x80)!=0 ) drawEdge(layer.graphics, right-buttonSize, top, right, bottom);
			else
			{
				sf.left=right-buttonSize;
				sf.top=top;
				sf.right=right;
				sf.bottom=bottom;
				drawSunkenFrame(sf);
			}
			layer.graphics.setColor(Color.black);
			sf.style=4;
			sf.left=right-7;
			sf.top=(bottom+top)/2;
			sf.size=4;
			drawArrow(sf);
		}
		else
		{
			if( (flags&0x40)!=0 ) drawEdge(layer.graphics, left, top, right, top+buttonSize);
			else
			{
				sf.left=left;
				sf.top=top;
				sf.right=right;
				sf.bottom=top+buttonSize;
				drawSunkenFrame(sf);
			}
			layer.graphics.setColor(Color.black);
			sf.style=1;
			sf.left=(right+left)/2;
			sf.top=top+6;
			sf.size=4;
			drawArrow(sf);
			if( (flags&0x80)!=0 ) drawEdge(layer.graphics, left, bottom-buttonSize, right, bottom);
			else
			{
				sf.left=left;
				sf.top=bottom-buttonSize;
				sf.right=right;
				sf.bottom=bottom;
				drawSunkenFrame(sf);
			}
			layer.graphics.setColor(Color.black);
			sf.style=2;
			sf.left=(right+left)/2;
			sf.top=bottom-7;
			sf.size=4;
			drawArrow(sf);
		}

		Color color=new Color(0xec, 0xec, 0xec);
		layer.graphics.setColor(color);
		// The thumb starts cmd.state pixels from the bar's own left or top edge, buttons included,
		// and is cmd.value long. For a vertical bar at top 0, state 16 and value 40 give a thumb
		// from 16 to 56.
		if( horizontal )
		{
			fillRect(layer.graphics, left+buttonSize, top, right-buttonSize-(left+buttonSize), bottom-top);
			sf.left=left+begin;
			sf.top=top;
			sf.right=left+begin+size;
			sf.bottom=bottom;
			drawSunkenFrame(sf);
		}
		else
		{
			fillRect(layer.graphics, left, top+buttonSize, right-left, bottom-buttonSize-(top+buttonSize));
			sf.left=left;
			sf.top=top+begin;
			sf.right=right;
			sf.bottom=top+begin+size;
			drawSunkenFrame(sf);
		}
		if( cmd.target==visibleLayer ) result=new Rectangle(left, top, width, height);
	}
	return result;
}

/**
 * Draws a small glyph anchored at (cmd.left, cmd.top) from cmd.size rows of lines. Styles 1 to 4
 * are triangles pointing up, down, left and right. Style 9 is two diagonal strokes meeting at the
 * anchor, and style 10 is two crossing diagonal bands. It always returns null.
 */
Rectangle drawArrow( DrawCommand cmd )
{
	int x=cmd.left;
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		// Only the anchor point is reflected. The nested line calls then see mirroring set and do
		// not flip again.
		x=1023-x;
		changed=true;
		mirroring=true;
	}
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int y=cmd.top;
	int size=cmd.size;
	switch( cmd.style )
	{
	case 2:
	{
		for( int iI=0; iI<size; iI++ )
			drawDottedLine(layer.graphics, x-iI, y-iI, x+iI+1, y-iI, 1);
		break;
	}
	case 1:
	{
		for( int iI=0; iI<size; iI++ )
			drawDottedLine(layer.graphics, x-iI, y+iI, x+iI+1, y+iI, 1);
		break;
	}
	case 3:
	{
		for( int iI=0; iI<size; iI++ )
			drawDottedLine(layer.graphics, x+iI, y-iI, x+iI, y+iI+1, 1);
		break;
	}
	case 4:
	{
		for( int iI=0; iI<size; iI++ )
			drawDottedLine(layer.graphics, x-iI, y-iI, x-iI, y+iI+1, 1);
		break;
	}
	case 9:
	{
		for( int iI=size-1; iI>0; iI-- )
			drawDottedLine(layer.graphics, x-iI, y-iI, x-iI, y-iI+2, 1);
		for( int iI=0; iI<size; iI++ )
			drawDottedLine(layer.graphics, x+iI, y-iI-2, x+iI, y-iI, 1);
		break;
	}
	case 10:
	{
		// Band thickness is (size+1)/3. For size 7 that is 2, and the bands start at x-4 and x+4
		// and move one pixel toward each other per row.
		int thickness=(size+1)/3;
		int x1=x-size/2-(thickness+1)/2;
		int y1=y-size/2;
		int x2=x+size/2+(thickness+1)/2;
		for( int iI=0; iI<size; iI++ )
		{
			drawDottedLine(layer.graphics, x1, y1, x1+thickness, y1, 1);
			drawDottedLine(layer.graphics, x2-thickness, y1, x2, y1, 1);
			x1++;
			x2--;
			y1++;
		}
		break;
	}
	}
	if( changed ) mirroring=false;
	return result;
}

/**
 * Style 1 only: a raised frame, a text area and a 17-pixel box on the right holding a down arrow.
 * It changes the coordinates, style and size fields of the command passed in.
 */
Rectangle drawButton( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	int right=cmd.right;
	int bottom=cmd.bottom;
	int width=right-left;
	int height=bottom-top;
	textRenderer.setArea(layer.bounds.width, layer.bounds.height);
	String text="";
	try { text=new String(cmd.data, 0, cmd.data.length, "ISO-8859-1"); }
	catch( UnsupportedEncodingException e ) { e.printStackTrace(); }
	textRenderer.getTextWidth(text,cmd.option,false);
	textRenderer.getTextHeight(cmd.option);
	int state=cmd.state;
	if( cmd.style==1 )
	{
		drawRaisedFrame(cmd);
		Color tempColor=new Color(0x31, 0x6a, 0xc5);
		// State bit 4 fills the text area with a highlight and later adds a dotted yellow bevel.
		// Otherwise bit 1 selects a light fill instead of the face color.
		if( (state&4)!=0 )
		{
			layer.graphics.setColor(tempColor);
			fillRect(layer.graphics, left+3, top+3, right-3-17-(left+3), bottom-3-(top+3));
		}
		else
		{
			if( (state&1)==0 ) layer.graphics.setColor(faceColor);
			else layer.graphics.setColor(lightColor);
			fillRect(layer.graphics, left+2, top+2, right-2-(left+2), bottom-2-(top+2));
		}
		if( (state&2)!=0 ) layer.graphics.setColor(lightColor);
		else layer.graphics.setColor(darkColor);
		Shape shape=layer.graphics.getClip();
		int x=left+6;
		int y=top+3;
		// Clips the text to the area between the left padding and the right box.
		setClipRegion(layer.graphics, x, y, right-left-12-17, bottom-top);
		drawTextAt(layer, cmd.option, x, y, text, false);
		layer.graphics.setClip(shape);
		if( (state&4)!=0 )
		{
			layer.graphics.setColor(Color.yellow);
			Stroke stroke=layer.graphics.getStroke();
			layer.graphics.setStroke(dashStroke);
			drawBevel(layer.graphics, left+3, top+3, right-3-17-(left+3), bottom-3-(top+3), 1);
			layer.graphics.setStroke(stroke);
		}
		// State bit 16 draws the right box as a flat edge; otherwise it is a sunken frame.
		if( (state&16)!=0 ) drawEdge(layer.graphics, right-17-2, top+2, right-2, bottom-2);
		else
		{
			cmd.left=right-17-2;
			cmd.top=top+2;
			cmd.right=right-2;
			cmd.bottom=bottom-2;
			drawSunkenFrame(cmd);
		}
		// With state bit 1 clear, a light copy of the arrow is drawn one pixel right and down
		// first, then the arrow in textColor over it. With the bit set, a single black arrow is
		// drawn.
		if( (cmd.state&1)!=0 ) layer.graphics.setColor(Color.black);
		else
		{
			layer.graphics.setColor(lightColor);
			cmd.style=2;
			cmd.size=4;
			cmd.left=right-10;
			cmd.top=(top+bottom)/2+2;
			drawArrow(cmd);
			layer.graphics.setColor(textColor);
		}
		cmd.style=2;
		cmd.size=4;
		cmd.left=right-11;
		cmd.top=(top+bottom)/2+1;
		drawArrow(cmd);
		if( cmd.target==visibleLayer ) result=new Rectangle(left, top, width, height);
	}
	return result;
}

/**
 * Style 1 draws a 12-pixel rounded outline from short segments, with a small filled mark when
 * state bit 2 is set. Style 2 draws a 14-pixel raised square with a check stroke for bit 2. Any
 * other style draws nothing. It always returns null.
 */
Rectangle drawIcon( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	if( cmd.style==1 )
	{
		if( (cmd.state&1)!=0 ) layer.graphics.setColor(lightColor);
		else layer.graphics.setColor(faceColor);
		fillRect(layer.graphics, left+2, top+2, 12-3, 12-3);
		layer.graphics.setColor(borderColor);
		drawDottedLine(layer.graphics, left+4, top, left+8, top, 1);
		drawDottedLine(layer.graphics, left+2, top+1, left+12-2, top+1, 1);
		drawDottedLine(layer.graphics, left, top+4, left, top+8, 1);
		drawDottedLine(layer.graphics, left+1, top+2, left+1, top+12-2, 1);
		layer.graphics.setColor(shadeColor);
		drawDottedLine(layer.graphics, left+4, top+1, left+8, top+1, 1);
		drawDottedLine(layer.graphics, left+1, top+4, left+1, top+8, 1);
		drawDottedLine(layer.graphics, left+2, top+2, left+4, top+2, 1);
		drawDottedLine(layer.graphics, left+2, top+2, left+2, top+4, 1);
		drawDottedLine(layer.graphics, left+8, top+2, left+12-2, top+2, 1);
		drawDottedLine(layer.graphics, left+2, top+8, left+3, top+8, 1);
		layer.graphics.setColor(faceColor);
		drawDottedLine(layer.graphics, left+2, top+12-3, left+4, top+12-3, 1);
		drawDottedLine(layer.graphics, left+4, top+12-2, left+8, top+12-2, 1);
		drawDottedLine(layer.graphics, left+8, top+12-3, left+12-2, top+12-3, 1);
		drawDottedLine(layer.graphics, left+12-3, top+8, left+12-3, top+12-2, 1);
		drawDottedLine(layer.graphics, left+12-2, top+4, left+12-2, top+8, 1);
		drawDottedLine(layer.graphics, left+12-3, top+3, left+12-2, top+3, 1);
		drawDottedLine(layer.graphics, left+12-2, top+12-2, left+12-1, top+12-2, 1);
		layer.graphics.setColor(lightColor);
		drawDottedLine(layer.graphics, left+4, top+11, left+8, top+11, 1);
		drawDottedLine(layer.graphics, left+12-1, top+4, left+12-1, top+8, 1);
		// The mark is two overlapping rectangles, black when state bit 1 is set and light
		// otherwise.
		if( (cmd.state&2)!=0 )
		{
			if( (cmd.state&1)!=0 ) layer.graphics.setColor(Color.black);
			else layer.graphics.setColor(lightColor);
			fillRect(layer.graphics, left+5, top+4, 2, 4);
			fillRect(layer.graphics, left+4, top+5, 4, 2);
		}
	}
	else
	{
		if( cmd.style==2 )
		{
			cmd.left=left;
			cmd.top=top;
			cmd.right=left+14;
			cmd.bottom=top+14;
			drawRaisedFrame(cmd);
			if( (cmd.state&1)!=0 ) layer.graphics.setColor(lightColor);
			else layer.graphics.setColor(faceColor);
			fillRect(layer.graphics, left+2, top+2, 14-3, 14-4);
			if( (cmd.state&2)!=0 )
			{
				if( (cmd.state&1)!=0 ) layer.graphics.setColor(Color.black);
				else layer.graphics.setColor(shadeColor);
				top+=14;
				drawDottedLine(layer.graphics, left+4, top-5, left+4, top-7, 1);
				drawDottedLine(layer.graphics, left+5, top-4, left+5, top-6, 1);
				drawDottedLine(layer.graphics, left+6, top-3, left+6, top-5, 1);
				drawDottedLine(layer.graphics, left+7, top-4, left+7, top-6, 1);
				drawDottedLine(layer.graphics, left+8, top-5, left+8, top-7, 1);
				drawDottedLine(layer.graphics, left+9, top-6, left+9, top-8, 1);
				drawDottedLine(layer.graphics, left+10, top-7, left+10, top-9, 1);
			}
		}
	}
	return result;
}

/**
 * Draws an icon with its label to the right. cmd.top is the vertical center of the row, and the
 * icon and text are each centered on it. Styles other than 1 and 2 draw nothing.
 */
Rectangle drawLabeledButton( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	layer.graphics.getColor();
	layer.graphics.getBackground();
	textRenderer.setArea(layer.bounds.width, layer.bounds.height);
	String text="";
	try { text=new String(cmd.data, 0, cmd.data.length, "ISO-8859-1"); }
	catch( UnsupportedEncodingException e ) { e.printStackTrace(); }
	int textWidth=textRenderer.getTextWidth(text, cmd.option, false);
	int textHeight=textRenderer.getTextHeight(cmd.option);
	int iconSize;
	int iconMargin;
	if( cmd.style==1 )
	{
		iconSize=12;
		iconMargin=18;
	}
	else
	{
		if( cmd.style==2 )
		{
			iconSize=14;
			iconMargin=20;
		}
		else return null;
	}
	cmd.top=top-iconSize/2;
	drawIcon(cmd);
	int x=left+iconMargin;
	int y=top-textHeight/2;
	if( textWidth>0 )
	{
		// Without state bit 1, the label gets a white copy offset by one pixel and is then drawn
		// in textColor; with the bit, it is black. State bit 4 adds a dotted bevel around the
		// label.
		if( (cmd.state&1)==0 )
		{
			if( cmd.style==4 || cmd.style==5 ); else
			{
				layer.graphics.setColor(Color.white);
				drawTextAt(layer, cmd.option, x+1, y+1, text, false);
			}
			layer.graphics.setColor(textColor);
		} else
			layer.graphics.setColor(Color.black);
		drawTextAt(layer, cmd.option, x, y, text, false);
		if( (cmd.state&4)!=0 ) drawBevel(layer.graphics, x-2, y, x+textWidth+2-(x-2), textHeight, 0);
	}
	// The reported area covers only the label, not the icon.
	if( cmd.target==visibleLayer ) result=new Rectangle(x, y, textWidth+2, textHeight);
	return result;
}

/**
 * Outlines a rectangle. Style 0 uses every second pixel and shifts the corners by one; style 1 is
 * solid. Mirroring is applied to the whole rectangle here, and the nested line calls do not flip
 * again.
 */
void drawBevel( Graphics2D g, int x, int y, int width, int height, int style )
{
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		x=1023-(x+width);
		changed=true;
		mirroring=true;
	}
	int right=x+width;
	int bottom=y+height;
	if( style==0 )
	{
		int dx=(right-x)%2;
		int dy=(bottom-y)%2;
		drawHorizontalLine(g, x+1, y, right, style);
		if( dy==0 ) drawHorizontalLine(g, x, bottom-1, right, style);
		else drawHorizontalLine(g, x+1, bottom-1, right, style);
		drawVerticalLine(g, x, y+1, bottom, style);
		if( dy==0 ) drawVerticalLine(g, right-1, y, bottom, style);
		else drawVerticalLine(g, right-1, y+1, bottom, style);
	}
	else
	{
		drawHorizontalLine(g, x, y, right, style);
		drawHorizontalLine(g, x, bottom-1, right, style);
		drawVerticalLine(g, x, y, bottom, style);
		drawVerticalLine(g, right-1, y, bottom, style);
	}
	if( changed ) mirroring=false;
}

/**
 * Draws a button or label with an optional cached image (cmd.value, negative for none). cmd.style
 * is the mode, cmd.state the flags and cmd.extra the alignment. If the image is missing, nothing
 * is drawn and its id becomes pending.
 */
Rectangle drawTextItem( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	int right=cmd.right;
	int bottom=cmd.bottom;
	int width=right - left;
	int height=bottom - top;
	int imageId=cmd.value;
	int mode=cmd.style;
	int state=cmd.state;
	int align=cmd.extra;
	CachedImage image=null;
	Color backColor=layer.graphics.getColor();
	if( imageId>=0 )
	{
		image=(CachedImage)imageCache.get(new Integer(imageId));
		if( image==null )
		{
			pendingId=imageId;
			pendingTaken=false;
			return result;
		}
	}
	// Mode 0 draws a background frame: flat when state bit 0x10 is set, sunken otherwise. Bit 0x10
	// also shifts the image and text by one pixel.
	if( mode==0 )
	{
		if( (state&0x10)!=0 ) drawEdge(layer.graphics, left, top, right, bottom);
		else drawSunkenFrame(cmd);
	}
	textRenderer.setArea(layer.bounds.width, layer.bounds.height);
	String text="";
	try { text=new String(cmd.data, 0, cmd.data.length, "ISO-8859-1"); }
	catch( UnsupportedEncodingException e ) { e.printStackTrace(); }
	int textWidth=textRenderer.getTextWidth(text, cmd.option, false);
	int textHeight=textRenderer.getTextHeight(cmd.option);
	int text_top=0,text_left=0,textx;
	int texty = 0;
	int pressOffset=0;
	if( (state&0x10)!=0 ) pressOffset=1;
	// Mode 6 stacks the image above the text with 4 pixels between them, centered. For top 0,
	// bottom 40, image height 16 and text height 12, the block is 32 high, the image top is 4 and
	// the text top is 24. Other modes put the image 5 pixels left of the text.
	if( imageId>=0 )
	{
		int spacing=4;
		int block_height=image.height>0 ? image.height+spacing+textHeight : textHeight;
		int image_top=(top+bottom-block_height)/2;
		text_top=image.height>0 ? image_top+image.height+spacing : image_top;
		int block_width=image.width>0 ? image.width+5+textWidth : textWidth;
		// Alignment 1 starts the block at left+2 instead of centering it.
		int image_left=align!=1 ? (left+right-block_width)/2 : left+2;
		text_left=image.width>0 ? image_left+image.width+5 : image_left;
		if( mode==6 ) drawImageAt(cmd.target, (left+right-image.width)/2+pressOffset, image_top+pressOffset, imageId);
		else drawImageAt(cmd.target, image_left+pressOffset, (top+bottom-image.height)/2+pressOffset, imageId);
	}
	if( mode==0 )
	{
		if( (state&1)!=0 ) layer.graphics.setColor(Color.black);
		else layer.graphics.setColor(textColor);
	}
	else layer.graphics.setColor(backColor);
	// Centered text is never placed left of the point after the image.
	textx=left+(width-textWidth)/2;
	if( textx<text_left ) textx=text_left;
	texty=top+(height-textHeight)/2;
	if( mode==6 )
	{
		drawTextAt(layer, cmd.option, (right+left-textWidth)/2+pressOffset, text_top+pressOffset, text, false);
	}
	else
	{
		if( (state&1)!=0 ) layer.graphics.setColor(Color.black);
		else layer.graphics.setColor(textColor);
		if( imageId>=0 ) drawTextAt(layer, cmd.option, text_left+pressOffset, texty, text, false);
		else drawTextAt(layer, cmd.option, textx, texty, text, false);
	}
	// State bit 4 draws a dotted focus bevel in modes 0 and 3, around the text when there is an
	// image and inset 4 pixels inside the item otherwise.
	if( mode==0 )
	{
		if( (state&4)!=0 )
		{
			if( imageId>=0 ) drawBevel(layer.graphics, text_left-3, top+4, text_left+textWidth+3-(text_left-3), bottom-4-(top+4), 0);
			else drawBevel(layer.graphics, left+4, top+4, right-4-(left+4), bottom-4-(top+4), 0);
		}
	}
	else if( mode==3 && (state&4)!=0 )
	{
		if( imageId>=0 ) drawBevel(layer.graphics, text_left-3, top+4, text_left+textWidth+3-(text_left-3), bottom-4-(top+4), 0);
		else drawBevel(layer.graphics, left+4, top+4, right-4-(left+4), bottom-4-(top+4), 0);
	}
	if( cmd.target==visibleLayer ) result=new Rectangle(left, top, width, height);
	return result;
}

/**
 * Fills the rectangle with the face color and then draws a light top and left edge, a shade bottom
 * and right edge, and an inner border-colored line along the bottom and right.
 */
Rectangle drawSunkenFrame( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	int right=cmd.right;
	int bottom=cmd.bottom;
	int width=right-left;
	int height=bottom-top;
	layer.graphics.setColor(faceColor);
	fillRect(layer.graphics, left, top, width, height);
	layer.graphics.setColor(lightColor);
	drawDottedLine(layer.graphics, left, top, left+width, top, 1);
	drawDottedLine(layer.graphics, left, top, left, top+height, 1);
	layer.graphics.setColor(shadeColor);
	drawDottedLine(layer.graphics, left, top+height-1, left+width, top+height-1, 1);
	drawDottedLine(layer.graphics, left+width-1, top, left+width-1, top+height, 1);
	layer.graphics.setColor(borderColor);
	drawDottedLine(layer.graphics, left+1, top+height-2, left+width-1, top+height-2, 1);
	drawDottedLine(layer.graphics, left+width-2, top+1, left+width-2, top+height-1, 1);
	if( cmd.target==visibleLayer ) result=new Rectangle(left, top, width, height);
	return result;
}

/**
 * Draws only an outline, with no fill: border color top and left, light bottom and right, shade
 * inner top and left, and face inner bottom and right.
 */
Rectangle drawRaisedFrame( DrawCommand cmd )
{
	Rectangle result=null;
	Layer layer=layers[cmd.target];
	int left=cmd.left;
	int top=cmd.top;
	int right=cmd.right;
	int bottom=cmd.bottom;
	int width=right-left;
	int height=bottom-top;
	layer.graphics.setColor(borderColor);
	drawDottedLine(layer.graphics, left, top, left+width, top, 1);
	drawDottedLine(layer.graphics, left, top, left, top+height, 1);
	layer.graphics.setColor(lightColor);
	drawDottedLine(layer.graphics, left+1, top+height-1, left+width, top+height-1, 1);
	drawDottedLine(layer.graphics, left+width-1, top+1, left+width-1, top+height, 1);
	layer.graphics.setColor(shadeColor);
	drawDottedLine(layer.graphics, left+1, top+1, left+width-1, top+1, 1);
	drawDottedLine(layer.graphics, left+1, top+1, left+1, top+height-1, 1);
	layer.graphics.setColor(faceColor);
	drawDottedLine(layer.graphics, left+2, top+height-2, left+width-1, top+height-2, 1);
	drawDottedLine(layer.graphics, left+width-2, top+2, left+width-2, top+height-1, 1);
	if( cmd.target==visibleLayer ) result=new Rectangle(left, top, width, height);
	return result;
}

/**
 * One-pixel dash pattern of 2 on and 2 off, swapped onto a layer's Graphics around focus outlines.
 */
Stroke dashStroke=new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0, new float[] {2}, 0);

/**
 * Handles only points and axis-aligned lines; diagonal arguments draw nothing. Pixel 1 draws solid
 * and 0 draws every second pixel.
 */
void drawDottedLine( Graphics2D gc, int startX, int startY, int endX, int endY, int pixel )
{
	if( startX==endX && startY==endY ) fillRect(gc, startX, startY, 1, 1);
	else if( startX==endX ) drawVerticalLine(gc, startX, startY, endY, pixel);
	else if( startY==endY ) drawHorizontalLine(gc, startX, startY, endX, pixel);
}

/**
 * Draws from the smaller y up to, but not including, the larger one. For y1 10 and y2 4, that is
 * pixels 4 to 9. The mirror uses 1022-x, which matches fillRect's 1023-(x+1) for a one-pixel
 * column.
 */
void drawVerticalLine( Graphics2D gc, int x, int y1, int y2, int pixel )
{
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		x=1022-x;
		mirroring=true;
		changed=true;
	}
	int topY=0;
	if( y1>y2 )
	{
		topY=y1;
		y1=y2;
		y2=topY;
	}
	int inc=1;
	if( pixel==0 ) inc=2;
	for( int iy=y1; iy<y2; iy+=inc ) gc.fillRect(x, iy, 1, 1);
	if( changed ) mirroring=false;
}

/**
 * Fixed colors shared by the frame, button, list and icon helpers.
 */
Color borderColor=new Color(128, 128, 128);
Color darkColor=new Color(0, 0, 0);
Color lightColor=Color.white;
Color shadeColor=new Color(88, 88, 88);
Color faceColor=new Color(212, 208, 200);
Color textColor=new Color(128, 128, 128);

/**
 * The mirror maps both ends and swaps them. x1 10 and x2 20 become 1003 and 1013, so the exclusive
 * range 10 to 19 maps to 1012 down to 1003.
 */
void drawHorizontalLine( Graphics2D gc, int x1, int y, int x2, int pixel )
{
	boolean changed=false;
	if( !mirroring && mirrored )
	{
		int tmp=1023-x1;
		x1=1023-x2;
		x2=tmp;
		mirroring=true;
		changed=true;
	}
	int topX=0;
	if( x1>x2 )
	{
		topX=x1;
		x1=x2;
		x2=topX;
	}
	int inc=1;
	if( pixel==0 ) inc=2;
	for( int ix=x1; ix<x2; ix+=inc ) gc.fillRect(ix, y, 1, 1);
	if( changed ) mirroring=false;
}

/**
 * Encodes the edited text and sends it for controlId. The UTF-16 path is used when textRenderer
 * reports Unicode content; otherwise ISO-8859-1 is used.
 */
void sendText( String editText, int controlId )
{
	byte[] buf=null;
	int length=0;
	try
	{
		if( textRenderer.isUnicode(editText) )
		{
			// Java's UTF-16 encoder writes a two-byte byte order mark first, then big-endian
			// pairs. The length is capped at maxTextLength bytes.
			buf=editText.getBytes("UTF-16");
			length=buf.length;
			if( length>maxTextLength ) length=maxTextLength;
			// zero bytes are replaced by marker values before sending
			for( int iI=0; iI<length; iI+=2 )
				if( buf[iI]==0 ) buf[iI]=2;
				else if( buf[iI+1]==0 )
				{
					// For example, a pair 00 41 becomes 02 41, and 01 00 becomes F1 01.
					buf[iI+1]=buf[iI];
					buf[iI]=(byte)(0xf1);
				}
			// Converts only the bytes after the two-byte mark.
			sender.convertUnicode(buf, 2, length-2);
		}
		else
		{
			buf=editText.getBytes("ISO-8859-1");
			length=buf.length;
		}
	}
	catch( UnsupportedEncodingException e )
	{
		return;
	}
	// Sends the whole buffer with the possibly capped length.
	sender.sendEditText(true, controlId, buf, length);
}

/**
 * Reverses the substitution done by sendText and decodes the text. Data starting with FE FF is
 * decoded as UTF-16; anything else is decoded as ISO-8859-1. Returns null for empty input or an
 * unsupported encoding.
 */
static String decodeText( byte[] data, int offset, int length )
{
	String result;
	if( length<=0 ) return null;
	try
	{
		if( data[length-1]==0 ) length--;
		if( data[offset]==(byte)(0xfe) && data[offset+1]==(byte)(0xff) )
		{
			// Restores the pairs in place, so the caller's array is modified. For example, 02 41
			// becomes 00 41 and decodes to 'A'.
			for( int k=0; k<length-2; k+=2 )
				if( data[offset+2+k]==2 )
					data[offset+2+k]=0;
				else if( data[offset+2+k]==(byte)(0xf1) )
				{
					data[offset+2+k]=data[offset+2+k+1];
					data[offset+2+k+1]=0;
				}
			result=new String(data, offset, length, "UTF-16");
		}
		else result=new String(data, offset, length, "ISO-8859-1");
	}
	catch( UnsupportedEncodingException e )
	{
		result=null;
	}
	return result;
}

/**
 * Opens an undecorated dialog with a text field over the command's area, filled with the decoded
 * text and fully selected. cmd.style becomes the edit id and cmd.option the maximum length.
 */
void showEditor( DrawCommand cmd )
{
	int width=cmd.right-cmd.left;
	int height=(cmd.bottom-cmd.top)+1;
	int x=cmd.left;
	int y=cmd.top;
	int windowWidth=session.getDisplay().getScreenWidth();
	int windowHeight=session.getDisplay().getScreenHeight();
	int runnerWidth=1000;
	int runnerHeight=1000;
	// Scales x, y and width from a 1000×1000 space to the display size. For example, x 250 on a
	// 1280-pixel-wide display gives 320. The height is not scaled.
	int screenLeft=((x*windowWidth)/runnerWidth);
	int screenWidth=((width*windowWidth)/runnerWidth);
	int screenTop=((y*windowHeight)/runnerHeight);
	Point point=session.getCanvas().getLocationOnScreen();
	screenLeft+=point.x;
	screenTop+=point.y;
	editId=cmd.style;
	int maxLength=cmd.option;
	maxTextLength=maxLength;
	// The copy is taken before decodeText, which rewrites cmd.data in place.
	editData=new byte[cmd.data.length];
	System.arraycopy(cmd.data, 0, editData, 0, cmd.data.length);
	String text=decodeText(cmd.data, 0, cmd.data.length);
	if( text==null ) text="";
	// The dialog, field, document and listeners are created on first use. Later calls only update
	// the maximum length, text and bounds.
	if( editDialog==null )
	{
		editDialog=new EditDialog( this, session, false );
		editDialog.setUndecorated(true);
		editField=new JTextField();
		editDocument=new TextDocument( maxLength );
		editField.setDocument(editDocument);
		editField.setSelectionColor(new Color(0x31, 0x6a, 0xc5));
		editField.setSelectedTextColor(Color.white);
		editDialog.getContentPane().add(editField);
		mouseHandler=new EditMouseListener(this);
		session.addEditMouseListener(mouseHandler);
		editField.addKeyListener(new EditKeyListener(this));
	}
	editDocument.setMaxLength(maxLength);
	editField.setText(text);
	editField.setSelectionStart(0);
	editField.setSelectionEnd(text.length());
	editDialog.setBounds(screenLeft, screenTop, screenWidth, height);
	editDialog.setVisible(true);
	editDialog.requestFocus();
	editField.requestFocus();
	editing=true;
}

boolean editing=false;
/**
 * editId is passed to sendText as the control id when the edit is committed.
 */
int editId;
byte[] editData;
JDialog editDialog=null;
JTextField editField=null;
/**
 * Byte cap for the UTF-16 path in sendText. Each showEditor call resets it from cmd.option.
 */
int maxTextLength=20;
TextDocument editDocument;
MouseListener mouseHandler;

public boolean isEditorVisible( )
{
	if( editDialog!=null ) return editDialog.isVisible();
	return false;
}

/**
 * Requires that showEditor has run. Sends and hides only while the dialog is visible, so repeated
 * calls send the text once.
 */
final void commitEdit( )
{
	if( editDialog.isVisible() )
	{
		sendText(editField.getText(), editId);
		editDialog.setVisible(false);
	}
}

/**
 * Overrides Component.isValid, so anything checking validity sees this panel as valid only while
 * layer 0 exists and the panel is visible.
 */
@Override
public boolean isValid( )
{
	return active && isVisible();
}
}
