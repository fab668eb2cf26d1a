/*
 * Renderer that also exposes a scale factor that can be read and set.
 */
package app.renderer;

public interface ZoomableRenderer extends Renderer {
	
	void setScale(float scale);

	float getScale();

}
