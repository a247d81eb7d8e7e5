/*
 * Moves a map view sprite over the world map, keeping its position in 8.8 fixed point. Each tick,
 * handleInput steps or accelerates posX/posY from buttons and clamps them to the map size in
 * Game.world. scrollBy applies outside offsets within inner margins, and draw shifts the position
 * back to pixels.
 */
package game.camera;

import engine.core.graphics.sprite.SidePanel;
import app.data.text.Strings;
import game.Game;
import game.i.ButtonSequence;

import javax.microedition.lcdui.Graphics;

public final class ViewCamera extends Actor
{

    /**
     * Calls the parent reset directly because this class's reset override is empty; mapIndex is
     * kept so loadTiles can rebuild the same sprite.
     */
    public ViewCamera(int i)
    {
        flags = 2056;
        posX = 0;
        posY = 0;
        mapIndex = i;
        sprite = new SidePanel(Strings.sprites[i], 0);
        super.reset();
    }

    public final void reset()
    {
    }

    public final void loadTiles()
    {
        sprite = new SidePanel(Strings.sprites[mapIndex], 0);
    }

    public final boolean tick()
    {
        return handleInput();
    }

    // positions are kept in 8-bit fixed point
    public final void scrollBy(int dx, int dy)
    {
        // The offset is subtracted, so the view moves opposite to it. 30720 and 48384 are 120 and
        // 189 pixels shifted by 8, matching the margins taken from width and height. The upper
        // clamp runs second, so on a 200-pixel-wide map posX ends at 80 pixels.
        posX -= dx << 8;
        if(posX <= 30720)
            posX = 30720;
        if(posX >> 8 >= Game.world.map.width - 120)
            posX = Game.world.map.width - 120 << 8;
        posY -= dy << 8;
        if(posY <= 48384)
            posY = 48384;
        if(posY >> 8 >= Game.world.map.height - 189)
            posY = Game.world.map.height - 189 << 8;
    }

    public final boolean handleInput()
    {
        // Any fresh press restarts hold acceleration at 1 pixel per tick.
        if(ButtonSequence.hasNewPress())
            moveSpeed = 1;
        if(ButtonSequence.isNewPress(4))
        {
            // A single press steps 10 pixels (2560 is 10 shifted by 8).
            posX -= 2560;
            if(posX <= 0)
                posX = 0;
        }
        if(ButtonSequence.isNewPress(8) && Game.world != null)
        {
            posX += 2560;
            if(posX >> 8 >= Game.world.map.width)
                posX = Game.world.map.width << 8;
        }
        if(ButtonSequence.isNewPress(1))
        {
            posY -= 2560;
            if(posY <= 0)
                posY = 0;
        }
        if(ButtonSequence.isNewPress(2) && Game.world != null)
        {
            posY += 2560;
            if(posY >> 8 >= Game.world.map.height)
                posY = Game.world.map.height << 8;
        }
        if(ButtonSequence.isHeld(4))
        {
            // While held, the view moves by the current speed and then speeds up: 1 pixel, then
            // 11, then 13 per tick from the cap on.
            posX -= moveSpeed << 8;
            moveSpeed += 10;
            if(moveSpeed >= 13)
                moveSpeed = 13;
            if(posX <= 0)
                posX = 0;
        }
        if(ButtonSequence.isHeld(8))
        {
            posX += moveSpeed << 8;
            moveSpeed += 10;
            if(moveSpeed >= 13)
                moveSpeed = 13;
            if(posX >> 8 >= Game.world.map.width)
                posX = Game.world.map.width << 8;
        }
        if(ButtonSequence.isHeld(1))
        {
            posY -= moveSpeed << 8;
            moveSpeed += 10;
            if(moveSpeed >= 13)
                moveSpeed = 13;
            if(posY <= 0)
                posY = 0;
        }
        if(ButtonSequence.isHeld(2))
        {
            posY += moveSpeed << 8;
            moveSpeed += 10;
            if(moveSpeed >= 13)
                moveSpeed = 13;
            if(posY >> 8 >= Game.world.map.height)
                posY = Game.world.map.height << 8;
        }
        return true;
    }

    public final void draw(Graphics graphics)
    {
        if(sprite == null)
            return;
        sprite.setPosition(posX >> 8, posY >> 8);
        sprite.draw(graphics, null);
    }

    private int moveSpeed = 1;
    private int mapIndex;
}
