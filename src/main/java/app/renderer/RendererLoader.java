/*
 * Creates a renderer by reflection from a class name in styled attributes; any failure, such as a
 * null name, no usable no-argument constructor or a class that is not a Renderer, falls back to
 * DefaultRenderer.
 */
package app.renderer;

import android.content.res.TypedArray;

import config.RendererAttrs;

public class RendererLoader {

	private Renderer renderer = null;
	
	// load renderer from config
	public RendererLoader(TypedArray tips) {
		String grClassName = tips.getString(RendererAttrs.rendererClass);

		try {
			Class<?> grClazz = Class.forName(grClassName);
			renderer = (Renderer) grClazz.newInstance();
		} catch (Exception e) {
			// fallback to default
			renderer = new DefaultRenderer();

		}
	}

	public Renderer getRenderer() {
		return renderer;
	}

}
