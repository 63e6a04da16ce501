/*
 * Decodes the remote device's video and status messages into the product's image raster, and sends
 * video control packets back. processMessage splits a two-byte header into a delta flag, a 3-bit
 * kind and a 10-bit length, then dispatches on the kind: tile updates, screen reset, multi-part
 * frames or single blocks, mode and status entries, and indicator lights. Between calls it keeps
 * the current tile position in blockX/blockY, so a delta message only steps to the next tile.
 * startVideo, stopVideo and sendResolution build outgoing packets, and sendPacket frames most of
 * them. The constructor picks either a StreamDecoder or a LegacyDecoder, and every later decode
 * and quality call goes through that one.
 */
package com.obterel.javaclient.product.remoteview;

import com.obterel.javaclient.AppContext;
import com.obterel.javaclient.ClientManager;
import com.obterel.javaclient.ClientSession;
import com.obterel.javaclient.DataUtils;
import com.obterel.javaclient.DeviceStatus;
import com.obterel.javaclient.DockConfig;
import com.obterel.javaclient.Messages;
import com.obterel.javaclient.MessageInfo;
import com.obterel.javaclient.Renderer;
import com.obterel.javaclient.ViewState;
import com.obterel.javaclient.VideoOutput;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.WritableRaster;

public class VideoStreamHandler implements VideoOutput {

	/**
	 * Picks the decoder before anything uses it, then sets the decoder's starting mode from
	 * capability 2003: mode 3 when the capability is present, mode 1 when it is not. Field
	 * initializers run before this body, so frameBufferSize is already 1600 * 1024 when
	 * frameBuffer is allocated.
	 */
	public VideoStreamHandler(KNProductImp product) {
		if (AppContext.getInstance().getFeatures().isEnabled(2019))
			useStreamDecoder = true;
		this.product = product;
		display = product.renderer;
		viewState = this.product.getViewState();
		deviceStatus = this.product.deviceStatus;
		settings = AppContext.getInstance().getDockConfig();
		tileProcessor = new TileProcessor();
		blockCodec = new BlockDecoder();

		if (useStreamDecoder)
			streamDecoder = new StreamDecoder(this);
		else
			legacyDecoder = new LegacyDecoder(this);

		blockX = 0;
		blockY = 0;
		frameBuffer = new byte[frameBufferSize];
		
		feature2003 = this.product.connection.getCapabilities().supports(2003);
		
		if (!feature2003) {
			if (useStreamDecoder)
				streamDecoder.setMode(1);
			else
				legacyDecoder.setMode(1);
		} else {
			if (useStreamDecoder)
				streamDecoder.setMode(3);
			else
				legacyDecoder.setMode(3);
		}
		title = "";
	}

	private TileProcessor tileProcessor;
	/**
	 * Allocated on first tile with 2048 ints, which is more than the 256 pixels of a full 16x16
	 * tile.
	 */
	private int[] workBuffer = null;
	private int pixelX, pixelY;
	private int blockWidth, blockHeight;
	private String title = "";
	KNProductImp product;
	Renderer display;
	ViewState viewState;
	DeviceStatus deviceStatus;
	DockConfig settings;
	BlockDecoder blockCodec;
	int offsetX = 0, offsetY = 0;
	boolean feature2003;
	boolean pendingRefresh;

	// Frame drawing states
	byte frameBuffer[] = null;
	/**
	 * 1,638,400 bytes; one assembled frame plus two trailing zero bytes must fit in this.
	 */
	int frameBufferSize = 1600 * 1024;
	int frameLength = 0;

	LegacyDecoder legacyDecoder = null;
	StreamDecoder streamDecoder = null;
	int lastMessageType = -1;

	int pendingCount = 0;

	/**
	 * Despite the names, these hold the pixel coordinates of the last drawn tile; blockMoved
	 * becomes true when a new tile lies left of or above that one.
	 */
	int lastBlockX = -1, lastBlockY = -1;
	boolean blockMoved = false;
	Rectangle dirtyRect = null;

	int maxBlockBytes;
	boolean videoStarted = false;
	boolean lastAgentDisplay = false;
	boolean suppressUpdate = false;
	public int blockX;
	public int blockY;
	
	/**
	 * Static, so the decoder choice is shared by every instance of the handler.
	 */
	static boolean useStreamDecoder = false;
	private String remoteTitle = null;

	int updateCount = 0;

	// for read message
	byte msgBuffer[] = new byte[4096];

	int frameIndex = 0;
	boolean frameComplete = false;
	WritableRaster raster;

	// for send packet
	int headerCapacity = 300;
	/**
	 * sendPacket replaces this with a larger array when a packet plus its two-byte prefix exceeds
	 * headerCapacity.
	 */
	byte headerBuffer[] = new byte[headerCapacity];
	byte packetBuffer[] = new byte[64];

