/*
 * Represents a map character that load fills from map data and that can wander around its starting
 * tile when wander is called once per update. toBytes packs its current tile, flags, facing,
 * animation state, trigger mode and speed for saving. wander keeps state between calls:
 * stepPixelsLeft counts the step in progress and nextWanderTime holds back when a new step may
 * begin. homeX and homeY are set by load from the loaded position, so wander's range check relies
 * on load having run first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Enemy extends Player {
	public int mode = 0;
	public short rangeX = 0;
	public short rangeY = 0;
	public int homeX = 0;
	public int homeY = 0;

	private int stepPixelsLeft = 0;
	private long nextWanderTime = 0;

	public Enemy() {
		objectType = 1;
	}

	/**
	 * Each call either continues the current 16-pixel step or, once the timer has run out, tries
	 * to start a new step.
	 */
	public final void wander() {
		// mode 1: turns towards a free tile within its range from time to time
		if (mode == 1 && (rangeX != 0 || rangeY != 0)) {
			if (stepPixelsLeft > 0) {
				move(direction, 2);
				// Moves 2 pixels per update, so a 16-pixel step takes 8 updates.
				stepPixelsLeft -= 2;
				if (stepPixelsLeft <= 0)
					setAnimating(false);
				return;
			}
			if (stepPixelsLeft <= 0 && nextWanderTime < System.currentTimeMillis()) {
				final int wanderInterval = 3000;
				final int maxVariance = 2000;
				nextWanderTime = System.currentTimeMillis() + wanderInterval + GraphicsUtils.randomBelow(-maxVariance);

				TileMap map = GameState.instance.map;
				// Tries directions from a random start up to 3 without wrapping, so a start of 2
				// tries only 2 and 3. The first direction whose front tile is passable and lies
				// within rangeX and rangeY tiles of home is taken.
				for (int dir = GraphicsUtils.randomBelow(4); dir <= 3; dir++)
				{
					setDirection(dir);
					int[] front = getFrontTile();
					if (map.isPassable(front[0], front[1])
							&& Math.abs(front[0] - homeX) <= rangeX
							&& Math.abs(front[1] - homeY) <= rangeY) {
						setAnimating(true);
						stepPixelsLeft = 16;
						return;
					}
				}
			}
		}
	}

	public int triggerMode = -1;

	public byte kind = 1;

	public int flags = 0;

	public int[] fighterIds = new int[4];

	public boolean passable = false;

	public boolean talkable = false;

	public boolean extraFlag = false;

	/** Facing details kept from the map data (not used for drawing). */
	public int faceOffset = 0;
	public boolean facingDown = false;

	/**
	 * Saved animation state, read back by TileMap.restore and applied by TileMap.refreshObjects:
	 * animation index (-1 hidden), frame, and whether it loops.
	 */
	public int savedAnim = 0;
	public int savedFrame = 0;
	public boolean savedLoop = true;

	public final void load(DataInputStream stream) throws IOException {

		id = stream.readShort();
		name = stream.readUTF();
		setResource(stream.readUTF());
		speed = stream.readByte();
		// The map data gives tile coordinates; shifting left by 4 stores them as pixels, so tile 3
		// becomes 48.
		posX = stream.readShort() << 4;
		posY = stream.readShort() << 4;
		triggerMode = stream.readByte();
		blocking = stream.readByte() == 1;
		passable = stream.readByte() == 1;
		talkable = stream.readByte() == 1;

		mode = stream.readByte();
		rangeX = stream.readShort();
		rangeY = stream.readShort();
		// starting tile, centre of the movement range
		homeX = getTileX();
		homeY = getTileY();
		setDirection(stream.readByte());

		active = stream.readBoolean();
		// An inactive object keeps a facing offset of 1 for direction 0 or 1, 2 for direction 2, 0
		// for direction 3, and -3 for any other value.
		if (active) {
			faceOffset = 0;
		} else {

			int offset = 0;
			switch (direction) {
			case 0:
				offset = 4;
				break;
			case 1:
				offset = 4;
				break;
			case 2:
				offset = 5;
				break;
			case 3:
				offset = 3;
				break;
			}
			faceOffset = offset - 3;
			facingDown = direction == 0;
		}

		kind = stream.readByte();
		// Only kind 2 reads the flags word and the four fighter ids; other kinds read nothing
		// further here.
		if (kind == 2) {
			flags = stream.readInt();
			fighterIds[0] = stream.readShort();
			fighterIds[1] = stream.readShort();
			fighterIds[2] = stream.readShort();
			fighterIds[3] = stream.readShort();
		}
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(byteStream);
		try {
			stream.writeShort(getTileX());
			stream.writeShort(getTileY());
			// blocking is bit 2, passable bit 1, talkable bit 0.
			byte flagBits =
					(byte) ((
							(blocking ? 1 : 0) << 2
							| ((passable ? 1 : 0) << 1)
							| (talkable ? 1 : 0)
							)
							);

			// With blocking and talkable set and passable clear, the byte is 5.
			stream.writeByte(flagBits);
			stream.writeByte(direction);

			// -1 marks no shown part, here and in the frame byte.
			stream.writeByte(anim == null ? -1 : animIndex);

			stream.writeByte(triggerMode);
			String s = getTypeKey();
			stream.writeUTF(s == null ? "" : s);

			stream.writeByte(anim == null ? -1 : anim.currentFrame());

			stream.writeBoolean(anim == null ? false : anim.isLooping());

			stream.writeByte(speed);

			// On a write error this returns null instead of the bytes; the finally block closes
			// both streams in either case.
			return byteStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GraphicsUtils.closeQuietly(byteStream);
			GraphicsUtils.closeQuietly(stream);
		}
		return null;

	}

	public final boolean isSpecial() {
		// Tests bit 25 of flags, which is bit 1 of its top byte; flags 0x02000000 makes this true.
		if ((flags >> 24 & 2) != 0)
			return true;
		return false;
	}

}
