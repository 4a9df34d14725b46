/*
 * Builds the outline of a speech balloon as one java.awt.geom.Area, made of a rounded body plus
 * either a triangular pointer or three shrinking ellipses for a thought bubble. The constructor
 * first reserves about 16 pixels on the side named by direction, fills the rest with the body, and
 * then computes three points stepping outward from that side. arrowDirection slides those points
 * along the edge: to its start, to its end or to the middle. The inner rectangle that is left for
 * content is kept for later reads.
 */
package jp.eldetor.facechat;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingConstants;

public class Baloon extends Area implements SwingConstants{
	/**
	 * Body rectangle inset by 5 pixels on each side. Set once, at the end of the constructor.
	 */
	private Rectangle drawable;
	public Baloon(int x, int y, int w, int h, boolean monologe, int direction, int arrowDirection){
		int xx = x;
		int yy = y;
		int dw = w;
		int dh = h;
		// The pointer side loses 16 pixels of the body: 15 for the pointer and 1 more. The other
		// axis loses 1 pixel. A direction that is not one of the four sides keeps the full x, y,
		// w, h. Example: TOP with y=0, h=60 gives yy=15, dh=44.
		if(direction == TOP){
			xx = x;
			yy = y+15;
			dw = w-1;
			dh = h-16;
		}else
		if(direction == BOTTOM){
			xx = x;
			yy = y;
			dw = w-1;
			dh = h-16;
		}else
		if(direction == LEFT){
		    xx = x+15;
		    yy = y;
			dw = w-16;
			dh = h-1;
		}else
		if(direction == RIGHT){
		    xx = x;
		    yy = y;
			dw = w-16;
			dh = h-1;
		}
        // The 20.0 arc width and height round the body's corners.
        RoundRectangle2D rect = new RoundRectangle2D.Double(xx,yy,dw,dh,20.0,20.0);
        Area roundRectArea = new Area(rect);
        add(roundRectArea);

        // All three points start at the body's top-left corner and are moved in two passes: first
        // outward from the pointer side, then along that edge.
        Point [] arrowBase = {new Point(xx,yy),new Point(xx,yy),new Point(xx,yy)};
        // Indexes 0 to 2 are the horizontal radii of the three ellipses and indexes 3 to 5 the
        // vertical radii. By default they are circles of radius 6, 4 and 3.
        float [] scale = {6,4,3,6,4,3};
        if(direction == TOP){
            arrowBase[0].y -= 0;
            arrowBase[1].y -= 7;
            arrowBase[2].y -= 12;
        }else
        if(direction == BOTTOM){
            // BOTTOM and RIGHT measure from the far edge by adding dh or dw, so the points sit 0,
            // 7 and 12 pixels beyond it.
            arrowBase[0].y +=dh+ 0;
            arrowBase[1].y +=dh+7;
            arrowBase[2].y +=dh+12;
        }else
        if(direction == LEFT){
            arrowBase[0].x -= 0;
            arrowBase[1].x -= 7;
            arrowBase[2].x -= 12;
        }else
        if(direction == RIGHT){
            arrowBase[0].x +=dw+ 0;
            arrowBase[1].x +=dw+7;
            arrowBase[2].x +=dw+12;
        }
        // The along-edge offset only applies when arrowDirection runs along the pointer's edge.
        // For a LEFT or RIGHT pointer that is TOP, BOTTOM or CENTER; for a TOP or BOTTOM pointer
        // it is LEFT, RIGHT or CENTER. Any other pairing falls to the final else and leaves the
        // points at the corner.
        if(arrowDirection == TOP && (direction == LEFT || direction == RIGHT)){
        	arrowBase[0].y +=20;
        	arrowBase[1].y +=15;
        	arrowBase[2].y +=11;
        }else
        if(arrowDirection == BOTTOM && (direction == LEFT || direction == RIGHT)){
        	arrowBase[0].y +=dh-20;
        	arrowBase[1].y +=dh-15;
        	arrowBase[2].y +=dh-11;
        }else
        if(arrowDirection == CENTER && (direction == LEFT || direction == RIGHT)){
        	System.err.println("V-CENTER");
        	arrowBase[0].y += dh/2;
        	arrowBase[1].y += dh/2;
        	arrowBase[2].y += dh/2;
        	// With a centered pointer on a vertical edge, only the horizontal radii shrink, to
        	// 4.5, 3 and 2. That narrows the bubbles along the direction in which they step
        	// outward.
        	scale[0]=2+2.5f;scale[1]=1+2.0f;scale[2]=0+2.0f;
        }else
        if(arrowDirection == LEFT && (direction == TOP || direction == BOTTOM)){
        	arrowBase[0].x +=20;
        	arrowBase[1].x +=15;
        	arrowBase[2].x +=11;
        }else
        if(arrowDirection == RIGHT && (direction == TOP || direction == BOTTOM)){
        	arrowBase[0].x +=dw-20;
        	arrowBase[1].x +=dw-15;
        	arrowBase[2].x +=dw-11;
        }else
        if(arrowDirection == CENTER && (direction == TOP || direction == BOTTOM)){
        	arrowBase[0].x += dw/2;
        	arrowBase[1].x += dw/2;
        	arrowBase[2].x += dw/2;
        	scale[3]=2+2.5f;scale[4]=1+2.0f;scale[5]=0+2.0f;
        }else{
        	System.err.println("ERROR");
        }
        // A monologue draws each point as the centre of an ellipse, with radii taken pairwise from
        // scale[i] and scale[i+3].
        if(monologe){
            Ellipse2D ellipse0 = new Ellipse2D.Double(arrowBase[0].x-scale[0],arrowBase[0].y-scale[3],scale[0]*2,scale[3]*2);
        	Area ellipse0Area = new Area(ellipse0);
            add(ellipse0Area);
            Ellipse2D ellipse1 = new Ellipse2D.Double(arrowBase[1].x-scale[1],arrowBase[1].y-scale[4],scale[1]*2,scale[4]*2);
        	Area ellipse1Area = new Area(ellipse1);
            add(ellipse1Area);
            Ellipse2D ellipse2 = new Ellipse2D.Double(arrowBase[2].x-scale[2],arrowBase[2].y-scale[5],scale[2]*2,scale[5]*2);
        	Area ellipse2Area = new Area(ellipse2);
            add(ellipse2Area);
        }else{
    		// The triangle's base is centred on point 0 and its tip is point 2. The steps below
    		// widen the base by 5 pixels each way across the edge and push the tip 3 more pixels
    		// out. Example: TOP, x=0, y=0, w=100, arrowDirection LEFT gives the points (15,15),
    		// (11,0) and (25,15).
    		int xpoints[]={arrowBase[0].x,arrowBase[2].x,arrowBase[0].x};
    		int ypoints[]={arrowBase[0].y,arrowBase[2].y,arrowBase[0].y};
    		if(direction == TOP){
    			ypoints[1]-=3;
    			xpoints[0]-=5;
    			xpoints[2]+=5;
    		}else
    		if(direction == BOTTOM){
    			ypoints[1]+=3;
    			xpoints[0]-=5;
    			xpoints[2]+=5;
    		}else
    		if(direction == LEFT){
    			xpoints[1]-=3;
    			ypoints[0]-=5;
    			ypoints[2]+=5;
    		}else
    		if(direction == RIGHT){
    			xpoints[1]+=3;
    			ypoints[0]-=5;
    			ypoints[2]+=5;
    		}
    		Polygon arr = new Polygon(xpoints,ypoints,3);
    		Area arrowArea = new Area(arr);
            add(arrowArea);
        }
        // For the TOP example above, this is (5, 20, 89, 34).
        drawable = new Rectangle(xx+5,yy+5,dw-10,dh-10);
	}
	
	public Rectangle getDrawablweRectangle(){
		return drawable;
	}
}