	boolean firstUpdate = true;
	int lastDetectionLevel = 0;
	int lastZoom = 0;
	int lastFlags = -1;
	boolean startPending = false;
	int skipCount = 0;
	boolean pendingFlag = false;

	int lastWidth = -1, lastHeight = -1;

	/**
	 * Example: info[0]=0x20, info[1]=0x95 gives delta true (bit 7), kind 1 (bits 4-6) and length
	 * 0x120 = 288 (bits 0-1 of info[1] over info[0]). Returns 1 when a frame was lost or the
	 * decoder reported more than 1000, otherwise 0.
	 */
	public int processMessage(byte info[], byte buf[]) {
		boolean isDelta = (info[1] >>> 7 & 1) > 0;
		int kind = (info[1] & 0x70) >>> 4;
		int length = (info[1] & 0x3) << 8 | (info[0] & 0xff);
		int offset = 0;
		int result = 0;

		// Note the line width at this moment.
		final int cWidth = product.getViewState().width;
		final int cHeight = product.getViewState().height;
		// Example: a 1024x768 view has 3072 tiles of 16x16, so this is 3072 * 2 / 3 = 2048.
		maxBlockBytes = (cWidth * cHeight) / (16 * 16) * 2 / 3;

		switch (kind) {
		case 1: {
			// With a width of 1024 there are 1024 >>> 4 = 64 tiles per row, so blockX 63 steps to
			// 64, wraps to 0, and blockY moves down one row.
			if (isDelta) { // Delta message
				blockX++;
				if (blockX >= (cWidth >>> 4)) {
					blockY++;
					blockX = 0;
				}
			} else { // Standard message
				product.readPayload(buf, length, 2);
				// The first two payload bytes are the tile column and row, unsigned; offset then
				// skips them so the copy below takes only tile data.
				blockX = (buf[offset] & 0xff);
				blockY = (buf[offset + 1] & 0xff);
				offset += 2;
			}
			System.arraycopy(buf, offset, msgBuffer, 0, length);

			pixelX = blockX << 4;
			pixelY = blockY << 4;
			// A tile outside the current view is dropped without drawing, but blockX/blockY keep
			// the new position for later delta messages.
			if (pixelX < 0 || pixelX >= cWidth || pixelY < 0
					|| pixelY >= cHeight) {
				break;
			}
			if (pixelX < lastBlockX || pixelY < lastBlockY) {
				blockMoved = true;
			} else {
				blockMoved = false;
			}
			lastBlockX = pixelX;
			lastBlockY = pixelY;

			// Trim the update block size if called for. Usually done where the
			// update takes us right up to an edge.
			blockWidth = 16;
			// Example: with a view width of 1000 and pixelX 992, only 8 columns remain, so
			// blockWidth becomes 8.
			if (blockWidth > (cWidth - pixelX))
				blockWidth = cWidth - pixelX;

			blockHeight = 16;
			if (blockHeight > (cHeight - pixelY))
				blockHeight = cHeight - pixelY;

			// Allocate the work buffer on first use
			if (workBuffer == null)
				workBuffer = new int[2048];
			raster = display.getImage(product.viewId).getRaster();

			// Read-modify-write: the tile's current pixels are loaded so the decoder can update
			// them in place before they are written back and repainted.
			DataUtils.readPixels(raster, pixelX, pixelY, blockWidth, blockHeight, workBuffer);
			tileProcessor.decode(workBuffer, kind - 1, length, msgBuffer, pixelX,
					pixelY);
			tileProcessor.finish();
			DataUtils.writePixels(raster, pixelX, pixelY, blockWidth, blockHeight, workBuffer);

			display.repaint(product.viewId, pixelX, pixelY, blockWidth,
					blockHeight, true);
			break;
		}

		case 2: {
			final int maxx, maxy, minx, miny;

			// Only a zero-length message reads the 8 rectangle bytes here; the four values are
			// little-endian 16-bit numbers.
			if (length == 0) {
				product.readFully(msgBuffer, 8);
			}

			// rectangle coordinates
			miny = (msgBuffer[0] & 0xff) + ((msgBuffer[1] & 0xff) << 8);
			minx = (msgBuffer[2] & 0xff) + ((msgBuffer[3] & 0xff) << 8);
			maxx = (msgBuffer[4] & 0xff) + ((msgBuffer[5] & 0xff) << 8);
			maxy = (msgBuffer[6] & 0xff) + ((msgBuffer[7] & 0xff) << 8);

			// Offsets are cleared before the restart so the new video request starts from the
			// origin.
			offsetY = offsetX = 0;

			display.clearScreen(product.viewId);
			product.startVideo(null);

			break;
		}

		case 3: {
			if (isDelta) { // Delta message
				blockX++;
				if (blockX >= (cWidth >>> 4)) {
					blockY++;
					blockX = 0;
				}
			} else { // Standard message
				product.readPayload(buf, length, 2);
				blockX = (buf[offset] & 0xff);
				blockY = (buf[offset + 1] & 0xff);
				offset += 2;
			}

			// After the coordinates, one subtype byte comes first, so the tile data is length - 1
			// bytes.
			byte subType[] = { buf[offset++] };
			System.arraycopy(buf, offset, msgBuffer, 0, length - 1);
			pixelX = blockX << 4;
			pixelY = blockY << 4;

			if (pixelX < 0 || pixelX >= cWidth || pixelY < 0
					|| pixelY >= cHeight) {
				break;
			}
			if (pixelX < lastBlockX || pixelY < lastBlockY) {
				blockMoved = true;
			} else {
				blockMoved = false;
			}
			lastBlockX = pixelX;
			lastBlockY = pixelY;
			// Unlike kind 1, the tile is not trimmed at the view edge here; it is always a full
			// 16x16.
			blockHeight = blockWidth = 16;
			blockCodec.reset();

			// Allocate the work buffer on first use
			if (workBuffer == null)
				workBuffer = new int[2048];

			raster = display.getImage(product.viewId).getRaster();
			DataUtils.readPixels(raster, pixelX, pixelY, blockWidth, blockHeight, workBuffer);
			blockCodec.setTarget(0, 0, blockWidth, workBuffer);
			// Subtype 254 selects the color-locked decode path.
			if ((subType[0] & 0xff) == 254) {
				blockCodec.decodeLocked(msgBuffer, (short) (length - 1),
						(short) 256, true, (short) -32768);
			} else {
				blockCodec.decode(msgBuffer, (short) (length - 1), (short) 256,
						false, (short) 0);
			}

			DataUtils.writePixels(raster, pixelX, pixelY, blockWidth,
					blockHeight, workBuffer);

			display.repaint(product.viewId, pixelX, pixelY, blockWidth,
					blockHeight, true);
			break;
		}

		case 4: {
			int framePart = -1;
			// Bit 2 of info[1] sits just above the two length bits and marks a V2 message with an
			// extra subtype byte.
			if ((info[1] & 0x04) != 0) { // This is a V2 message.
				product.readPayload(buf, length, 1);
				length++;

				// Example: a first byte of 0x12 gives subtype 2 and 1 parameter byte; length grows
				// by 1 and then by paramLength so it counts every byte read so far.
				byte newSubType = (byte) (buf[0] & 0x0f);
				final int paramLength = (buf[0] & 0xf0) >>> 4;
				offset++;

				product.readPayload(buf, length, paramLength);
				length += paramLength;

				System.arraycopy(buf, offset, msgBuffer, 0, paramLength);

				offset += paramLength;

				switch (newSubType) {
				case 0:
				case 1:
					// Quality setting
					int quality = 0xff & msgBuffer[0];
					// Quality values outside 20..100 are ignored and the decoder keeps its
					// setting.
					if (quality >= 20 && quality <= 100) {
						if (useStreamDecoder)
							streamDecoder.setQuality(quality, 0);
						else
							legacyDecoder.setQuality(quality);
					}
					break;
				case 2:
					// Subtype 2 starts a new frame, discarding any partly gathered one; subtype 3
					// adds a middle part and subtype 4 the last part.
					if (frameBuffer == null)
						frameBuffer = new byte[frameBufferSize];

					frameLength = 0;
					framePart = 0;
					frameIndex = 0;
					frameComplete = false;
					break;
				case 3:
					framePart = 1;
					break;
				case 4: // tail of frame.
					framePart = 2;
					// Check the marker at the end.
					if (frameLength >= 4) {
						final int markerFirstByte = frameBuffer[frameLength - 1 - 3] & 0xff;
						if (frameBuffer[frameLength - 1] != '!'
								|| frameBuffer[frameLength - 1 - 1] != 'C'
								|| frameBuffer[frameLength - 1 - 2] != 'e'
								|| markerFirstByte != 0x87) {
							System.out.println("tail error");
							frameLength = 0;  // the frame is lost: ask for a fresh one
							result = 1;
							// This break leaves only the inner switch; framePart is already 2, so
							// the tail's data is still appended below, starting at position zero.
							break;
						}
					}
					break;
				case 5:
				case 6:
					break;
				default:
					// An unknown V2 subtype ends processing with 0 and draws nothing.
					return 0;
				}
			}
			// Subtypes 0, 1, 5 and 6, and every non-V2 message, leave framePart at -1 and fall
			// through to single-block decoding below.
			if (framePart >= 0) {
				// Yes we have compressed data.
				final int size = length - offset;

				System.arraycopy(buf, offset, msgBuffer, 0, size);

				// The frame plus two bytes of zero padding must fit the buffer.
				if (size < 0 || frameLength < 0
						|| size > frameBuffer.length - 2 - frameLength) {
					frameLength = 0;
					frameComplete = false;
					break;
				}

				System.arraycopy(msgBuffer, 0, frameBuffer, frameLength, size);

				// Each part is copied in first, then the buffer's first four bytes are checked; a
				// first part without these leading bytes discards the frame.
				if (frameBuffer[0] != 0x12 || frameBuffer[1] != 0x34
						|| frameBuffer[2] != 0x56 || frameBuffer[3] != 0x78) {
					frameLength = 0;
					frameComplete = false;
					break;
				}

				frameLength += size;
				if (framePart == 2) {
					// At most 8 bytes would be only the 4-byte head and the 4-byte tail with no
					// image data.
					if (frameLength <= 8) {
						frameLength = 0;
						break;
					}
					// Remove magic header and tail
					System.arraycopy(frameBuffer, 4, frameBuffer, 0, frameLength - 8);
					DataUtils.prepareFrame(frameBuffer, frameLength - 8, 512, 0);

					int decodeResult = 1;

					raster = display.getImage(product.viewId).getRaster();
					// These are the two zero bytes that the room check above reserved past the
					// payload.
					frameBuffer[frameLength - 8] = 0;
					frameBuffer[frameLength - 8 + 1] = 0;

					if (useStreamDecoder) {
						streamDecoder.setMode(1);
						decodeResult = streamDecoder.decodeFrame(frameBuffer, cWidth, cHeight, frameLength - 8, raster);
					} else {
						legacyDecoder.setMode(1);
						decodeResult = legacyDecoder.decodeFrame(frameBuffer, cWidth, cHeight, raster);
					}

					// Repaint the whole screen unless a region refresh was
					// requested.
					if (!pendingRefresh) {
						// After refreshRegion has set pendingRefresh, a zero-sized repaint is
						// issued here instead of a full-view one.
						display.repaint(product.viewId, 0, 0, cWidth, cHeight,
							true);
					} else {
						display.repaint(product.viewId, 0, 0, 0, 0, true);
					}

					frameLength = 0;
					if (decodeResult > 1000)
						result = 1;
				} // while decoding image
				break;
			} // if decode image
			
			// Update blockX & blockY if needed.
			int blockMode = 32;
			if (isDelta) {
				blockX++;
				if (blockX >= (cWidth >>> 4)) {
					blockY++;
					blockX = 0;
				}
			} else {
				product.readPayload(buf, length, 2);
				length += 2;
				msgBuffer[0] = buf[offset];
				msgBuffer[1] = buf[offset + 1];
				offset += 2;

				blockX = (msgBuffer[0] & 127);
				blockY = (msgBuffer[1] & 127);

				// Example: bytes 0x85 and 0x03 give blockX 5, blockY 3, and mode 2, because bit 7
				// of the first byte becomes mode bit 1 and the second byte's bit 7 is clear.
				blockMode = (((msgBuffer[0] & 0xff) >> 6) & 2) | (((msgBuffer[1] & 0xff) >> 7) & 1);
			}

			System.arraycopy(buf, offset, msgBuffer, 0, length - offset);

			// Pad the block data with zeros.
			msgBuffer[length - offset] = 0;
			msgBuffer[length - offset + 1] = 0;
			msgBuffer[length - offset + 2] = 0;
			msgBuffer[length - offset + 3] = 0;
			msgBuffer[length - offset + 4] = 0;
			msgBuffer[length - offset + 5] = 0;
			msgBuffer[length - offset + 6] = 0;
			msgBuffer[length - offset + 7] = 0;
			msgBuffer[length - offset + 8] = 0;

			final int msgLength = length - offset;

			if (useStreamDecoder) {
				streamDecoder.width = cWidth;
				streamDecoder.height = cHeight;
			} else {
				legacyDecoder.width = cWidth;
				legacyDecoder.height = cHeight;
			}
			
			// Without capability 2003 both decoders use mode 2. With it, the legacy decoder
			// switches to mode 3 only for a non-empty block, and the stream decoder keeps whatever
			// mode it last had.
			if (!feature2003) {
				if (useStreamDecoder)
					streamDecoder.setMode(2);
				else 
					legacyDecoder.setMode(2);
			} else {
				if (msgLength > 0) {
					if (!useStreamDecoder)
						legacyDecoder.setMode(3);
				}
			}
			raster = display.getImage(product.viewId).getRaster();
			if (useStreamDecoder)
				streamDecoder.decodeBlock(blockMode, blockX, blockY, msgBuffer, msgLength, raster);
			else
				legacyDecoder.decodeBlock(blockX, blockY, msgBuffer, msgLength, raster);
			updateCount++;

			// Once refreshScreen has set suppressUpdate, blocks are not repainted one by one;
			// updateCount tracks them for the next full repaint.
			if (!suppressUpdate) {
				display.repaint(product.viewId, blockX << 4,
						blockY << 4, 16, 16, true);
			}
			raster = null;
			break;
		}

		case 6: {

			// The 10-byte head is little-endian width, height, x offset (bytes 4-5) and y offset
			// (bytes 6-7), then a rate byte and a flag byte.
			product.readPayload(buf, length, 10);
			System.arraycopy(buf, offset, msgBuffer, 0, 10);
			offset += 10;

			final int width = (msgBuffer[0] & 0xff)
					| ((msgBuffer[1] & 0xff) << 8);
			final int height = (msgBuffer[2] & 0xff)
					| ((msgBuffer[3] & 0xff) << 8);
			int rate = (msgBuffer[8] & 0xff);
			final ClientSession agent = ClientManager.getCurrentSession();

			// React to a change of the remote video mode.
			if (agent != null && agent.isAgentDisplay() != lastAgentDisplay
					|| viewState.width != width
					|| viewState.height != height
					|| viewState.reportedRate != rate) {
				if (agent != null)
					lastAgentDisplay = agent.isAgentDisplay();

				// The raw rate is stored for the next comparison, so a repeated 58 does not
				// re-trigger this block even though 58 is then treated as 60.
				viewState.reportedRate = rate;
				if (rate == 58)
					rate = 60;
				
				startPending = false;
				// Cleared first, so rate 255 or an unsupported format leaves the view at zero
				// size; only the rate 0 case still passes that state to the display.
				viewState.refreshRate = viewState.width = viewState.height = 0;
				
				if (rate != 0
						&& rate != 255
						&& isSupportedFormat(width, height, rate)) {
					offsetY = (msgBuffer[6] & 0xff) | ((msgBuffer[7] & 0xff) << 8);
					offsetX = (msgBuffer[4] & 0xff) | ((msgBuffer[5] & 0xff) << 8);

					// Store the new connection parameters.
					viewState.width = width;
					viewState.height = height;
					viewState.refreshRate = rate;

					// Update the screen
					if (product.isVideoEnabled()) {
						startVideo(null);
						sendResolution(false);
					}

					display.setViewState(product.viewId, viewState);
				} else if (rate == 0){
					
					// Tell the display that we have no video
					display.setViewState(product.viewId, viewState);
				}
			}

			// Resend our current choice of resolution again.
			if (viewState.width > 0 && rate > 0
					&& msgBuffer[9] == 0 && product.isVideoEnabled()) {
				if (startPending && skipCount < 3) {
					skipCount++;
				} else {
					offsetY = (msgBuffer[6] & 0xff) | ((msgBuffer[7] & 0xff) << 8);
					offsetX = (msgBuffer[4] & 0xff) | ((msgBuffer[5] & 0xff) << 8);
	
					startVideo(null);
					sendResolution(false);
				}
			}

			// Entries start at byte 6 of the copy and are 4 bytes each, a little-endian type and
			// value; types 6, 7, 8 and 13 also use extra bytes after the entry. The copy keeps the
			// old operator state for the change check after the loop.
			int entryOffset = 6;
			DeviceStatus copy = new DeviceStatus(deviceStatus);

			// Read all the link state and status pieces of data.
			int titleFlags = 0;
			int type, value;
			String str;
			while (entryOffset < length) {
				System.arraycopy(buf, offset, msgBuffer, 0, length);
				type = (msgBuffer[entryOffset] & 0xff) | ((msgBuffer[entryOffset + 1] & 0xff) << 8);
				value = (msgBuffer[entryOffset + 2] & 0xff) | ((msgBuffer[entryOffset + 3] & 0xff) << 8);
				entryOffset += 4;
				switch (type) {
				case 1: // Operator state
					// Inverted: a nonzero value stores 0 and a zero value stores 1.
					deviceStatus.operatorState = (value != 0) ? 0 : 1;
					break;
				case 3: {
					// The high byte of the value is the target index and the low byte is the user
					// count.
					int newTargetIndex = (value >> 8) & 0xff;
					int newUserCount = (value & 0xff);
					MessageInfo param = new MessageInfo();
					param.value = newTargetIndex;
					param.count = newUserCount;
					display.postMessage(product.viewId, 6, param);
					break;
				}
				case 4:
				{
					final int newIndex = normalizeIndex(value & 0xff);
					MessageInfo param = new MessageInfo();
					param.value = newIndex;
					product.controlChannel.setTargetIndex(newIndex);
					display.postMessage(product.viewId, 4, param);
					break;

				}
				case 5: {
					MessageInfo param = new MessageInfo();
					param.value = value & 0xff;
					display.postMessage(product.viewId, 9, param);
				}
					break;
				case 6: {
					// Type 6 carries a 4-byte flag word after the entry; -1 resets the window
					// title and clears remoteTitle.
					titleFlags = DataUtils.readInt(msgBuffer, entryOffset);
					entryOffset += 4;
					if (titleFlags==-1)
					{
						product.frame.setTitle("Remote View: ");
						remoteTitle = null;
					}
					break;
				}
				case 7: {
					str = DataUtils.readString(msgBuffer, entryOffset, value);
					
					// Here value is the string length. Example: titleFlags 0x0102FFFF gives the
					// prefix "[02-03] ": each byte is shown plus one, and a byte of 255 in the
					// last two places is left out.
					if (((titleFlags >> 16) & 0xff) != 255) {
						int index = str.indexOf("] ");
						if (index >= 0)
							str = str.substring(index + 2);
						int[] flags = new int[4];
						flags[0] = (titleFlags >> 24) & 0xff;
						flags[1] = (titleFlags >> 16) & 0xff;
						flags[2] = (titleFlags >> 8) & 0xff;
						flags[3] = titleFlags & 0xff;
						
						String prefix = String.format("[%02d-%02d",	flags[0] + 1, flags[1] + 1);
						
						if (flags[2] != 255)
							prefix = prefix + String.format("-%02d", flags[2] + 1);
						
						if (flags[3] != 255)
							prefix = prefix + String.format("-%02d", flags[3] + 1);
						
						prefix = prefix + "] ";
						
						str = prefix + str;
					}
					
					entryOffset += value;
					// The title is kept as it is while it contains "local cursor."
					if (product.frame.getTitle().indexOf("local cursor.")<0)
					{
						product.frame.setTitle("Remote View: " + str);
						remoteTitle = str;
					}
					break;
				}
				case 8: {
					title = DataUtils.readString(msgBuffer, entryOffset, value);
					entryOffset += value;

					if (product.isCommentTitleEnabled()) {
						product.frame.setTitle(title);
					}
					ClientManager.getCurrentSession().getMainWindow().setComment(title);
					break;
				}
				case 10: { // Auto Skip mode
					int pre_mode = Messages.getInstance().getSkipMode();
					
					int cur_mode = 0;
					// A value of 3 maps to skip mode 4 and any other value to mode 1; the views
					// are refreshed only when the mode changes.
					if (value==3)
						cur_mode=4;
					else
						cur_mode=1;
					
					if (pre_mode!=cur_mode) {
						Messages.getInstance().setSkipMode(cur_mode);
						AppContext.getInstance().getSettingsView().refresh();
						ClientManager.getCurrentSession().getMainWindow().updateSkipMode();
					}
					
					break;
				}
				case 11:
				case 12:
				{
					break;
				}
				case 13: {
					str = DataUtils.readString(msgBuffer, entryOffset, value);
					entryOffset += value;
					break;
				}
				case 14: {
					int new_tid = normalizeIndex(value & 0xff);
					MessageInfo param = new MessageInfo();
					param.value = new_tid;
					display.postMessage(product.viewId, 11, param);
				}
					break;
				default: {
				}
				} // switch
			}
			
			if (copy.operatorState != deviceStatus.operatorState) {
				MessageInfo mi = new MessageInfo();
				mi.status = deviceStatus;
				display.postMessage(product.viewId, 1, mi);
			}
			break;
		}

		case 7: {
			
            if (buf[0] == -19) {
				product.renderer.updateIndicators(product.viewId,
						(buf[1]&0x2)!=0,
						(buf[1]&0x4)!=0,
						(buf[1]&0x1)!=0,
						(buf[1]&0x8)!=0,
						(buf[1]&0x10)!=0
				);
			}
			break;
		}

		default:
			System.out.println("==========================Unknow message type" + kind);
			return 0;
		} // switch

		return result;
	}

