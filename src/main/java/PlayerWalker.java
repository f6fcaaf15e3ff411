/* Placeholder so that the build compiles while the real class is written; replaced by the PlayerWalker issue. */
public final class PlayerWalker extends Actor { public int velocityX, velocityY; }
