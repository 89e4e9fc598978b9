/*
 * Models a map item that a Soldier can pick up: either used at once for a stat, heal or score
 * bonus, or carried as a weapon that fires bullets until its ammo runs out. resetState copies the
 * item's attrs into the stats array, setPosition places it on a free tile near the screen, and
 * pickUp, fire and checkRelease move it between lying, released, fading and carried statuses.
 * While carried, holder and the Soldier's weapon field point at each other, and releaseHolder
 * clears both. updateByStatus runs the expiry countdown, advances statuses and follows the holder,
 * and paint draws each status differently.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor
{
    /**
     * Maps stats[11] to the pickup action: -1 does nothing, 4 heals, 100 adds score, 19 restores
     * the weapon, and any other value is a stats index on the Soldier that gets raised.
     */
    public static final byte[] actionTable = {-1, 20, 4, 5, 100, 19};

    public Soldier holder;

    public final void resetState()
    {
        // Sixteen of the 17 slots are filled below and stats[16] stays zero. Slots used elsewhere:
        // [0] zero means used on pickup, [2] pickups left (-1 unlimited), [3] full ammo, [11]
        // action index, [12] amount, [13] bullet type, [14] expiry ticks, [15] ammo left.
        stats = new short[17];

        int i = 0;
        stats[i++] = attrs[21];
        stats[i++] = attrs[22];
        stats[i++] = attrs[23];
        stats[i++] = attrs[24];
        stats[i++] = attrs[29];
        stats[i++] = attrs[30];
        stats[i++] = attrs[25];
        stats[i++] = attrs[26];
        stats[i++] = attrs[28];
        stats[i++] = attrs[27];
        stats[i++] = attrs[31];
        stats[i++] = attrs[33];
        stats[i++] = attrs[34];
        stats[i++] = attrs[32];

        // stats[1] is in seconds and is turned into ticks, e.g. 5 at 50 ms per tick gives 100; a
        // negative value becomes -1, which never counts down.
        if(stats[1] >= 0)
            stats[i++] = (short) (stats[1] * 1000 / Game.msPerTick);
        else
            stats[i++] = -1;

        // Ammo starts full.
        stats[i++] = stats[3];

        setMode((short) 0);
        addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
    }

    public final boolean canMove()
    {
        return false;
    }

    public final byte[][] getFrames()
    {
        return null;
    }

    public final void setPosition(short x, short y)
    {
        // Positions outside the map are clamped to half a tile inside it.
        if(x < 0)
            x = (short) (Game.tileMap.tileW >> 1);

        if(x > Game.tileMap.pixelWidth)
            x = (short) (Game.tileMap.pixelWidth - (Game.tileMap.tileW >> 1));

        if(y < 0)
            y = (short) (Game.tileMap.tileH >> 1);

        if(y > Game.tileMap.pixelHeight)
            y = (short) (Game.tileMap.pixelHeight - (Game.tileMap.tileH >> 1));

        byte tw = Game.tileMap.tileW;
        byte th = Game.tileMap.tileH;

        // A point within two tiles left of cameraX, or just right of the 176-pixel span from
        // cameraX, is moved half a tile inside that span.
        if(x <= Game.cameraX && x > Game.cameraX - (tw << 1))
            x = (short) (Game.cameraX + (tw >> 1));
        else
        if(x >= Game.cameraX + 176 && x < Game.cameraX + 176 + (th << 1))
            x = (short) ((Game.cameraX + 176) - (th >> 1));

        if(Game.tileMap.isBlocked(x, y))
        {
            // search the surrounding 3x3 cells for a free one
            x += tw;
            y += th;

            boolean found = false;

            // Starting one tile right and below, rows are scanned bottom to top and each row right
            // to left; the middle cell is the original blocked spot and is skipped.
            for(int j = 0; j < 3; j++)
            {
                for(int k = 0; k < 3; k++)
                {
                    if((j == 1 && k == 1) || Game.tileMap.isBlocked(x, y))
                    {
                        x -= tw;
                        continue;
                    }
                    found = true;
                    break;
                }

                if(found)
                    break;

                // After three failed cells x is two tiles left of where the row began, so adding
                // three tiles returns to the right column while y moves up a row.
                x = (short) (x + tw * 3);
                y -= th;
            }
        }

        super.setPosition(x, y);
        // releaseHolder then detaches any Soldier and sets status 1.
        addFlag(8);
        addFlag(16);
        releaseHolder();
    }

    public final void refresh()
    {
        // The frame index follows statuses 0 to 2; carried status 3 keeps the current frame.
        switch(attrs[3])
        {
            case 0:
                setFrameIndex((short) 0);
                break;

            case 1:
                setFrameIndex((short) 1);
                break;

            case 2:
                setFrameIndex((short) 2);
                break;

            default:
                return;
        }
    }

    public final void setStatus(short status)
    {
        super.setStatus(status);
    }

    public final void pickUp(Soldier target)
    {
        // A finite pickup count is used up one per call, and at zero the call does nothing; -1
        // never runs out.
        if(stats[2] != -1 && stats[2] <= 0)
            return;

        if(stats[2] > 0)
            stats[2]--;

        // A zero stats[0] applies the item at once; otherwise the Soldier carries it as a weapon.
        if(stats[0] == 0)
        {
            switch(actionTable[stats[11]])
            {
                default:
                    if(actionTable[stats[11]] == 4)
                    {
                        // A Soldier already at or above stats[5] converts the heal into score, ten
                        // times the amount.
                        if(target.stats[4] >= target.stats[5])
                        {
                            Soldier.score += stats[12] * 10;
                            Game.showMessage(0, (new StringBuffer()).append(":").append(stats[12] * 10).toString(), 0xfcfbba, 0x613205);
                        } else
                        {
                            target.addHp(stats[12]);
                            Game.showMessage(3, (new StringBuffer()).append(":").append(stats[12]).toString(), 0xfcfbba, 0x613205);
                        }
                    } else
                    {
                        // Table values 20 and 5 index the Soldier's stats directly, raised by
                        // stats[12].
                        target.stats[actionTable[stats[11]]] += stats[12];
                    }
                    break;

                case -1:
                    break;

                case 19:
                    // Case 19 restores the target's weapon, when its stats[8] is 1, instead of
                    // setting the target's stats[19].
                    if(target.weapon != null && target.weapon.stats[8] == 1)
                    {
                        target.stats[19] = 0;
                        target.weapon.stats[15] = target.weapon.stats[3];
                    } else
                    {
                        target.stats[19] = 1;
                    }
                    break;

                case 100:
                    Soldier.score += stats[12];
                    Game.showMessage(0, (new StringBuffer()).append(":").append(stats[12]).toString(), 0xfcfbba, 0x613205);
                    break;
            }
            // A used item gets the same flag change as a thrown item in fire or a faded one in
            // updateByStatus.
            removeFlag(16);
            removeFlag(8);
            addFlag(8192);
        } else
        {
            // The old weapon is dropped first so its link to the Soldier is cleared before the new
            // one is set.
            if(target.weapon != null)
                target.weapon.releaseHolder();
            target.weapon = this;
            holder = target;
            // -1 stops the expiry countdown in updateByStatus and hides the timer in paint.
            stats[14] = -1;

            // target.weapon is this Enemy here, so the test reads this Enemy's own stats[8].
            if(target.weapon != null && target.weapon.stats[8] == 1 && target.stats[19] > 0)
            {
                target.stats[19] = 0;
                target.weapon.stats[15] = target.weapon.stats[3];
            }
            removeFlag(16);
            // Status 3 makes updateByStatus follow holder and paint draw the ammo bar.
            setStatus((short) 3);
        }
    }

    /**
     * Breaks the link with the Soldier, if any, and returns the item to status 1; with a null
     * holder only the flag and status change.
     */
    private void releaseHolder()
    {
        if(holder != null)
        {
            holder.weapon = null;
            holder = null;
        }
        addFlag(16);
        setStatus((short) 1);
    }

    public final void fire(boolean dir, int wx, int wy, int wz)
    {
        // stats[15] of -1 is unlimited ammo; a bullet is spawned only when the bullet type in
        // stats[13] is not negative.
        if(stats[15] > 0 || stats[15] == -1)
        {
            if(stats[13] >= 0)
                Bullet.create("bulletName", stats[13], dir, wx, wy, wz, holder);
            if(stats[15] > 0)
            {
                stats[15]--;
                if(stats[15] <= 0)
                {
                    if(stats[7] == 1)
                        stats[2] = 0;
                    if(stats[6] == 1)
                        if(stats[2] == 0)
                        {
                            releaseHolder();
                            setStatus((short) 2);
                        } else
                        {
                            releaseHolder();
                        }
                }
            }
        } else
        if(stats[15] == 0 && stats[9] == 1)
        {
            if(stats[10] == 0)
                Bullet.createTimed("selfBullet", dir ? 57 : 25, attrs[6], 3, -1, wx, wy, wz, dir ? -10 : 10, 0, 0, -1, holder, 100);
            else
                Bullet.createTimed("grenade", dir ? 57 : 25, attrs[6], 3, -1, wx, wy, wz, dir ? -7 : 7, 0, 18, stats[12], holder, 100);
            if(holder != null)
            {
                holder.weapon = null;
                holder = null;
            }
            removeFlag(16);
            removeFlag(8);
            addFlag(8192);
        }
    }

    /**
     * Each test acts only when its stat is 1: stats[4] drops the item and stats[5] ends further
     * pickups.
     */
    public final void checkRelease()
    {
        if(stats[4] == 1)
            releaseHolder();
        if(stats[5] == 1)
            stats[2] = 0;
    }

    /**
     * Only a lying item in status 0 can be touched, when the other Actor's attrs[8], attrs[9]
     * point lies inside this item's bounds.
     */
    public final boolean isTouchedBy(Actor other)
    {
        if(attrs[3] == 0 && Collision.inRect(other.attrs[8], other.attrs[9], getBoundsArray()))
            return true;
        return false;
    }

    public final boolean updateByStatus()
    {
        // Expiry counts down one tick per call and sends the item to status 2 at zero; 0 and -1
        // are left alone.
        if(stats[14] > 0)
        {
            stats[14]--;
            if(stats[14] <= 0)
                setStatus((short) 2);
        }

        switch(attrs[3])
        {
            case 1:
                // Status 1 waits for its animation to finish, then fades if no pickups remain or
                // lies ready again.
                if(isFrameIdle())
                {
                    if(stats[2] == 0)
                        setStatus((short) 2);
                    else
                        setStatus((short) 0);
                }
                break;

            case 2:
                // Status 2 removes the item once stateTimer has passed 10 and the animation is
                // idle; stateTimer also drives the blink in paint.
                if(stateTimer++ > 10 && isFrameIdle())
                {
                    removeFlag(16);
                    removeFlag(8);
                    addFlag(8192);
                }
                break;

            case 3:
                // Status 3 follows the held Soldier, so holder must be set while in this state.
                attrs[8] = holder.attrs[8];
                attrs[9] = holder.attrs[9];
                break;
        }

        // The cell type is read from tile layer 2 under the item's position.
        byte cellType = (byte) Game.tileMap.getLayerAtPixel((byte) 2, attrs[8], attrs[9]);
        if(cellType == 3)
        {
            // On cell type 3 the effect is hidden once, and the effectActive flag keeps it from being
            // redone every tick.
            if(effectActive)
                return false;
            effectActive = true;
            updateEffect(0, Game.effectType, (short) 6, attrs[8], attrs[9], false, (byte) -1);
        } else
        {
            effectActive = false;
            updateEffect(0, Game.effectType, (short) 6, attrs[8], attrs[9], false, (byte) 0);
        }
        // Every path returns false.
        return false;
    }

    public final void paint(Graphics g, int x, int y)
    {
        switch(attrs[3])
        {
            case 0:
                super.paint(g, x, y);
                // Seconds left are drawn above the item, e.g. 100 ticks at 50 ms shows 5; anchor
                // 33 is Graphics.HCENTER | Graphics.BOTTOM.
                if(stats[14] >= 0)
                {
                    g.setColor(0xff0000);
                    g.drawString(String.valueOf(stats[14] * Game.msPerTick / 1000), x, y - 10, 33);
                }
                break;

            case 1:
                super.paint(g, x, y);
                break;

            case 2:
                // Drawn only when stateTimer is a multiple of 3, so a fading item blinks.
                if(stateTimer % 3 == 0)
                    super.paint(g, x, y);
                break;

            case 3:
                // A carried item draws ammo left against full ammo instead of its sprite.
                Game.drawHealthBar(g, attrs[0], stats[15], stats[3], false);
                break;
        }
        // Effect slot 0 is drawn after the status-specific drawing.
        effects[0].drawStep(g, x, y, 100);
    }

    public final boolean canAct()
    {
        return false;
    }

    public static int actionOffset()
    {
        return 4;
    }
}