	/**
	 * Every case assigns the same number it matched, so this returns its argument unchanged for
	 * any input.
	 */
	int normalizeIndex(int id) {
		switch (id) {
		case 0:
			id = 0;
			break;
		case 1:
			id = 1;
			break;
		case 2:
			id = 2;
			break;
		case 3:
			id = 3;
			break;
		case 4:
			id = 4;
			break;
		case 5:
			id = 5;
			break;
		}
		return id;
	}

	/**
	 * Like normalizeIndex, this returns its argument unchanged for any input.
	 */
	int normalizeIndexFrom1(int id) {
		switch (id) {
		case 1:
			id = 1;
			break;
		case 2:
			id = 2;
			break;
		case 3:
			id = 3;
			break;
		case 4:
			id = 4;
			break;
		case 5:
			id = 5;
			break;
		}
		return id;
	}

	void refreshScreen() {
		final int cWidth = product.getViewState().width;
		final int cHeight = product.getViewState().height;
		// Repaints the whole view only when tiles were decoded since the last refresh; afterwards,
		// per-block repaints stay suppressed.
		boolean cRefresh = (display != null) & (updateCount > 0);
		if (cRefresh) {
			display.repaint(product.viewId, 0, 0, cWidth, cHeight, true);
			updateCount = 0;
		}
		suppressUpdate = true;
	}

