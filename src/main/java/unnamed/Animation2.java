/*
 * Loads a skeletal animation set from the resource "/sprite/<name>.ani" and holds its frames,
 * layers and parts in three hash tables. The tables are keyed by frame key, layer index and part
 * id. loadResource reads the frame table first, then calls readLayers and then readParts on the
 * same stream, so this order has to match the file layout. Layers and parts receive this set while
 * they load. load returns an entry SaveManager already holds under the name and reads the resource
 * only when there is none.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 骨骼动画.
 * 
 */
public final class Animation2 {

	/** 骨骼动画的资源文件名. */
	private String name;

	/**
	 * key: Short, value: SpriteFrame.
	 */
	private Hashtable framesByKey;

	/**
	 * key: Integer(索引), value: SpriteLayer.
	 */
	private Hashtable layersByIndex;

	/**
	 * key: Integer, value: Animation.
	 */
	private Hashtable partsById;

	/**
	 * Each instance starts with an empty frame, layer and part table under the given resource
	 * name.
	 */
	private Animation2(final String name) {
		this.name = name;
		this.framesByKey = new Hashtable();
		this.layersByIndex = new Hashtable();
		this.partsById = new Hashtable();
	}

	/**
	 * Returns null when no layer was read under this index.
	 */
	public final SpriteLayer getLayer(final int index) {
		return (SpriteLayer) layersByIndex.get(new Integer(index));
	}

	/**
	 * The key is boxed as a Short to match the keys stored by loadResource, because a Short never
	 * equals an Integer holding the same value.
	 */
	public final SpriteFrame getFrame(final short key) {
		Object data = null;
		if ((data = framesByKey.get(new Short(key))) == null) {
			return null;
		}
		return (SpriteFrame) data;
	}

	/**
	 * A copy of the part with the given id, drawn mirrored or not; null when the set has none.
	 */
	public final Animation copyPart(final int partId, final boolean mirror) {
		Animation found = null;
		// Only a stored part is marked mirrored or not; callers always get a copy, so playing one
		// copy never moves the shared part's state.
		if ((found = (Animation) partsById.get(new Integer(partId))) != null) {
			found.setMirror(mirror);
			return found.copy();
		}
		return null;
	}

	/**
	 * Reads a one-byte unsigned count, then that many parts. Each part reads itself and is stored
	 * under its own id, so a later part with a duplicate id replaces the earlier one.
	 */
	private void readParts(final DataInputStream in) throws IOException {
		int n;
		Animation part;
		if ((n = GraphicsUtils.toUnsigned(in.readByte())) <= 0) {
			return;
		}
		for (int pn = 0; pn < n; pn += 1) {
			part = new Animation();
			part.load(in, this);
			partsById.put(new Integer(part.getId()), part);
		}
	}

	/**
	 * Each layer record begins with a one-byte unsigned index, read before the layer's own data.
	 * That index, not the loop counter, becomes the key.
	 */
	private void readLayers(final DataInputStream in) throws IOException {
		short n;
		if ((n = GraphicsUtils.toUnsignedShort(in.readByte())) <= 0) {
			return;
		}
		for (int ln = 0; ln < n; ln += 1) {
			final SpriteLayer layer = new SpriteLayer();
			final int layerIndex = GraphicsUtils.toUnsigned(in.readByte());
			layer.load(in, this);
			layersByIndex.put(new Integer(layerIndex), layer);
		}
	}

	/**
	 * Does a linear scan comparing names exactly; null or blank names return null before any scan.
	 * With duplicate names, Hashtable enumeration order decides which frame is returned.
	 */
	public final SpriteFrame findFrame(final String frameName) {
		if (frameName == null || frameName.trim().length() == 0) {
			return null;
		}
		SpriteFrame frame;
		for (final Enumeration it = framesByKey.elements(); it.hasMoreElements();) {
			if ((frame = (SpriteFrame) it.nextElement()).name.equals(frameName)) {
				return frame;
			}
		}
		return null;
	}

	/**
	 * 通过名称加载骨骼动画.
	 */
	public static Animation2 load(final String name) {
		Animation2 as = null;
		if ((as = SaveManager.findEntryByName(name)) != null) {
			return as;
		}
		return loadResource(name);
	}

	private static Animation2 loadResource(final String resourceName) {
		if (resourceName == null || resourceName.trim().length() == 0) {
			return null;
		}
		final String resourcePath = "/sprite/" + resourceName + ".ani";
		Animation2 as = null;
		DataInputStream in = null;
		InputStream inRaw;
		// The resource is looked up through the String class; if the file is missing, the method
		// returns null.
		if ((inRaw = "".getClass().getResourceAsStream(resourcePath)) == null) {
			return null;
		}
		try {
			in = new DataInputStream(inRaw);
			as = new Animation2(resourceName);

			short n = 0;
			// The frame table is a one-byte count, then a one-byte key and a UTF name per frame.
			// Each name resolves from SaveManager first, otherwise from "/sprite/<name>.fra".
			// Frames found in neither place are skipped, so getFrame returns null for their keys.
			if ((n = GraphicsUtils.toUnsignedShort(in.readByte())) > 0) {
				for (int frameIndex = 0; frameIndex < n; frameIndex += 1) {
					final short frameKey = GraphicsUtils.toUnsignedShort(in.readByte());
					SpriteFrame frame;
					final String frameName = in.readUTF();
					if ((frame = SaveManager.findByName(frameName)) != null) {
						// to do nothing
					} else {
						final String frameUrl = "/sprite/" + frameName + ".fra";
						InputStream frameIn = null;
						if ((frameIn = "".getClass().getResourceAsStream(frameUrl)) == null) {
							frame = null;
						} else {
							final DataInputStream frameIs = new DataInputStream(frameIn);
							(frame = new SpriteFrame(frameName)).load(frameIs);
							GraphicsUtils.closeQuietly(frameIn);
							GraphicsUtils.closeQuietly(frameIs);
						}
					}
					if (frame != null) {
						as.framesByKey.put(new Short(frameKey), frame);
					}
				}
			}
			as.readLayers(in);
			as.readParts(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both the raw stream and its wrapper are closed whether loading succeeded or failed.
			GraphicsUtils.closeQuietly(inRaw);
			GraphicsUtils.closeQuietly(in);
		}
		return as;
	}

	/**
	 * 获取骨骼动画名称.
	 */
	public final String getName() {
		return name;
	}
}
