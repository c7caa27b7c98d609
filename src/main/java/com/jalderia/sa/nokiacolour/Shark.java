/*
 * Moves a sprite that drifts from its starting point and is pulled back there by velocity changes
 * every few steps, so it swings around that point. It animates from one sheet in which the row is
 * the movement direction and the column is the frame. Once dead, it only rises 4 pixels per step.
 * paint clips the sheet to the current cell.
 */
package com.jalderia.sa.nokiacolour;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Shark {
	int xPos, origXPos, dx, maxDx;
	int yPos, origYPos, dy, maxDy;
	int move, moveCounter;
	int currentMove, currentFrame, frameCounter;
	int width, height, halfWidth, halfHeight;
	private Image sharkImages;
	boolean dead;

	public Shark(int xPos, int dx, int yPos, int dy, int speed, int width, int height, Image sharkImages) {
		this.xPos = xPos;
		origXPos = xPos;
		this.yPos = yPos;
		origYPos = yPos;
		// 24*speed >> 4 is 1.5*speed rounded down; for example, speed 4 gives 96 >> 4 = 6 steps
		// between corrections.
		move = 24*speed >> 4;
		this.sharkImages = sharkImages;
		this.width = width;
		this.height = height;
		halfWidth = this.width / 2;
		halfHeight = this.height / 2;
		moveCounter = 0;
		this.dx = dx;
		maxDx = dx;
		this.dy = dy;
		maxDy = dy;
		// animation row 2 when moving left, row 3 when moving right
		if (this.dx < 0)
			currentMove = 2;
		else if (this.dx > 0)
			currentMove = 3;

		currentFrame = 0;
		frameCounter = 0;
		dead = false;
	}

	/**
	 * Restores position and starting velocity but leaves dead, the animation state and moveCounter
	 * as they are.
	 */
	public void reset() {
		xPos = origXPos;
		yPos = origYPos;
		dx = maxDx;
		dy = maxDy;
	}

	public void move() {
		if (dead) {
			yPos -= 4;
		} else {
			moveCounter++;
			// every 'move' steps, pull the speed back towards the starting point
			if (moveCounter == move) {
				moveCounter = 0;
				// Shifting dx by one toward the origin on each correction makes the shark
				// overshoot and come back.
				if (xPos > origXPos)
					dx--;
				else if (xPos < origXPos)
					dx++;
				if (yPos > origYPos)
					dy--;
				else if (yPos < origYPos)
					dy++;
			}
			if (dx < 0)
				currentMove = 2;
			else if (dx > 0)
				currentMove = 3;

			xPos += dx;
			yPos += dy;
		}
		// The frame advances every third call and wraps at the row's frame count in F_FRAMES.
		frameCounter++;
		if (frameCounter == 3) {
			frameCounter = 0;
			currentFrame++;
			if (currentFrame == SharkAttackCanvas.F_FRAMES[currentMove])
				currentFrame = 0;
		}
	}

	public void paint(Graphics g, int xOff, int yOff) {
		g.setClip(xOff+xPos-halfWidth, yOff+yPos-halfHeight, width, height);
		// The whole sheet is shifted so the cell at column currentFrame and row currentMove lands
		// in the clip; for example, frame 2 of width 20 shifts it 40 pixels left.
		g.drawImage(sharkImages, xOff+xPos-currentFrame*width-halfWidth, yOff+yPos-currentMove*height-halfHeight, Graphics.LEFT|Graphics.TOP);
	}
}