	public void startVideo(Point newOffset) {	
		AppContext.getInstance().getLogger().info("In start video, send video on");

		videoStarted = true;
		startPending = true;
		skipCount = 0;
		int x = offsetX;
		int y = offsetY;
		int zoomRequest = 0;

		// An x of -1000 marks a zoom request whose level is in y; asking again for the current
		// zoom returns early, though the start flags above are already set.
		if (newOffset != null && newOffset.x == -1000) {
			zoomRequest = newOffset.y;
			if (zoomRequest == lastZoom) {
				return;
			}
		} else if (newOffset != null) {
			x += newOffset.x;
			y += newOffset.y;
		}

		boolean posChanged = offsetX != x || offsetY != y;
		offsetX = x;
		offsetY = y;
		int quality = 0;
		quality = settings.getVideoQuality();
		// Example: a stored quality of 10 is sent as 25, and 99 is sent as 95.
		quality = quality < 25 ? 25 : quality;
		quality = quality > 95 ? 95 : quality;
		
		if (useStreamDecoder)
			streamDecoder.setQuality(quality, 0);
		else
			legacyDecoder.setQuality(quality);
		
		int flags = 0;
		if (settings.isVideoOptionEnabled()) {
			flags = 0x01;
		}

		// Bit 0x80 marks the first request; bit 0x40 marks a later change of detection level or
		// video option since the last request.
		if (firstUpdate) {
			lastDetectionLevel = settings.getDetectionLevel();
			lastFlags = flags;
			flags |= 0x80;
		} else if (settings.getDetectionLevel() != lastDetectionLevel || lastFlags != flags) {
			lastDetectionLevel = settings.getDetectionLevel();
			lastFlags = flags;
			flags |= 0x40;
		}

		// Layout: 'V', 14, 0, 2, then little-endian pairs for height, y, width, x, quality and
		// rate, then the flags and detection bytes.
		packetBuffer[0] = 'V';
		packetBuffer[1] = 14;
		packetBuffer[2] = 0;
		packetBuffer[3] = 2;
		packetBuffer[4] = (byte) (viewState.height & 0xff);
		packetBuffer[5] = (byte) ((viewState.height & 0xff00) >>> 8);
		packetBuffer[6] = (byte) (y & 0xff);
		packetBuffer[7] = (byte) ((y & 0xff00) >>> 8);
		packetBuffer[8] = (byte) (viewState.width & 0xff);
		packetBuffer[9] = (byte) ((viewState.width & 0xff00) >>> 8);
		packetBuffer[10] = (byte) (x & 0xff);
		packetBuffer[11] = (byte) ((x & 0xff00) >>> 8);
		packetBuffer[12] = (byte) (quality & 0xff);
		packetBuffer[13] = (byte) ((quality & 0xff00) >>> 8);
		packetBuffer[14] = (byte) (viewState.refreshRate & 0xff);
		packetBuffer[15] = (byte) ((viewState.refreshRate & 0xff00) >>> 8);
		packetBuffer[16] = (byte) (flags & 0xff);
		packetBuffer[17] = (byte) ((flags & 0xff00) >>> 8);
		// Minus binds tighter than &, so this is (10 - level) & 0xff; level 3 sends 7, while byte
		// 19 carries the high byte of the level itself.
		packetBuffer[18] = (byte) (10 - settings.getDetectionLevel() & 0xff);
		packetBuffer[19] = (byte) ((settings.getDetectionLevel() & 0xff00) >>> 8);

		if (zoomRequest > 0) {
			packetBuffer[20] = '[';
		} else {
			packetBuffer[20] = 'X';
		}

		packetBuffer[21] = 'E';

		packetBuffer[22] = 0;
		packetBuffer[23] = (byte) (posChanged ? 1 : 0);

		if (settings.isCustomValueEnabled()) {
			packetBuffer[24] = (byte) (settings.getCustomValue() & 0xff);
			packetBuffer[25] = (byte) ((settings.getCustomValue() >> 8) & 0xff);
		} else {
			packetBuffer[24] = 0;
			packetBuffer[25] = 0;
		}

		if (!settings.isDefaultMode()) {
			packetBuffer[26] = 1;
			packetBuffer[27] = 0;
		} else {
			packetBuffer[26] = 0;
			packetBuffer[27] = 0;
		}

		// The zoom-change flag is set only when the zoom differs from the last packet and this is
		// not the first one; an explicit zoom request below overrides both bytes.
		if (firstUpdate || lastZoom == settings.getZoomLevel()) {
			packetBuffer[29] = 0;
			lastZoom = settings.getZoomLevel();
		} else {
			packetBuffer[29] = 0x0040;
			lastZoom = settings.getZoomLevel();
		}
		packetBuffer[28] = (byte) settings.getZoomLevel();

		if (zoomRequest > 0) {
			lastZoom = zoomRequest;
			packetBuffer[28] = (byte) zoomRequest;
			packetBuffer[29] = (byte) 0x40;
		}

		// The 30 bytes go out with type 96, which sendPacket turns into 32 bytes on the wire.
		sendPacket(packetBuffer, 30, (byte) 96);
		
		firstUpdate = false;
	}

