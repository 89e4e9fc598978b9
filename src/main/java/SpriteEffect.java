/*
 * Plays one animation from Game.animations a set number of times, either at a screen position or
 * at a map position offset by the camera. Each drawStep call for the matching layer type advances
 * the frame timers through the animation, draws, and counts one pass whenever both timers are back
 * at zero. drawStep returns true once the count runs out, after which the caller can drop the
 * effect or reuse it through reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 粒子特效类，统一处理底层特效和顶层特效
 */
public final class SpriteEffect
{
    /**
     * Updated by Animation.advance; both being zero is read as the end of one pass.
     */
    public short[] timers = new short[2];

    public short        spriteIndex = (short)0;
    public short        frameIndex  = (short)0;

    public int          drawX       = -100; // mirrored == false：画面X坐标；mirrored == true：地图X坐标
    public int          drawY       = -100; // mirrored == false：画面Y坐标；mirrored == true：地图Y坐标

    public boolean      mirrored;           // 是否显示为"跟随地图移动"的动画
    /**
     * Layer type: drawStep advances and draws only when its _type argument equals this value.
     */
    public int          phase       = 0;      
    public int          offsetX     = 0;                     
    public int          offsetY     = 0;                      
    public int          repeatCount;        // 图标重复次数
  
    public SpriteEffect(short _spriteIdx, short _frameIdx, int _drawX, int _drawY, int _offsetX, int _offsetY, boolean _mirrored, int _repeatCount, int _phase)
    {
        this.spriteIndex    = _spriteIdx;
        this.frameIndex     = _frameIdx;

        clearTimers();

        drawX               = _drawX;
        drawY               = _drawY;
        offsetX             = _offsetX;
        offsetY             = _offsetY;
        mirrored            = _mirrored;
        repeatCount         = _repeatCount;
        phase               = _phase;
    }

    /**
     * A non-matching layer type leaves the effect untouched and returns false.
     */
    public final boolean drawStep(Graphics g, int trdX, int trdY, int _type)
    {
        // repeatCount == 0 时不显示动画
        if(repeatCount == 0)
        {
            return true;
        }

        if(phase == _type)
        { // 类型匹配
            // 预处理
            applyFrame();

            // 开始绘制
            try {
                Animation anim = Game.animations[spriteIndex];
                
                // A map-anchored effect subtracts the camera offsets so it moves with the map. The
                // screen-anchored branch ignores drawX and drawY and uses the caller's position
                // plus offsetX and offsetY.
                if(mirrored)
                {
                    // 地图坐标减去地图偏移量
                    anim.draw(g, frameIndex, timers[0], 
                                    drawX - Game.cameraX, drawY - Game.offsetY, false);
                }
                else
                {
                    // 画面左上角坐标 +偏移量
                    anim.draw(g, frameIndex, timers[0], trdX + offsetX, trdY + this.offsetY, false);
                }
            } catch (Exception e) {
                // A drawing failure is printed, and the pass is still counted below.
                e.printStackTrace();
            }
           
            // 结束处理
            if(timersDone())
            {
                // A negative count moves away from zero when decremented, so the effect keeps
                // playing, matching the -1 convention in reset.
                repeatCount--;

                if(repeatCount == 0)
                { // 循环次数完成，结束动画
                    return true;
                }
            }
        } 

        return false;
    }

    private void clearTimers()
    {
        timers[1]   = (short)0;
        timers[0]   = (short)0;
    }

    private boolean timersDone()
    {
        return (timers[0] == 0 && timers[1] == 0);
    }


    private void applyFrame()
    {
        Animation anim = Game.animations[spriteIndex];

        anim.advance(frameIndex, timers); 
    }

    /**
     * 复位函数
     * @param _spriteIdx            精灵标识
     * @param _frameIdx             精灵帧标识
     * @param _drawX                绘制X坐标
     * @param _drawY                绘制Y坐标
     * @param _mirrored             如果是true：画面召唤跟随地图移动
     * @param _repeatCount          重复次数 -1:无限次
     */
    public final void reset(short _spriteIdx, short _frameIdx, int _drawX, int _drawY, boolean _mirrored, int _repeatCount)
    {
        // Unlike the constructor, reset keeps offsetX, offsetY and phase from before.
        this.spriteIndex    = _spriteIdx;
        this.frameIndex     = _frameIdx;

        clearTimers();

        drawX               = _drawX;
        drawY               = _drawY;
        mirrored            = _mirrored;
        repeatCount         = _repeatCount;
    }
}
