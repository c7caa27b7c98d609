/*
 * Moves a projectile by a fixed step each call and draws it as one 9x7 cell of a strip, with
 * direction choosing the row.
 */
package com.jalderia.sa.nokiacolour;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Shot {
	int xPos, yPos, dx, dy;
	int width, height, halfWidth, halfHeight;
	int direction;
	private Image shotImage;

	public Shot(int xPos, int yPos, int dx, int dy, int direction, Image shotImage) {
		this.xPos = xPos;
		this.yPos = yPos;
		this.dx = dx;
		this.dy = dy;
		this.direction = direction;
		this.shotImage = shotImage;
		this.width = 9;
		this.height = 7;
			this.halfWidth = this.width / 2;
			this.halfHeight = this.height / 2;
	}

	public void move() {
		xPos += dx;
		yPos += dy;
	}

	public void paint(Graphics g, int xOff, int yOff) {
		g.setClip(xOff+xPos-halfWidth, yOff+yPos-halfHeight, width, height);
		// direction*height moves the strip up so that row's cell falls inside the clip.
		g.drawImage(shotImage, xOff+xPos-halfWidth, yOff+yPos-direction*height-halfHeight, Graphics.LEFT|Graphics.TOP);
	}
}