	public void stopVideo() {		
		startPending = false;
		packetBuffer[0] = 'S';
		packetBuffer[1] = 0;
		// This sends a two-byte 'S' packet with type 112.
		sendPacket(packetBuffer, 2, (byte) 112);
	}

	public void pauseVideo() {
		// Only clears the local flag; nothing is sent to the device.
		videoStarted = false;
	}

	/**
	 * Packs two 12-bit values into 3 bytes. Example: width 1280 (0x500) and height 1024 (0x400)
	 * give 0x00, 0x05, 0x40. Both values must fit in 12 bits, or the width's upper bits run into
	 * the height nibble.
	 */
	public static int packDimensions(byte[] dst, int offset, int width,
			int height) {
		dst[offset + 0] = (byte) (width & 0xff);
		dst[offset + 1] = (byte) ((width >> 8) & 0xff);
		dst[offset + 1] |= (byte) ((height & 0x0f) << 4);
		dst[offset + 2] = (byte) ((height >> 4) & 0xff);
		return 3;
	}

	public void sendResolution(boolean force) {
		// Ten bytes exactly fit the layout: two lead bytes, 'P', three size bytes, 'Q' and three
		// more, so k ends at 10.
		byte buffer[] = new byte[10];
		int k = 2;

		buffer[k] = 'P';
		k++;

		Dimension d = product.frame.getSize();
		Dimension d2 = product.frame.getContentPane().getSize();
		// The content pane size is used when it is nonzero, and each side is then capped at the
		// remote size.
		if (d2.width != 0 && d2.height != 0) {
			d = d2;
		}

		int app_width = d.width;
		int app_height = d.height;

		if (viewState.width > 0)
			app_width = Math.min(viewState.width, app_width);
		if (viewState.height > 0)
			app_height = Math.min(app_height, viewState.height);

		// Nothing is sent when the width is unchanged and the height is the same or differs by
		// exactly 2, unless force is set.
		if (lastWidth == app_width
				&& (lastHeight == app_height || Math.abs(lastHeight
						- app_height) == 2) && !force)
			return;

		lastWidth = app_width;
		lastHeight = app_height;

		k += packDimensions(buffer, k, app_width, app_height);
		buffer[k++] = 'Q';
		k += packDimensions(buffer, k, viewState.width, viewState.height);

		buffer[0] = (byte) (k - 2 & 0xff);
		buffer[1] = 'P';

		// Passes the 8 bytes starting at index 2; buffer[0] and buffer[1] are filled but lie
		// outside the range handed to send.
		product.controlChannel.send(buffer, 2, k - 2);
	}

