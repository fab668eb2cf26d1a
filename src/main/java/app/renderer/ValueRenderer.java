package app.renderer;

/**
 * Zoomable renderer that also carries an angle to set and read.
 */
public interface ValueRenderer extends ZoomableRenderer {
	
	//get the current angle
	public float getAngle();

	public void setAngle(float angle);

}
