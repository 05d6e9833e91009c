package unnamed;

/**
 * One player or the ball on the court, as VolleyScreen moves and draws it.
 */
public class PlayerState {

    public int action;
    public int animFrame;
    public int animTick;
    public int animation;
    public int character;
    public int commentId;
    public int airborne;
    public int facing;
    public int frame;
    public int power;
    public int side;
    public int skill;
    public int skillTimer;
    public int slot;
    public int speed;
    public int targetX;
    public int vx;
    public int vy;
    public int x;
    public int y;
    public boolean attacking;
    public boolean hitRequested;
    public boolean spiked;
    public boolean touched;
}
