/**
 * Grid item of type 10 whose delay triggerType10 compares with its count of leading prefixes.
 */
public final class DelayItem extends GridItem {

	public int delay;

	public DelayItem() {
	}

	public DelayItem(int span, boolean active, int delay) {
		super(10, span, active);
		this.delay = delay;
	}

	/**
	 * The label is text 187 with XXXX replaced by the delay.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[187]);
		String ref = "" + this.delay;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}

}
