/*
 * A Swing Border that paints a Baloon filling the component's border area, using a fill colour and
 * an outline colour. paintBorder builds a new Baloon on every paint from the current monologue
 * flag, arrow position (the side the pointer comes from) and arrow direction (where along that
 * side it sits). The Graphics colour and stroke are restored afterward. getBorderInsets gives 20
 * pixels on the two sides along the arrow's axis and 5 on the others, so the content stays clear
 * of the pointer.
 */
package jp.eldetor.facechat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class BaloonBorder implements Border {
    private Color drawColor = Color.BLACK;
    private Color fillColor = Color.WHITE;
    private Stroke stroke = null;
    private boolean monologe;
    private int direction;
    private int position;
    private Baloon baloonShape;
    private Rectangle bounds;
    
    public BaloonBorder(){
    	setMonologe(false);
    	// With no arguments, the pointer comes from the left side and sits toward the bottom.
    	setArrowState(SwingConstants.LEFT,SwingConstants.BOTTOM);
    }
    /**
     * Parameter order is (monologe, position, direction). Position is the pointer's side;
     * direction is the place along that side.
     */
    public BaloonBorder(boolean monologe, int position, int direction){
    	setMonologe(monologe);
    	setArrowState(position,direction);
    }
    public boolean isBorderOpaque(){
        return false;
    }
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height){
    	// Takes 15 pixels off the side opposite the pointer. TOP and LEFT just shorten, while
    	// BOTTOM and RIGHT also move the origin by 15. Baloon then reserves its own 16 pixels on
    	// the pointer side.
    	if(getArrowPosition() == SwingConstants.TOP){
        	height -=15;        		
    	}else
        if(getArrowPosition() == SwingConstants.LEFT){
        	width -=15;        		
        }else
    	if(getArrowPosition() == SwingConstants.BOTTOM){
    		height -=15;
    		y+=15;
    	}else
        if(getArrowPosition() == SwingConstants.RIGHT){
        	width -=15;
        	x+=15;
        }
    	// The extra 1-pixel inset and the 2-pixel size cut keep the outline inside the given area.
    	baloonShape = new Baloon(x+1,y+1, width-2, height-2,isMonologe(),getArrowPosition(), getArrowDirection());
    	Graphics2D g2d = (Graphics2D)g;
    	// The caller's colour and stroke are saved here and put back after drawing, so later
    	// painting on the same Graphics is unaffected.
    	Color graphicsColor = g2d.getColor();
    	Stroke graphicsStroke = g2d.getStroke();
    	g2d.setColor(getFillColor());
    	g2d.fill(baloonShape);
    	g2d.setColor(getDrawColor());
    	if(getStroke() != null){
    		g2d.setStroke(getStroke());
    	}
    	g2d.draw(baloonShape);
    	g2d.setStroke(graphicsStroke);
    	g2d.setColor(graphicsColor);
    	bounds = new Rectangle(x,y,width,height);
    }
    public Insets getBorderInsets(Component c){
    	int i[] = {5,5,5,5};
    	// This uses the SwingConstants values TOP=1, LEFT=2, BOTTOM=3, RIGHT=4 against Insets
    	// order (top, left, bottom, right). Example: LEFT (2) adds 15 at indexes 1 and 3, giving
    	// (5, 20, 5, 20). TOP (1) adds at indexes 0 and 2.
    	i[(position+3)%4]+=15;
    	i[(position+1)%4]+=15;
    	Insets ins = new Insets(i[0],i[1],i[2],i[3]);
    	System.out.print(ins);
    	return ins;
    }
    public void setDrawColor(Color drawColor){
        this.drawColor = drawColor;
    }
    public Color getDrawColor(){
        return drawColor;
    }

    public void setFillColor(Color fillColor){
        this.fillColor = fillColor;
    }
    public Color getFillColor(){
        return fillColor;
    }
    private void setStroke(Stroke stroke){
        this.stroke = stroke;
    }
    private Stroke getStroke(){
        return stroke;
    }
    public void setMonologe(boolean monologe){
        this.monologe = monologe;
    }
    public boolean isMonologe(){
        return monologe;
    }    
    /**
     * Sets both values but does not repaint. The new shape appears on the next paint.
     */
    public void setArrowState(int position, int direction){
    	this.setArrowPosition(position);
    	this.setArrowDirection(direction);
    }
    public void setArrowPosition(int position){
        this.position = position;
    }
    public int getArrowPosition(){
        return this.position;
    }
    public void setArrowDirection(int direction){
        this.direction = direction;
    }
    public int getArrowDirection(){
        return this.direction;
    }
}
