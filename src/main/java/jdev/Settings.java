package jdev;

final class Settings {
   // run instead of walk (the system menu switches it)
   static boolean quick = true;

   // 1: a passive skill, which may not go on a key (skill table column 4)
   static int getRank(byte skill) {
      // Needs Unit.game, which building any Unit sets.
      return Renderer.lookup(Unit.game.renderer.attrData, skill, 4, 0, null, false);
   }
}
