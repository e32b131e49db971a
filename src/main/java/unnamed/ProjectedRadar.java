/*
 * Draws a 36 by 36 pixel radar box centred on the car and turned with its heading. beginDraw must
 * run first: it stores the Graphics, the car's x-z origin and rotation, saves the current clip and
 * clips to the box; restoreClip puts the saved clip back afterwards. Each plotted world point is
 * taken relative to origin, rotated by Screen.rotatePoint, divided by scale and added to the box
 * centre. drawPath draws up to twenty path segments around a node, then the car marker on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProjectedRadar {
   private Graphics graphics;
   private Vec2 origin;
   private int[] rotation;
   private int[] pixels;
   private int centerX;
   private int centerY;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   /**
    * World units per radar pixel; a rotated offset of 15000 lands 10 pixels from the centre.
    */
   private int scale = 0;
   private int top = 0;

   public ProjectedRadar() {
      this.origin = new Vec2();
      this.rotation = new int[4];
      // Top edge of the box, 42 pixels above the screen bottom. For a screen 208 high it is 166,
      // and the box centre is at y 184.
      this.top = Screen.screenHeight() - 57 + 15;
      // One int per pixel of the 36 by 36 box, all given the same value; drawRGB reads it with a
      // row stride of 36.
      this.pixels = new int[1296];

      for (int i = 0; i < this.pixels.length; i++) {
         this.pixels[i] = 1342177279;
      }

      this.scale = 1500;
   }

   public final void drawIndicator(Graphics g, int x, int y) {
      // Centre of the 36-pixel box at x, y, e.g. y 100 gives (100+136)>>1 = 118.
      this.centerX = (x + x + 36) >> 1;
      this.centerY = (y + y + 36) >> 1;
      // The clip is saved here too, so restoreClip after drawIndicator restores this one, although
      // drawIndicator does not change the clip itself.
      this.clipX = g.getClipX();
      this.clipY = g.getClipY();
      this.clipWidth = g.getClipWidth();
      this.clipHeight = g.getClipHeight();
      g.drawRGB(this.pixels, 0, 36, x, y, 36, 36, true);
      g.setColor(0, 0, 255);
      g.drawLine(this.centerX, this.centerY - 1, this.centerX, this.centerY - 1);
      g.drawLine(this.centerX - 1, this.centerY, this.centerX + 1, this.centerY);
      g.drawLine(this.centerX - 1, this.centerY + 1, this.centerX + 1, this.centerY + 1);
      g.drawLine(this.centerX - 2, this.centerY + 2, this.centerX + 2, this.centerY + 2);
      g.drawLine(this.centerX - 2, this.centerY + 3, this.centerX + 2, this.centerY + 3);
   }

   public final void beginDraw(Graphics g, Car entity) {
      this.graphics = g;
      int y = this.top;
      // Heading plus 1024 goes to Screen.computeRotation to fill the four rotation entries used by
      // every later projection.
      int angle = entity.body.getHeading() + 1024;
      Screen.computeRotation(this.rotation, angle);
      this.origin.set(entity.body.position.x, entity.body.position.z);
      // 23 is the middle of the box drawn from x 5 with width 36.
      this.centerX = 23;
      this.centerY = (y + y + 36) >> 1;
      Screen.drawImage(Assets.getImage(28), this.centerX, this.centerY, 3);
      this.clipX = g.getClipX();
      this.clipY = g.getClipY();
      this.clipWidth = g.getClipWidth();
      this.clipHeight = g.getClipHeight();
      g.drawRGB(this.pixels, 0, 36, 5, y, 36, 36, true);
      // Lines drawn until restoreClip are cut to the box; drawClippedLine only discards lines far
      // off screen.
      g.setClip(5, y, 36, 36);
      this.graphics.setColor(255, 255, 255);
      this.scale = 1500;
   }

   public final void restoreClip() {
      this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
   }

   /**
    * Projects both nodes into box coordinates. The connecting line is skipped when first is true
    * or visible is false, while the tick at the end node depends only on to.isActive.
    */
   private void drawPathSegment(PathNode from, PathNode to, boolean first, boolean visible) {
      Vec2 p1 = Screen.obtainVec2();
      Vec2 p2 = Screen.obtainVec2();
      p1.copyFrom(from.position);
      p1.subtract(this.origin);
      Screen.rotatePoint(this.rotation, p1);
      p2.copyFrom(to.position);
      p2.subtract(this.origin);
      Screen.rotatePoint(this.rotation, p2);
      if (!first && visible) {
         this.graphics.setColor(255, 255, 255);
         this.drawClippedLine(
            p1.x / this.scale + this.centerX,
            p1.y / this.scale + this.centerY,
            p2.x / this.scale + this.centerX,
            p2.y / this.scale + this.centerY
         );
      }

      if (to.isActive()) {
         // short tick across the path, perpendicular to the segment
         this.graphics.setColor(255, 255, 255);
         Vec2 dir = Screen.obtainVec2Copy(p2);
         dir.subtract(p1);
         dir.normalize();
         dir.perpendicular();
         // Coordinates carry 12 fractional bits and are shifted back at the end so rounding
         // happens once; the tick reaches dir divided by half of scale on each side of p2.
         int x1 = ((p2.x << 12) / this.scale + (this.centerX << 12) - ((dir.x << 12) / (this.scale / 2))) >> 12;
         int y1 = ((p2.y << 12) / this.scale + (this.centerY << 12) - ((dir.y << 12) / (this.scale / 2))) >> 12;
         int x2 = ((p2.x << 12) / this.scale + (this.centerX << 12) + ((dir.x << 12) / (this.scale / 2))) >> 12;
         int y2 = ((p2.y << 12) / this.scale + (this.centerY << 12) + ((dir.y << 12) / (this.scale / 2))) >> 12;
         this.drawClippedLine(x1, y1, x2, y2);
         Screen.releaseVec2(dir);
      }

      Screen.releaseVec2(p2);
      Screen.releaseVec2(p1);
   }

   /**
    * Projects two world x-z points the same way and draws a white line between them.
    */
   public final void drawVectorPair(Vec2 from, Vec2 to) {
      Vec2 p1 = Screen.obtainVec2();
      Vec2 p2 = Screen.obtainVec2();
      p1.copyFrom(from);
      p1.subtract(this.origin);
      Screen.rotatePoint(this.rotation, p1);
      p2.copyFrom(to);
      p2.subtract(this.origin);
      Screen.rotatePoint(this.rotation, p2);
      p1.translate(0, this.top);
      p2.translate(0, this.top);
      this.graphics.setColor(255, 255, 255);
      this.drawClippedLine(
         p1.x / this.scale + this.centerX,
         p1.y / this.scale + this.centerY,
         p2.x / this.scale + this.centerX,
         p2.y / this.scale + this.centerY
      );
      Screen.releaseVec2(p2);
      Screen.releaseVec2(p1);
   }

   private void drawClippedLine(int x1, int y1, int x2, int y2) {
      // Drops the whole line when any coordinate lies outside -200 to 500 exclusive, with no
      // partial clipping; the Graphics clip trims the rest.
      if (x1 > -200 && x1 < 500 && x2 > -200 && x2 < 500 && y1 > -200 && y1 < 500 && y2 > -200 && y2 < 500) {
         this.graphics.drawLine(x1, y1, x2, y2);
      }
   }

   /**
    * Plots a world position as a green plus-shaped dot, using its x and z like the other
    * projections.
    */
   public final void drawPoint(FixedVector3D position) {
      Vec2 p = Screen.obtainVec2();
      p.set(position.x, position.z);
      p.subtract(this.origin);
      Screen.rotatePoint(this.rotation, p);
      p.translate(0, this.top);
      this.graphics.setColor(0, 255, 0);
      int x = p.x / this.scale + this.centerX;
      int y = p.y / this.scale + this.centerY;
      this.graphics.fillRect(x - 1, y - 1, 2, 2);
      this.graphics.drawLine(x, y - 1, x, y - 1);
      this.graphics.drawLine(x, y + 1, x, y + 1);
      this.graphics.drawLine(x - 1, y, x + 1, y);
      Screen.releaseVec2(p);
   }

   /**
    * A positive path.count walks nodeForward from ten nodes before the given node, and that index
    * can be negative. Otherwise it walks nodeBackward from no lower than 0. Up to twenty segments
    * are drawn, stopping at the first null node.
    */
   public final void drawPath(Path path, PathNode node, boolean first) {
      boolean forward = path.count > 0;
      int idx = path.indexOf(node);
      int start;
      if (forward) {
         start = idx - 10;
      } else {
         start = Math.max(0, idx - 10);
      }

      int end = idx + 10;

      for (int i = start; i < end; i++) {
         PathNode nodeA = forward ? path.nodeForward(i) : path.nodeBackward(i);
         PathNode nodeB = forward ? path.nodeForward(i + 1) : path.nodeBackward(i + 1);
         if (nodeA == null || nodeB == null) {
            break;
         }

         boolean visible = true;
         // With count 0 the first segment's line is hidden, but its end tick can still appear.
         if (i == start && path.count == 0) {
            visible = false;
         }

         this.drawPathSegment(nodeA, nodeB, first, visible);
      }

      // Drawn after the segments so the marker stays on top; its shape matches drawIndicator.
      this.graphics.setColor(0, 0, 255);
      this.graphics.fillRect(this.centerX - 1, this.centerY - 1, 2, 2);
      this.graphics.drawLine(this.centerX, this.centerY - 1, this.centerX, this.centerY - 1);
      this.graphics.drawLine(this.centerX - 1, this.centerY, this.centerX + 1, this.centerY);
      this.graphics.drawLine(this.centerX - 1, this.centerY + 1, this.centerX + 1, this.centerY + 1);
      this.graphics.drawLine(this.centerX - 2, this.centerY + 2, this.centerX + 2, this.centerY + 2);
      this.graphics.drawLine(this.centerX - 2, this.centerY + 3, this.centerX + 2, this.centerY + 3);
   }
}
