package com.dg.gtd.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view that draws a glossy color circle.
 */
public final class ListColor extends View {
   
    
    private static final String TAG = "ListColor";

    /**
     * These defaults apply until setColor is called. The start color is a translucent form of the
     * end color.
     */
    private int startColor = Color.argb(0x44, 0x0078, 0x008C, 0x00A7);
	private int endColor = Color.rgb(0x0078, 0x008C, 0x00A7);



    private Paint rimCirclePaint;

    private Paint rimGloss;
    
    private RectF rimRectGlossy;

	private Paint rimPaint;
	private RectF rimRect;

    
    public ListColor(Context context) {
        super(context);
        init();
    }
    
    public ListColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ListColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
    	initDrawingTools();
    }
    
    public void setColor(int color) {
    	endColor = color;
    	// The start color keeps the same RGB at alpha 0x66, so the fill fades from translucent at
    	// the top to opaque at the bottom.
    	startColor = Color.argb(0x66, Color.red(color), Color.green(color), Color.blue(color));
    	// A shader holds the colors it was built with, so the paints are rebuilt before the
    	// redraw.
    	initDrawingTools();
    	invalidate();
    }

    /**
	 * Initializes the palettes required for onDraw
	 */
	private void initDrawingTools() {
    	
		// All geometry is in unit coordinates. onDraw scales the canvas by the view width, so a
		// 48px-wide view draws the rim from 0.48px to 47.52px.
		rimRect = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
		rimRectGlossy = new RectF(0.2f, 0.2f, 0.6f, 0.6f);
        
        

        
        // The gradient is used to fill the color circle
        rimPaint = new Paint();
		rimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		rimPaint.setShader(new LinearGradient(0.4f, 0.0f, 0.6f, 1.0f,
		        startColor,
		        endColor,
				Shader.TileMode.CLAMP));

		// The gradient is used to draw the gloss highlight
        rimGloss = new Paint();
		rimGloss.setFlags(Paint.ANTI_ALIAS_FLAG);
		rimGloss.setShader(new LinearGradient(0.4f, 0.0f, 0.6f, 1.0f, 
		        Color.argb(0x77, 0xFF, 0xFF, 0xFF),
		        Color.argb(0x11, 0xFF, 0xFF, 0xFF),
				Shader.TileMode.CLAMP));
        
        // Stroke paint for the circle outline
        rimCirclePaint = new Paint();
        rimCirclePaint.setAntiAlias(true);
        rimCirclePaint.setStyle(Paint.Style.STROKE);
        rimCirclePaint.setColor(Color.rgb(0xE2, 0xE2, 0xE2));
        // The stroke width is also in unit space and works out to 0.05 of the view width.
        rimCirclePaint.setStrokeWidth(0.05f);
        
    }
	
    private void drawRim(Canvas canvas) {
		// first we draw the gradient rim
		canvas.drawOval(rimRect, rimPaint);
		// then the gloss
		canvas.drawOval(rimRectGlossy, rimGloss);
	}

	/**
     * Draws the circle scaled to the view's width.
     */
    @Override protected void onDraw(Canvas canvas) {
    	final int socketWidth = (getWidth());
    	
    	// save and restore bracket the scale, so it does not persist on the canvas after this
    	// draw.
    	canvas.save();
        // Both axes are scaled by the width, which keeps the circle round. The view's height is
        // not used.
        canvas.scale(socketWidth, socketWidth);
        drawRim(canvas);
        canvas.restore();
    }

}
