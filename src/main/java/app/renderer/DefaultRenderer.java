/*
 * Fallback renderer whose title is the inherited default title.
 */
package app.renderer;

public final class DefaultRenderer extends AbstractRenderer {

	@Override
	public String getTitle() {
		return getDefaultTitle();
	}
}
