package com.galvano.browser.tabswitch.gl_draw.glview;

/**
 * A view showing a text (a BackgroundData with text set as its background), sized by the text.
 */
public class GLTextView extends GLView {

	/**
	 * The text's own size when it has one, else the bounds' size.
	 */
	@Override
	public float[] getSize() {
		int[] size = getRenderer().getSize();
		if (size[0] > 0 && size[1] > 0) {
			return new float[] { size[0], size[1] };
		}
		return super.getSize();
	}
}
