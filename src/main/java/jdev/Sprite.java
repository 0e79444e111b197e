package jdev;

// Animations of frames (boxes, the placeholder art) and anchor points, read from a text resource:
// one animation a line, "x,y,w,h ...;x,y ...". An animation index past the end or below 0 wraps.
final class Sprite {
   private short[][][] frames;
   private short[][][] points;

   Sprite(String name) {
      String[] lines = Renderer.readLines(name);
      this.frames = new short[lines.length][][];
      this.points = new short[lines.length][][];
      for(int i = 0; i < lines.length; ++i) {
         String[] parts = Renderer.split(lines[i], ';');
         // Frames come before ';' and anchor points after it. A line with no ';' has no points.
         this.frames[i] = parse(parts[0]);
         this.points[i] = parse(parts.length > 1 ? parts[1] : "");
      }
   }

   private static short[][] parse(String text) {
      if (text.length() == 0) {
         return new short[0][];
      }

      String[] items = Renderer.split(text, ' ');
      short[][] values = new short[items.length][];
      for(int i = 0; i < items.length; ++i) {
         String[] numbers = Renderer.split(items[i], ',');
         values[i] = new short[numbers.length];
         for(int j = 0; j < numbers.length; ++j) {
            // A value that is not a number throws here, and the Sprite is not built.
            values[i][j] = Short.parseShort(numbers[j]);
         }
      }
      return values;
   }

   final short[][] frames(int anim) {
      // For example, with 5 animations -1 gives 4 and 7 gives 2. readLines always gives at least
      // one line.
      return this.frames[(anim % this.frames.length + this.frames.length) % this.frames.length];
   }

   final short[] point(int anim, int point) {
      // The point index does not wrap. Out of range, it throws.
      return this.points[(anim % this.points.length + this.points.length) % this.points.length][point];
   }
}