	/**
	 * Repaints only the given area, then sets pendingRefresh so that later full frames skip their
	 * whole-view repaint.
	 */
	public void refreshRegion(int updateMode, int x, int y, int width, int height) {
		display.repaint(product.viewId, x, y, width, height, false);
		pendingRefresh = true;
	}

	/**
	 * Adds a length byte and a type byte before the data; only the low 8 bits of cLength fit in
	 * the length byte, and a zero length sends nothing.
	 */
	public void sendPacket(byte[] cBuffer, int cLength, byte type) {
		if (cLength > 0) {
			if (cLength + 2 > headerCapacity) {
				headerCapacity = (cLength + 2);
				headerBuffer = new byte[headerCapacity];
			}
			headerBuffer[0] = (byte) (cLength & 0xff);
			headerBuffer[1] = type;
			for (int i = 0; i < cLength; i++) {
				headerBuffer[i + 2] = cBuffer[i];
			}
			product.send(headerBuffer, 0, cLength + 2);
		}
		return;
	}


	String getTitle() {
		return title;
	}

	/**
	 * Only the rate decides the result; width and height are not checked.
	 */
	public boolean isSupportedFormat(int width, int height, int rate) {	
		switch(rate) {
		case 50:
		case 60:
		case 70:
		case 75:
		case 56:
		case 58:
		case 72:
		case 85:
		case 90:
		case 66:
		case 76:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Null until a type 7 entry sets a title; a type 6 entry of -1 sets it back to null.
	 */
	String getRemoteTitle() {
		return remoteTitle;

	}
}
