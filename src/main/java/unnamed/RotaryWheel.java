/*
 * Arranges labelled icons on a circle around its position and animates them toward target angles.
 * rotateForward and rotateBackward change the selection and shift every target by one slice at
 * once. Each handleKey call then eases the current angles toward those targets, so the newly
 * selected icon glides to the angle slot 0 started at. reset snaps everything back to the starting
 * layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RotaryWheel extends Container {
	private int frame = 0;
	private Image[] normalIcons = null;
	private Image[] selectedIcons = null;
	private String[] labels = null;
	private int selectedIndex = 0;
	private int[] targetAngles = null;
	private int[] angles = null;
	/** [0] drawn twice at the centre (plain and with transform 2), [1] centred, [2] behind each slot icon */
	private Image[] backgroundIcons = null;

	public RotaryWheel(int x, int y, int radius, Image[] normalIcons, Image[] selectedIcons, String[] labels, Image[] backgrounds) {
		this.x = x;
		this.y = y;
		// Both dimensions hold the radius; render uses width as each icon's distance from the
		// centre.
		this.height = radius;
		this.width = radius;
		this.normalIcons = normalIcons;
		this.selectedIcons = selectedIcons;
		this.labels = labels;
		this.backgroundIcons = backgrounds;
		this.targetAngles = new int[labels.length];
		this.angles = new int[labels.length];
		// With 4 labels each slice is 90, so the angles start at 270, 360, 450 and 540.
		int anglePerSlice = 360 / labels.length;
		// slot 0 starts at 270 degrees, the rest follow evenly spaced
		for (int i = 0; i < labels.length; ++i) {
			angles[i] = 270 + anglePerSlice * i;
			targetAngles[i] = angles[i];
		}
	}

	@Override
	public final void render(Graphics g, int cx, int cy) {
		g.drawImage(backgroundIcons[0], cx, cy, Graphics.VCENTER | Graphics.RIGHT);
		GraphicsUtils.drawImage(g, backgroundIcons[0], Sprite.TRANS_MIRROR, cx, cy, Graphics.VCENTER | Graphics.LEFT);
		g.drawImage(backgroundIcons[1], cx, cy, Graphics.VCENTER | Graphics.HCENTER);
		for (int i = 0; i < labels.length; ++i) {
			// Each slot sits at width * cos and width * sin divided by 1024, so the GraphicsUtils
			// results are treated as scaled by 1024. The slot background is drawn first, then the
			// selected or normal icon over it.
			g.drawImage(backgroundIcons[2], cx + width * GraphicsUtils.cos(angles[i]) / 1024, cy + width * GraphicsUtils.sin(angles[i]) / 1024, Graphics.VCENTER | Graphics.HCENTER);
			if (selectedIndex == i) {
				g.drawImage(selectedIcons[i], cx + width * GraphicsUtils.cos(angles[i]) / 1024, cy + width * GraphicsUtils.sin(angles[i]) / 1024, Graphics.VCENTER | Graphics.HCENTER);
				continue;
			}
			g.drawImage(normalIcons[i], cx + width * GraphicsUtils.cos(angles[i]) / 1024, cy + width * GraphicsUtils.sin(angles[i]) / 1024, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public final void rotateForward() {
		// Selects the next slot and turns every target back one slice, which moves that slot to
		// where the previous one was: with 4 labels, slot 1's target goes from 360 to 270.
		selectedIndex = (selectedIndex + 1 + labels.length) % labels.length;
		int anglePerSlice = 360 / labels.length;
		for (int i = 0; i < angles.length; ++i) {
			targetAngles[i] -= anglePerSlice;
		}
	}

	public final void rotateBackward() {
		selectedIndex = (selectedIndex - 1 + labels.length) % labels.length;
		int anglePerSlice = 360 / labels.length;
		for (int i = 0; i < angles.length; ++i) {
			targetAngles[i] += anglePerSlice;
		}
	}

	@Override
	public final boolean handleKey(int keyCode, int keyState) {
		for (int i = 0; i < angles.length; ++i) {
			// Only slots still away from their target are stepped, each through
			// GraphicsUtils.easeStep, until they reach it.
			if (angles[i] != targetAngles[i]) {
				angles[i] = GraphicsUtils.easeStep(angles[i], targetAngles[i]);
			}
		}
		frame = (frame + 1) % 15;
		return false;
	}

	/**
	 * Restores the layout and selection from construction, dropping any rotation still in
	 * progress.
	 */
	public final void reset() {
		int anglePerSlice = 360 / labels.length;
		for (int i = 0; i < labels.length; ++i) {
			angles[i] = 270 + anglePerSlice * i;
			targetAngles[i] = angles[i];
		}
		selectedIndex = 0;
	}

	public final String getSelectedLabel() {
		return labels[selectedIndex];
	}
}
