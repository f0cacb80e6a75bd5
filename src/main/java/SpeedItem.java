/**
 * Grid item of type 7 whose speed triggerType7 compares with resources.
 */
public final class SpeedItem extends GridItem {

	public int speed;

	public SpeedItem() {
	}

	public SpeedItem(int span, boolean active, int speed) {
		super(7, span, active);
		this.speed = speed;
	}

	/**
	 * The label is text 183 with XXXX replaced by the speed.
	 */
	public final String getLabel() {
		String template = new String(GameCanvas.texts[183]);
		String ref = "" + this.speed;
		String out = template;
		String marker = "XXXX";
		int pos = out.indexOf(marker);
		if (pos >= 0) {
			out = GameCanvas.replaceMarker(out, marker, ref);
		}
		return out;
	}
}
