/*
 * Contract for renderers: titles, per-step update with elapsed time, sizing, mode and teardown.
 */
package app.renderer;

public interface Renderer {

	String getTitle();

	String getDescription();

	void update(long ellapsedTime, float[] variation); // step

	void setSize(int width, int height);

	void onDestroy();

	void setMode(int mode);

}
